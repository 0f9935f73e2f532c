/*
 * Lists the point actions, each with a code name, a flag for whether the event server handles it,
 * and, for actions that show a first-time hint, the hint's string resource and a preference key.
 * Values are fixed per constant and read only through getters, with the server flag exposed in
 * inverted form.
 */
package com.torletro.beautycircle.utility;

import com.torletro.beautycircle.R;

public enum PointActionSetting {
    //Point Action Code Name                   Event Server handle?   Need First Hint?    First Hint Message ID            First Hint Preference Key
    Unknown        ("Unknown",                 false,             false,              0,                             ""),
    OpenApp        ("OpenApp",                 false,             false,              0,                             ""),
    SavePhoto      ("SavePhoto",               false,             false,              0,                             ""),
    SharePhoto     ("SharePhoto",              false,             false,              0,                             ""),
    CreateLook     ("CreateLook",              true,              false,              0,                             ""),
    /**
     * Each constant flagged for a first hint carries an R.string message ID and a preference key,
     * while the others hold 0 and an empty key.
     */
    CreatePost     ("CreatePost",              true,              true,               R.string.bc_dialog_message_point_create,  "PREF_KEY_FIRST_CREATE"),
    LikePost       ("LikePost",                true,              true,               R.string.bc_dialog_message_point_like,    "PREF_KEY_FIRST_LIKE"),
    CircleInPost   ("CircleInPost",            true,              false,              0,                             ""),
    /**
     * This is the only action with a first hint that the event server does not handle.
     */
    ShareToOther   ("ShareToOther",            false,             true,               R.string.bc_dialog_message_point_sharing, "PREF_KEY_FIRST_SHARE_POST"),
    TryLook        ("TryLook",                 true,              false,              0,                             ""),
    FollowUser     ("FollowUser",              true,              true,               R.string.bc_dialog_message_point_follow,  "PREF_KEY_FIRST_FOLLOW"),
    WeekStar       ("WeekStar",                true,              false,              0,                             "")
    ;

    private String codeName;
    private boolean isEventServerHandle;
    private boolean isNeedShowFirstHint;
    private int messageId;
    private String prefKey;

    PointActionSetting(String codeName, boolean isEventServerHandle, boolean isNeedShowFirstHint, int messageId, String prefKey) {
        this.codeName = codeName;
        this.isEventServerHandle = isEventServerHandle;
        this.isNeedShowFirstHint = isNeedShowFirstHint;
        this.messageId = messageId;
        this.prefKey = prefKey;
    }

    /**
     * For every constant the code name equals the constant's own name.
     */
    public String getCodeName() {
        return codeName;
    }
    public boolean isNeedShowFirstHint() {
        return isNeedShowFirstHint;
    }
    /**
     * True for Unknown, OpenApp, SavePhoto, SharePhoto and ShareToOther, the constants whose
     * server flag is false.
     */
    public boolean isNotEventServerHandle() {
        return !isEventServerHandle;
    }
    public int getMessageId() {
        return messageId;
    }
    public String getPrefKey() {
        return prefKey;
    }
}
