package com.renvivel.ycf.utility;

import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectSettingParser;

import java.util.Locale;

/**
 * Picks the name of an effect preset in the current language, falling back to its default name.
 */
public enum StringLocalizer {
    ;

    public static String getLocalizedName(EffectSettingParser.ParsedEffect effect, boolean addVersion) {
        final String name = pick(effect.names);
        return addVersion ? name + " v" + effect.version : name;
    }

    private static String pick(EffectSettingParser.LocalizedName n) {
        if (n == null) {
            return "";
        }
        final Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage();
        final String name;
        switch (lang) {
            case "en": name = n.enu; break;
            case "zh": name = "CN".equals(locale.getCountry()) ? n.chs : n.cht; break;
            case "ja": name = n.jpn; break;
            case "ko": name = n.kor; break;
            case "de": name = n.deu; break;
            case "es": name = n.esp; break;
            case "fr": name = n.fra; break;
            case "it": name = n.ita; break;
            case "pl": name = n.plk; break;
            case "pt": name = "BR".equals(locale.getCountry()) ? n.ptb : n.ptg; break;
            case "ru": name = n.rus; break;
            case "nl": name = n.nld; break;
            case "tr": name = n.trk; break;
            case "th": name = n.tha; break;
            case "in": case "id": name = n.ind; break;
            case "ms": name = n.msl; break;
            default: name = null; break;
        }
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return n.def != null ? n.def : (n.enu != null ? n.enu : "");
    }
}
