package com.renvivel.ycf.setting;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;

/**
 * The photo size the editor works and saves at. The name of the chosen value is stored under
 * PHOTO_QUALITY (see SettingActivity).
 */
public enum PhotoQuality {
    Normal(R.string.setting_photo_quality_normal, 1600),
    High(R.string.setting_photo_quality_high, 2560),
    UltraHigh(R.string.setting_photo_quality_ultra_high, 4096);

    public static final PhotoQuality DEFAULT = High;

    private final int labelResId;
    private final int maxSide;

    PhotoQuality(int labelResId, int maxSide) {
        this.labelResId = labelResId;
        this.maxSide = maxSide;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /** The longest side, in pixels, that an image is edited and saved at. */
    public int getMaxSide() {
        return maxSide;
    }

    public static PhotoQuality[] getSelectableQualities() {
        return values();
    }

    public static PhotoQuality getCurrent() {
        final String name = PreferenceHelper.getString("PHOTO_QUALITY", DEFAULT.toString());
        for (PhotoQuality quality : values()) {
            if (quality.toString().equals(name)) {
                return quality;
            }
        }
        return DEFAULT;
    }

    /** True when the image is larger than the Normal size and the current quality keeps it larger. */
    public static boolean isHighQuality(long imageId) {
        final PhotoQuality current = getCurrent();
        return current != Normal && longSide(imageId) > Normal.maxSide;
    }

    /** True when the image is larger than the High size, so that UltraHigh makes a difference. */
    public static boolean isUltraHighSupported(long imageId) {
        return longSide(imageId) > High.maxSide;
    }

    private static long longSide(long imageId) {
        final PhotoRecord record = DatabaseProvider.getImageDao().getImageRecord(imageId);
        return record == null ? 0 : Math.max(record.getOriginalWidth(), record.getOriginalHeight());
    }
}
