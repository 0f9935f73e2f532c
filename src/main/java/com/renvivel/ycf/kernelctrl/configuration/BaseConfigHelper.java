/*
 * Keeps string settings, one per constant of an enum type, in a Java properties file in the
 * network manager's storage folder. checkExists() decides whether the file is there and caches the
 * answer. The first time it finds the file, it loads every key into loadedValues and
 * pendingValues. Getters read only loadedValues and fall back to each constant's default; setters
 * only stage into pendingValues. commit() writes the staged values and resets the cache so the
 * next read loads the file again, and deleteFile() removes the file and resets the same way.
 */
package com.renvivel.ycf.kernelctrl.configuration;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.PfCommon;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * E is both the enum of keys and the source of each key's default string, so every key has a
 * fallback value.
 */
class BaseConfigHelper<E extends Enum<E> & BaseConfigHelper.DefaultValueProvider> {

    private static final String TAG = BaseConfigHelper.class.getSimpleName();

    /**
     * Cached result of the existence check; UNDEFINED means the next checkExists() call looks at
     * the disk again.
     */
    private State state = State.UNDEFINED;

    private final Class<E> enumClass;

    private final String fileName;

    /**
     * Values read from the file; filled only by loadConfig() and empty until the file has been
     * found and parsed.
     */
    private final Map<E, String> loadedValues = new HashMap<>();

    /**
     * Values waiting for commit(); the getters never read them, so they take effect only after a
     * commit and reload.
     */
    private final Map<E, String> pendingValues = new HashMap<>();

    BaseConfigHelper(String fileName, Class<E> enumClass) {
        this.fileName = fileName;
        this.enumClass = enumClass;
    }

    private String getFilePath() {
        // Joins the storage folder and the file name, adding a slash only if the folder path lacks
        // one.
        return IO.withTrailingSlash(NetworkManager.storageFolder) + fileName;
    }

    public final boolean checkExists() {
        // Once decided, the cached state answers without touching the disk.
        if (state != State.UNDEFINED) {
            return state.isExistent();
        }

        // Without permission the state stays UNDEFINED, so a later call checks again, for example
        // after the permission is granted.
        if (lacksStoragePermission()) {
            return false;
        }

        if (new File(getFilePath()).exists()) {
            state = State.EXISTENT;
            // The state is set before loading, so a failed load still leaves EXISTENT with empty
            // maps and every getter returns its default.
            loadConfig();
        } else {
            state = State.NONEXISTENT;
        }
        return state.isExistent();
    }

    private static boolean lacksStoragePermission() {
        try {
            Context context = PfCommon.getContext();
            // Runtime permission checks apply only from Android M on; earlier versions report that
            // the permission is there.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
        } catch (Throwable e) {
            // Any failure while asking counts as lacking permission, so the file is treated as
            // absent.
            return true;
        }
    }

