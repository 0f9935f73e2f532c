/*
 * Holds developer test settings, one key per Config constant, in the ycf_test.config file through
 * BaseConfigHelper. A single instance is created lazily through the holder class on the first
 * getInstance() call. Each getter reads a typed value for its key and falls back to the constant's
 * default when the file is absent. Each setter only stages its value, so the inherited commit()
 * must be called to write it. isEnabled() reports whether the file exists, and clear() deletes it.
 */
package com.renvivel.ycf.kernelctrl.configuration;

import android.support.annotation.Keep;

public final class TestConfigHelper extends BaseConfigHelper<TestConfigHelper.Config> {

    private static class InstanceHolder {
        /**
         * The JVM initializes the holder class only on first access, so the instance is built
         * once, when getInstance() is first called.
         */
        private static final TestConfigHelper instance = new TestConfigHelper();
    }

    /**
     * The constant names are written as the keys of the properties file, so renaming one makes
     * existing files fall back to that key's default.
     */
    @Keep
    enum Config implements DefaultValueProvider {

        UseTestServer(Boolean.toString(false)),
        DebugLiveFps(Boolean.toString(false)),
        DebugVideoRecording(Boolean.toString(false)),
        DebugDownloadFile(Boolean.toString(false)),
        DisableAutoDownload(Boolean.toString(false)),
        Country(""),
        RegId(""),
        forceADType("Auto"),
        forceADMobMediationType(Integer.toString(0)),
        /**
         * Defaults are kept as strings and parsed by the typed getters, so the keys read with
         * getInt() need numeric text such as "0" or "60".
         */
        AdExpiredTime(Integer.toString(60)),
        /**
         * Comma-separated API server base URLs that replace the built-in init domains, first the
         * main one, then the backups; empty keeps the built-in ones.
         */
        ApiServers("")
        ;

        private final String defaultValue;

        Config(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public String getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Get one instance of this class.
     *
     * @return instance of this class
     */
    public static TestConfigHelper getInstance() {
        return InstanceHolder.instance;
    }

    private TestConfigHelper() {
        super("ycf_test.config", TestConfigHelper.Config.class);
    }

    public void setUseTestServer(boolean isTest) {
        setBoolean(Config.UseTestServer, isTest);
    }

    public boolean isUseTestServer() {
        return getBoolean(Config.UseTestServer);
    }

    public boolean isTestMode() {
        return isUseTestServer();
    }

    /**
     * Returns the singleton, the same object as getInstance().
     */
    public static TestConfigHelper getFilePath() {
        return getInstance();
    }

    /** Whether the test config file is there. */
    public boolean isEnabled() {
        // True only while the file exists; a missing storage permission also gives false.
        return checkExists();
    }

    public void clear() {
        deleteFile();
    }

    /**
     * This and isProfilingEnabled() both read the DebugLiveFps key.
     */
    public boolean isDebugInfoEnabled() {
        return isDebugLiveFps();
    }

    public boolean isProfilingEnabled() {
        return isDebugLiveFps();
    }

    public String getApiServers() {
        return getString(Config.ApiServers);
    }

    public void setApiServers(String servers) {
        setString(Config.ApiServers, servers);
    }

    public boolean isDebugLiveFps() {
        return getBoolean(Config.DebugLiveFps);
    }

    public void setDebugLiveFps(boolean isDebug) {
        setBoolean(Config.DebugLiveFps, isDebug);
    }

    public boolean isDebugVideoRecording() {
        return getBoolean(Config.DebugVideoRecording);
    }

    public boolean isDebugDownloadFile() {
        return getBoolean(Config.DebugDownloadFile);
    }

    public void setDebugDownloadFile(boolean isDebug) {
        setBoolean(Config.DebugDownloadFile, isDebug);
    }

    public boolean isDisableAutoDownload() {
        return getBoolean(Config.DisableAutoDownload);
    }

    public String getCountry() {
        return getString(Config.Country);
    }

    public void setCountry(String country) {
        setString(Config.Country, country);
    }

    public void setRegId(String regId) {
        setString(Config.RegId, regId);
    }

    public void setForceADType(String adType) {
        setString(Config.forceADType, adType);
    }

    public String getForceADType() {
        return getString(Config.forceADType);
    }

    public void setForceADMobMediationType(int adType) {
        setInt(Config.forceADMobMediationType, adType);
    }

    public int getForceADMobMediationType() {
        return getInt(Config.forceADMobMediationType);
    }

    public int getAdExpiredTime() {
        return getInt(Config.AdExpiredTime);
    }

    public void setAdExpiredTime(int time) {
        setInt(Config.AdExpiredTime, time);
    }
}
