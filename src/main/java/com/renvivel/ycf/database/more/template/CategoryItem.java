package com.renvivel.ycf.database.more.template;

/**
 * A template category's name in one language, as a TemplateCategory row holds it.
 */
public class CategoryItem {
    private long id;
    private String lang;
    private String name;

    public CategoryItem() {
    }

    public CategoryItem(long id, String lang, String name) {
        this.id = id;
        this.lang = lang;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }
}
