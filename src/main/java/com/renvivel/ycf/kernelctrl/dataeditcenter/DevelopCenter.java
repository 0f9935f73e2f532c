package com.renvivel.ycf.kernelctrl.dataeditcenter;

import java.util.HashMap;
import java.util.Map;

/** The develop setting of each image being edited, by image id. */
public class DevelopCenter {
    private final Map<Long, DevelopSetting> settings = new HashMap<Long, DevelopSetting>();
    private final Map<Long, DevelopSetting> saved = new HashMap<Long, DevelopSetting>();

    private DevelopCenter() {
    }

    private static class SingletonHolder {
        private static final DevelopCenter INSTANCE = new DevelopCenter();
    }

    public static DevelopCenter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /** The image's setting (a default one until set); with copy, a copy the caller may change. */
    public synchronized DevelopSetting getDevelopSetting(long imageId, boolean copy) {
        DevelopSetting setting = settings.get(imageId);
        if (setting == null) {
            setting = DevelopSetting.createDefault();
            settings.put(imageId, setting);
        }
        return copy ? setting.copy() : setting;
    }

    public synchronized void setDevelopSetting(long imageId, DevelopSetting setting) {
        settings.put(imageId, setting);
    }

    /** Keeps the current setting, to go back to with reset. */
    public synchronized void saveState(long imageId) {
        saved.put(imageId, getDevelopSetting(imageId, true));
    }

    public synchronized void reset(long imageId) {
        DevelopSetting last = saved.get(imageId);
        settings.put(imageId, last != null ? last.copy() : DevelopSetting.createDefault());
    }

    public synchronized void clearDevelopSetting(long imageId) {
        settings.remove(imageId);
    }

    /** After an export the setting is baked into the pixels, so the image starts afresh. */
    public void onImageExported(long imageId) {
        clearSession(imageId);
    }

    public void updateImage(long imageId) {
        clearDevelopSetting(imageId);
    }

    public void refresh(long imageId) {
        clearDevelopSetting(imageId);
    }

    public synchronized void clearSession(long imageId) {
        settings.remove(imageId);
        saved.remove(imageId);
    }

    public void remove(Long imageId) {
        clearSession(imageId);
    }
}
