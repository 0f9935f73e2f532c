/*
 * Collage styles; TemplateQuery's order-and-category constructor supplies NONE.
 */
package com.renvivel.ycf.database.more.types;

public enum CollageType
{
    CLASSIC,
    MODERN,
    NONE
}
