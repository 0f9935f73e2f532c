package com.renvivel.ycf.funcamdatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The fun-camera template data types. The constant names are what the template database stores.
 */
public final class UIDataType {
    private UIDataType() {
    }

    /** Where a template came from. */
    public enum SourceType {
        DEFAULT,
        DOWNLOAD,
        SKU,
        CUSTOM
    }

    /** The modes a template can be used in. */
    public enum SupportMode {
        ALL,
        EDIT
    }

    /** The locale keys of localized template texts; def is the text for any other locale. */
    public enum LocaleEnum {
        enu,
        cht,
        chs,
        jpn,
        kor,
        deu,
        esp,
        fra,
        ita,
        plk,
        ptb,
        ptg,
        prt,
        rus,
        nld,
        idn,
        mys,
        tha,
        tur,
        def;

        /** Android locale ("language" or "language_COUNTRY") to its key. */
        public static final Map<String, LocaleEnum> localeMap = buildLocaleMap();

        private static Map<String, LocaleEnum> buildLocaleMap() {
            Map<String, LocaleEnum> map = new HashMap<>();
            map.put("en", enu);
            map.put("zh_TW", cht);
            map.put("zh_CN", chs);
            map.put("ja", jpn);
            map.put("ko", kor);
            map.put("de", deu);
            map.put("es", esp);
            map.put("fr", fra);
            map.put("it", ita);
            map.put("pl", plk);
            map.put("pt_BR", ptb);
            map.put("pt_PT", ptg);
            map.put("pt", prt);
            map.put("ru", rus);
            map.put("nl", nld);
            map.put("in", idn);
            map.put("ms", mys);
            map.put("th", tha);
            map.put("tr", tur);
            return Collections.unmodifiableMap(map);
        }
    }
}
