package com.renvivel.ycf.kernelctrl.collageComposer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** Shows one text of a frame or collage, drawn by its painter; a date text follows the date picker. */
public class CollageTextView extends View {
    private CollageTextPainter textPainter;
    private CollageDatePickerCtrl datePickerCtrl;

    public CollageTextView(Context context) {
        super(context);
    }

    public void setTextPainter(CollageTextPainter painter) {
        this.textPainter = painter;
        invalidate();
    }

    public CollageTextPainter getTextPainter() {
        return textPainter;
    }

    /** The template text this view shows: its text, size, colour, style and shadow. */
    public void setTemplateItem(CollageTemplateParser.Collage.Text item) {
        setTag(item);
        if (textPainter != null && item != null) {
            textPainter.setText(item.getLocalizedText());
            if (item.size != null) {
                textPainter.setTextSize(item.getSize());
            }
            if (item.color != null) {
                textPainter.setTextColor(item.getColor());
            }
            invalidate();
        }
    }

    public void setCollageDatePickerCtrl(CollageDatePickerCtrl ctrl) {
        this.datePickerCtrl = ctrl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textPainter != null) {
            if (datePickerCtrl != null) {
                textPainter.setDate(datePickerCtrl.getDate());
            }
            textPainter.draw(canvas);
        }
    }
}
