/*
 * Gathers string constants used as storage keys for settings and flags, plus one int. The class
 * holds no instance state, and every member is a static final constant. Anything saved under one
 * of these strings can only be found again by that same string. A value must not change once data
 * has been stored with it, even where it differs from the constant's name.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.ModelBase;

public class PreferenceKey extends ModelBase {
    /**
     * Named with TAG rather than KEY, but it is a plain string like the rest.
     */
    public static final String PREF_TAG_INIT = "PREF_KEY_INIT";
    /**
     * Values come in two styles: CamelCase words, and upper-case names that match the constant. A
     * new key may use either style, but it must not repeat an existing string, or two settings
     * would share one stored slot.
     */
    public static final String PREF_KEY_AUTO_PLAY_SETTING = "AutoPlaySetting";
    public static final String PREF_KEY_VIEWED_HOWTO = "ViewedHowTo";
    /**
     * The stored string differs from the constant name, so keep the value as written if the
     * constant is renamed.
     */
    public static final String PREF_KEY_USE_PURE_MODE = "PREF_KEY_CAMERA_PURE_MODE";
    public static final String PREF_KEY_NUM_OF_LAUNCH = "NumOfLaunch";
    public static final String PREF_KEY_CONTENT_CHANGED_TERMS = "PREF_KEY_CONTENT_CHANGED_TERMS";
    public static final String PREF_KEY_CONTENT_CHANGED_PRIVACY = "PREF_KEY_CONTENT_CHANGED_PRIVACY";
    public static final String PREF_KEY_ETAG_TERMS = "PREF_KEY_ETAG_TERMS";
    public static final String PREF_KEY_ETAG_PRIVACY = "PREF_KEY_ETAG_PRIVACY";
    public static final String PREF_KEY_FIRST_CREATE = "PREF_KEY_FIRST_CREATE";
    public static final String PREF_KEY_FIRST_LIKE = "PREF_KEY_FIRST_LIKE";
    public static final String PREF_KEY_FIRST_FOLLOW = "PREF_KEY_FIRST_FOLLOW";
    /**
     * The value carries a _POST suffix that the constant name lacks.
     */
    public static final String PREF_KEY_FIRST_SHARE = "PREF_KEY_FIRST_SHARE_POST";
    public static final String PREF_KEY_INIT_COUNT = "PREF_KEY_INIT_COUNT";
    public static final String PREF_KEY_INIT_DATE = "PREF_KEY_INIT_DATE";
    public static final String PREF_KEY_LEGACY_CACHE_CLEARED = "LegacyCacheCleared";
    public static final String PREF_KEY_LIVE_FOREC_ENABLE = "pref_force_enable"; // Force enable Live feature.
    public static final String PREF_KEY_OPEN_APP_TIMESTAMP = "PREF_KEY_OPEN_APP_TIMESTAMP";
    public static final String PREF_KEY_FIRST_AVATAR_IMAGE_PATH = "PREF_KEY_FIRST_AVATAR_IMAGE_PATH";
    /**
     * The stored string is spelled differently from the constant name and must be kept exactly as
     * is to match saved data.
     */
    public static final String PREF_KEY_IS_FIRST_WATERFALL = "IsFirstWallFall";
    /**
     * The constant says HAS_USER_ID, while the stored string is HasSetUserID.
     */
    public static final String PREF_KEY_HAS_USER_ID = "HasSetUserID";
    public static final String PREF_KEY_IS_FIRST_POST = "IsFirstPost";
    public static final String PREF_KEY_LAST_SERVER = "LastServer";
    public static final String PREF_KEY_LAST_USERID = "LastUserId";
    /**
     * Has no PREF_KEY prefix, yet it is a string constant of the same kind.
     */
    public static final String BEAUTY_CIRCLE = "BeautyCircle";
    public static final String PREF_KEY_TRANSITION_ANNOUNCEMENT = "PREF_KEY_TRANSITION_ANNOUNCEMENT";
    public static final String PREF_KEY_IS_FIRST_TIME = "IsFirstTime";
    public static final String PREF_KEY_HAS_BC_MESSAGE = "HasBCMessage";
    public static final String PREF_KEY_NOTIFICATION_YOU_COUNT = "NotificationYouCount";
    public static final String PREF_KEY_NUM_OF_TRYLOOK = "NumOfTryLook";
    public static final String PREF_KEY_LAST_DAILY_HORO_CLICK_DATE = "LastDailyHoroscopeClickDate";
    public static final String PREF_KEY_ALERT_BEAUTY_PROFILE = "AlertBeautyProfile";
    public static final String PREF_KEY_ALERT_User_ID = "AlertUserID";
    public static final String PREF_KEY_ADMOB_MEDIATION_SOURCE = "PREF_KEY_ADMOB_MEDIATION_SOURCE";
    public static final String PREF_KEY_SHOP_DEBUG_PANEL = "PREF_KEY_SHOP_DEBUG_PANEL";
    public static final String PREF_KEY_VIRTUAL_USER_ID = "PREF_KEY_VIRTUAL_USER_ID";
    public static final String PREF_KEY_GDPR = "PREF_KEY_GDPR";
    public static final String PREF_KEY_GDPR_AGREE = "PREF_KEY_GDPR_AGREE";
    public static final String PREF_KEY_ME_NEW_ALERT_STATUS = "PREF_KEY_ME_NEW_ALERT_STATUS";
    public static final String PREF_KEY_LIVE_END_GOTO_EPG_LIVE_ID = "PREF_KEY_LIVE_END_GOTO_EPG_LIVE_ID";
    public static final String PREF_KEY_BCM_INIT_TIME = "BcmInitTime";
    public static final String PREF_KEY_LIVE_LAST_COUNTRY = "PREF_KEY_LIVE_LAST_COUNTRY";

    public static final String PREF_KEY_SHARE_PHOTO = "PREF_KEY_SHARE_PHOTO";
    public static final String PREF_KEY_SHARE_POST = "PREF_KEY_SHARE_POST";
    public static final String PREF_KEY_AUTO_FOLLOW_BACK_SESSION_COUNT = "PREF_KEY_AUTO_FOLLOW_BACK_SESSION_COUNT";
    public static final String PREF_KEY_SET_MAKEUP_TEST = "PREF_KEY_SET_MAKEUP_TEST";
    public static final String PREF_KEY_SHOW_LIVE_SCHEDULE_CARD = "PREF_KEY_SHOW_LIVE_SCHEDULE_CARD";
    public static final String PREF_KEY_SHOW_DEBUG_INFO = "PREF_KEY_SHOW_DEBUG_INFO";
    /**
     * An int rather than a key string, and the only member here that is not a String.
     */
    public static final int LAST_ME_NEW_ALERT_STATUS_VERSION = 1;

    /**
     * These three upgrade keys lack the PREF_KEY prefix but are string keys all the same.
     */
    public static final String VERSION_UPGRADE_TIMESTAMP = "UPGRADE_DIALOG_TIMESTAMP";
    public static final String VERSION_UPGRADE_TIMES = "UPGRADE_DIALOG_TIMES";
    public static final String VERSION_UPGRADE_HISTORY = "VERSION_UPGRADE_HISTORY";

    /**
     * Uses underscores with mixed case, unlike the other values.
     */
    public static final String KEY_BC_SERVER_MODE = "BC_Server_Mode";
}
