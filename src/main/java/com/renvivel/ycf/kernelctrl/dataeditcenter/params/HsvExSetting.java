/*
 * Holds 24 floats, a hue, saturation and luminance shift for each of the eight bands. The digit in
 * a field name is the band index, 0 for red up to 7 for magenta in the listed order; named setters
 * write by band and numbered getters read by index, so setHueBlue fills hue5, which getHue5
 * returns. copy carries all 24 fields into a new instance.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

/** Hue, saturation and lightness shifts for eight colour bands (red, orange, yellow, green, aqua, blue, purple, magenta), 0 for unchanged. */
public class HsvExSetting implements CopyableParam {
    /**
     * Hue shifts, index 0 to 7 in the band order above.
     */
    private float hue0 = 0f;
    private float hue1 = 0f;
    private float hue2 = 0f;
    private float hue3 = 0f;
    private float hue4 = 0f;
    private float hue5 = 0f;
    private float hue6 = 0f;
    private float hue7 = 0f;
    /**
     * Saturation shifts, with the same band indexes as the hue fields.
     */
    private float saturation0 = 0f;
    private float saturation1 = 0f;
    private float saturation2 = 0f;
    private float saturation3 = 0f;
    private float saturation4 = 0f;
    private float saturation5 = 0f;
    private float saturation6 = 0f;
    private float saturation7 = 0f;
    /**
     * Luminance shifts; the setters call this lightness, so setLightnessRed writes luminance0.
     */
    private float luminance0 = 0f;
    private float luminance1 = 0f;
    private float luminance2 = 0f;
    private float luminance3 = 0f;
    private float luminance4 = 0f;
    private float luminance5 = 0f;
    private float luminance6 = 0f;
    private float luminance7 = 0f;

    /**
     * All shifts start at 0, the unchanged value, and copy relies on this constructor before
     * overwriting each field.
     */
    public HsvExSetting() {
    }

    /**
     * Numbered getters: getHue3 is the green band.
     */
    public float getHue0() {
        return hue0;
    }

    public float getHue1() {
        return hue1;
    }

    public float getHue2() {
        return hue2;
    }

    public float getHue3() {
        return hue3;
    }

    public float getHue4() {
        return hue4;
    }

    public float getHue5() {
        return hue5;
    }

    public float getHue6() {
        return hue6;
    }

    public float getHue7() {
        return hue7;
    }

    /**
     * getSaturation0 to getSaturation7 follow the same index order, 5 being blue.
     */
    public float getSaturation0() {
        return saturation0;
    }

    public float getSaturation1() {
        return saturation1;
    }

    public float getSaturation2() {
        return saturation2;
    }

    public float getSaturation3() {
        return saturation3;
    }

    public float getSaturation4() {
        return saturation4;
    }

    public float getSaturation5() {
        return saturation5;
    }

    public float getSaturation6() {
        return saturation6;
    }

    public float getSaturation7() {
        return saturation7;
    }

    /**
     * getLuminance7 returns what setLightnessMagenta wrote.
     */
    public float getLuminance0() {
        return luminance0;
    }

    public float getLuminance1() {
        return luminance1;
    }

    public float getLuminance2() {
        return luminance2;
    }

    public float getLuminance3() {
        return luminance3;
    }

    public float getLuminance4() {
        return luminance4;
    }

    public float getLuminance5() {
        return luminance5;
    }

    public float getLuminance6() {
        return luminance6;
    }

    public float getLuminance7() {
        return luminance7;
    }

    /**
     * Setters come in triples per band, hue, saturation and lightness, in band order from red.
     */
    public void setHueRed(float value) {
        this.hue0 = value;
    }

    public void setSaturationRed(float value) {
        this.saturation0 = value;
    }

    /**
     * Writes luminance0, read back through getLuminance0.
     */
    public void setLightnessRed(float value) {
        this.luminance0 = value;
    }

    /**
     * The orange triple writes index 1.
     */
    public void setHueOrange(float value) {
        this.hue1 = value;
    }

    public void setSaturationOrange(float value) {
        this.saturation1 = value;
    }

    public void setLightnessOrange(float value) {
        this.luminance1 = value;
    }

    /**
     * The yellow triple writes index 2.
     */
    public void setHueYellow(float value) {
        this.hue2 = value;
    }

    public void setSaturationYellow(float value) {
        this.saturation2 = value;
    }

    public void setLightnessYellow(float value) {
        this.luminance2 = value;
    }

    /**
     * The green triple writes index 3.
     */
    public void setHueGreen(float value) {
        this.hue3 = value;
    }

    public void setSaturationGreen(float value) {
        this.saturation3 = value;
    }

    public void setLightnessGreen(float value) {
        this.luminance3 = value;
    }

    /**
     * The aqua triple writes index 4.
     */
    public void setHueAqua(float value) {
        this.hue4 = value;
    }

    public void setSaturationAqua(float value) {
        this.saturation4 = value;
    }

    public void setLightnessAqua(float value) {
        this.luminance4 = value;
    }

    /**
     * The blue triple writes index 5.
     */
    public void setHueBlue(float value) {
        this.hue5 = value;
    }

    public void setSaturationBlue(float value) {
        this.saturation5 = value;
    }

    public void setLightnessBlue(float value) {
        this.luminance5 = value;
    }

    /**
     * The purple triple writes index 6.
     */
    public void setHuePurple(float value) {
        this.hue6 = value;
    }

    public void setSaturationPurple(float value) {
        this.saturation6 = value;
    }

    public void setLightnessPurple(float value) {
        this.luminance6 = value;
    }

    /**
     * The magenta triple writes index 7.
     */
    public void setHueMagenta(float value) {
        this.hue7 = value;
    }

    public void setSaturationMagenta(float value) {
        this.saturation7 = value;
    }

    public void setLightnessMagenta(float value) {
        this.luminance7 = value;
    }

    @Override
    public CopyableParam copy() {
        // Every one of the 24 fields is copied, so DevelopSetting.copy yields an HSL setting that
        // can change without touching this one; a field left out here would reset to 0 in copies.
        HsvExSetting copy = new HsvExSetting();
        copy.hue0 = hue0;
        copy.hue1 = hue1;
        copy.hue2 = hue2;
        copy.hue3 = hue3;
        copy.hue4 = hue4;
        copy.hue5 = hue5;
        copy.hue6 = hue6;
        copy.hue7 = hue7;
        copy.saturation0 = saturation0;
        copy.saturation1 = saturation1;
        copy.saturation2 = saturation2;
        copy.saturation3 = saturation3;
        copy.saturation4 = saturation4;
        copy.saturation5 = saturation5;
        copy.saturation6 = saturation6;
        copy.saturation7 = saturation7;
        copy.luminance0 = luminance0;
        copy.luminance1 = luminance1;
        copy.luminance2 = luminance2;
        copy.luminance3 = luminance3;
        copy.luminance4 = luminance4;
        copy.luminance5 = luminance5;
        copy.luminance6 = luminance6;
        copy.luminance7 = luminance7;
        return copy;
    }
}
