/*
 * Holds the highlight and shadow values; setHighlight and setShadow write them and the getters
 * read them.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Highlights (1 unchanged, lower darkens them) and shadows (0 unchanged, higher lightens them). */
public class HighlightShadowSetting implements CopyableParam {
    private float highlights = 1f;
    private float shadows = 0f;

    public HighlightShadowSetting() {
    }

    public float getHighlights() {
        return highlights;
    }

    public float getShadows() {
        return shadows;
    }

    public void setHighlight(float value) {
        this.highlights = value;
    }

    public void setShadow(float value) {
        this.shadows = value;
    }

    @Override
    public CopyableParam copy() {
        // Both values go into a new instance, so a copied DevelopSetting can change them alone.
        HighlightShadowSetting copy = new HighlightShadowSetting();
        copy.highlights = highlights;
        copy.shadows = shadows;
        return copy;
    }
}
