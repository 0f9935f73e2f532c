/*
 * Current text and background colours that a template hands to every layer.
 */
package com.torletro.mumph2;

public class MumphTemplateUserData {
    public int m_textColor;
    public int m_backColor;
}
