/*
 * Holds seven float settings, each with a getter and setter. The split-tone setters at the end
 * write the same seven fields under other names, so the getters return whatever either set of
 * setters wrote last. copy() passes all seven values to the full constructor.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

public class ShadowHighlightParam implements CopyableParam
{
    /**
     * The no-argument constructor keeps these defaults, strength 1.0 and the rest 0.5. The
     * seven-argument one replaces all of them in the order strength, shadows, highlights,
     * midtones, radius, threshold, smoothness.
     */
    private float strength = 1.0f;
    private float shadows = 0.5f;
    private float highlights = 0.5f;
    private float midtones = 0.5f;
    private float radius = 0.5f;
    private float threshold = 0.5f;
    private float smoothness = 0.5f;

    public ShadowHighlightParam()
    {
    }

    public ShadowHighlightParam(float strength, float shadows, float highlights, float midtones, float radius, float threshold, float smoothness)
    {
        this.strength = strength;
        this.shadows = shadows;
        this.highlights = highlights;
        this.midtones = midtones;
        this.radius = radius;
        this.threshold = threshold;
        this.smoothness = smoothness;
    }

    public float getStrength()
    {
        return strength;
    }

    public void setStrength(float strength)
    {
        this.strength = strength;
    }

    public float getShadows()
    {
        return shadows;
    }

    public void setShadows(float shadows)
    {
        this.shadows = shadows;
    }

    public float getHighlights()
    {
        return highlights;
    }

    public void setHighlights(float highlights)
    {
        this.highlights = highlights;
    }

    public float getMidtones()
    {
        return midtones;
    }

    public void setMidtones(float midtones)
    {
        this.midtones = midtones;
    }

    public float getRadius()
    {
        return radius;
    }

    public void setRadius(float radius)
    {
        this.radius = radius;
    }

    public float getThreshold()
    {
        return threshold;
    }

    public void setThreshold(float threshold)
    {
        this.threshold = threshold;
    }

    public float getSmoothness()
    {
        return smoothness;
    }

    public void setSmoothness(float smoothness)
    {
        this.smoothness = smoothness;
    }

    @Override
    public CopyableParam copy()
    {
        return new ShadowHighlightParam(strength, shadows, highlights, midtones, radius, threshold, smoothness);
    }

    // As a split-tone setting: the balance is the strength, the highlight tint (red, green, blue)
    // is shadows, highlights, midtones and the shadow tint is radius, threshold, smoothness.
    public void setBalance(float value) { this.strength = value; }
    /**
     * For example, setHighlightRed(0.8f) followed by getShadows() returns 0.8, and a later
     * setShadows call overwrites that red value.
     */
    public void setHighlightRed(float value) { this.shadows = value; }
    public void setHighlightGreen(float value) { this.highlights = value; }
    public void setHighlightBlue(float value) { this.midtones = value; }
    /**
     * For example, setShadowBlue(0.2f) makes getSmoothness() return 0.2, since the shadow tint
     * lands in radius, threshold and smoothness.
     */
    public void setShadowRed(float value) { this.radius = value; }
    public void setShadowGreen(float value) { this.threshold = value; }
    public void setShadowBlue(float value) { this.smoothness = value; }
}