    private void loadConfig() {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(getFilePath());
            properties.load(inputStream);
        } catch (Exception e) {
            Log.error(TAG, "load config failed", e);
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.error(TAG, "close config input stream failed", e);
                }
            }
        }

        // Every enum constant gets an entry, looked up by its toString(); a key missing from the
        // file takes the constant's default.
        for (E key : enumClass.getEnumConstants()) {
            String defaultValue = key.getDefaultValue();
            Log.debug("WRITE_CONFIG", "default value: " + defaultValue);
            String value = properties.getProperty(key.toString(), defaultValue);
            loadedValues.put(key, value);

            // Pending values start as a copy of the loaded ones, so commit() keeps untouched keys.
            pendingValues.put(key, value);
        }
    }

    private void saveConfig() {
        Log.debug("WRITE_CONFIG", "write config");
        Properties properties = new Properties();

        // Only staged entries are written; if the file was absent when commit() ran, pendingValues
        // holds just the keys that were set, so the others are left out of the file and read back
        // as defaults.
        for (Map.Entry<E, String> configEntry : pendingValues.entrySet()) {
            Log.debug("WRITE_CONFIG", "config key: " + configEntry.getKey() + ", value: " + configEntry.getValue());
            properties.setProperty(configEntry.getKey().toString(), configEntry.getValue());
        }

        OutputStream outputStream = null;
        try {
            // FileOutputStream truncates the file, so the stored set replaces the whole previous
            // content.
            outputStream = new FileOutputStream(getFilePath());
            properties.store(outputStream, null);
        } catch (Exception e) {
            Log.error("WRITE_CONFIG", "store config failed", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.error("WRITE_CONFIG", "close config output stream failed", e);
                }
            }
        }
    }

    final String getString(E config) {
        return getStringOr(config, config.getDefaultValue());
    }

    private String getStringOr(E config, String defaultValue) {
        // Reads only loaded values; a value staged by setString() is not seen until commit() and
        // the reload that follows.
        if (checkExists()) {
            String value = loadedValues.get(config);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    final boolean getBoolean(E config) {
        return getBooleanOr(config, Boolean.parseBoolean(config.getDefaultValue()));
    }

    private boolean getBooleanOr(E config, boolean defaultValue) {
        if (checkExists()) {
            String value = loadedValues.get(config);
            if (value != null) {
                try {
                    // Boolean.parseBoolean gives true only for "true" in any case; any other text,
                    // such as "yes", gives false.
                    return Boolean.parseBoolean(value);
                } catch (Exception e) {
                    Log.error(TAG, "parsing error", e);
                }
            }
        }
        return defaultValue;
    }

    final int getInt(E config) {
        // Integer keys need a default that parses as an int, since it is parsed here on every
        // call.
        return getIntOr(config, Integer.parseInt(config.getDefaultValue()));
    }

    private int getIntOr(E config, int defaultValue) {
        if (checkExists()) {
            String value = loadedValues.get(config);
            if (value != null) {
                try {
                    // Text that is not an int is logged and replaced by the default; for example
                    // "abc" under a key whose default is "60" yields 60.
                    return Integer.parseInt(value);
                } catch (Exception e) {
                    Log.error(TAG, "parsing error", e);
                }
            }
        }
        return defaultValue;
    }

    final void setString(E config, String value) {
        Log.debug("WRITE_CONFIG", "key: " + config + ", value: " + value);
        // Only staged; the file and the getters change after commit().
        pendingValues.put(config, value);
    }

    final void setBoolean(E config, boolean value) {
        Log.debug("WRITE_CONFIG", "key: " + config + ", value: " + value);
        pendingValues.put(config, Boolean.toString(value));
    }

    final void setInt(E config, int value) {
        Log.debug("WRITE_CONFIG", "key: " + config + ", value: " + value);
        pendingValues.put(config, Integer.toString(value));
    }

    /**
     * createFile() makes sure the folder and file exist before saveConfig() writes, and reset()
     * forces the next read to reload. If the state is UNDEFINED and the file exists, createFile()
     * loads it first and the staged values are then put back over the loaded ones.
     */
    public final void commit() {
        Map<E, String> staged = new HashMap<>(pendingValues);
        createFile();
        pendingValues.putAll(staged);
        saveConfig();
        reset();
    }

    interface DefaultValueProvider {
        String getDefaultValue();
    }

    /**
     * Three-way cache of the file check; only EXISTENT reports true.
     */
    private enum State {

        /**
         * We haven't check if the file exists
         */
        UNDEFINED(false),

        /**
         * We have checked if the file exists and the file does exist
         */
        EXISTENT(true),

        /**
         * We have checked if the file exists and the file does not exist
         */
        NONEXISTENT(false);

        final boolean mExistent;

        State(boolean existent) {
            mExistent = existent;
        }

        public boolean isExistent() {
            return mExistent;
        }
    }

    /**
     * Creates the file only when checkExists() reports it missing; if the directory or file cannot
     * be made, the failure is only logged and commit() still goes on to saveConfig().
     */
    private void createFile() {
        if (!checkExists()) {
            File f = new File(getFilePath());
            boolean hasDirectory = f.getParentFile().exists() || f.getParentFile().mkdirs();
            if (hasDirectory) {
                try {
                    if (f.createNewFile()) {
                        Log.debug("WRITE_CONFIG", "succeed in creating setting file");
                    }
                } catch (IOException e) {
                    Log.error(TAG, "create file failed", e);
                }
            } else {
                Log.error(TAG, "create directory failed");
            }
        }
    }

    public final void deleteFile() {
        if (checkExists()) {
            // The state is reset only when the delete succeeds; on failure the cached state and
            // values stay as they were.
            if (new File(getFilePath()).delete()) {
                Log.debug("WRITE_CONFIG", "succeed deleting existing file");
                reset();
            } else {
                Log.debug("WRITE_CONFIG", "failed deleting existing file");
            }
        }
    }

    /**
     * Also drops staged values that were never committed, so setters called before deleteFile()
     * are lost.
     */
    private void reset() {
        state = State.UNDEFINED;
        loadedValues.clear();
        pendingValues.clear();
    }
}
