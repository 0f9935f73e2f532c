package com.renvivel.ycf.utility.model;

import com.renvivel.model.ModelX;

/**
 * A template's text in every language, one element per language code of
 * LocaleHelper.getLanguageCode(), read by that code; def is the text for other languages.
 */
public class NormalText extends ModelX {
    public ModelX.ValueElement enu;
    public ModelX.ValueElement cht;
    public ModelX.ValueElement chs;
    public ModelX.ValueElement deu;
    public ModelX.ValueElement esp;
    public ModelX.ValueElement fra;
    public ModelX.ValueElement ita;
    public ModelX.ValueElement jpn;
    public ModelX.ValueElement kor;
    public ModelX.ValueElement ptb;
    public ModelX.ValueElement ptg;
    public ModelX.ValueElement rus;
    public ModelX.ValueElement plk;
    public ModelX.ValueElement nld;
    public ModelX.ValueElement trk;
    public ModelX.ValueElement tha;
    public ModelX.ValueElement ind;
    public ModelX.ValueElement msl;
    public ModelX.ValueElement def;
}
