package com.renvivel.ycf.kernelctrl.collageComposer;

import java.util.Date;

/** The date the date texts of a frame or collage show: today, until the user picks another. */
public class CollageDatePickerCtrl {
    private Date date = new Date();
    private long highlightedAt;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /** Marks that the date texts were just pointed out to the user. */
    public void playHighlight() {
        highlightedAt = System.currentTimeMillis();
    }

    public long getHighlightedAt() {
        return highlightedAt;
    }
}
