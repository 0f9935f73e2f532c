/*
 * Orientation choices for a collage; TemplateQuery supplies NONE when no layout is given.
 */
package com.renvivel.ycf.database.more.types;

public enum CollageLayoutType
{
    LANDSCAPE,
    PORTRAIT,
    NONE
}
