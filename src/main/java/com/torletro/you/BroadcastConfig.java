/*
 * Holds the settings for a broadcast-message client: an Android Application, credentials, endpoint
 * URLs, region and locale, feature flags and media folder paths. Instances come only from the
 * nested Builder, whose setters each write one field of a single config and return the builder for
 * chaining. The fields stay public and mutable after build, so any code holding the config can
 * read or change them directly. toString renders most settings as one "name = value" line each.
 */
package com.torletro.you;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class BroadcastConfig {

    /**
     * Stays null unless setApplication is called on the builder.
     */
    public Application application;
    public String token;
    public String registrationId;
    public String serverMode;
    public String domainUrl;
    /**
     * The three message endpoints start with defaults, so a builder that never sets them still
     * yields these URLs; domainUrl and searchUrl start null.
     */
    public String listBroadcastMessagesUrl = "https://broadcast-demo.example/api/broadcast/list-broadcast-message.action";
    public String heartbeatOfBroadMessagesUrl = "https://broadcast-demo.example/api/broadcast/heatbeat-broadcast-message.action";
    public String queryBroadcastMessagesUrl = "https://broadcast-demo.example/api/broadcast/query-broadcast-message.action";
    public String searchUrl;
    /**
     * Declared as List, but the builder setter accepts only an ArrayList, and the list is stored
     * by reference, so later changes to the caller's list show up here.
     */
    public List<String> messageTypes;
    /**
     * Country, locale and version keep these defaults when the builder leaves them unset.
     */
    public String country = "TW";
    public String locale = "zh_TW";
    public String version = "1.0";
    /**
     * Stays true unless setNeedInit(false) is called; the other two flags default to false.
     */
    public boolean needInit = true;
    public boolean enableDeveloperMode = false;
    public boolean isNewInstalled = false;
    public String savePhotoFolderPath;
    public String saveVideoFolderPath;

    /**
     * Private, so the nested Builder is the only way to create an instance.
     */
    private BroadcastConfig() {
    }

    @Override
    public String toString() {
        // StringBuilder.append writes a null String as "null", so unset fields print as, for
        // example, "token = null". Booleans print as true or false.
        StringBuilder sb = new StringBuilder();
        sb.append("token = ").append(token).append("\n");
        sb.append("serverMode = ").append(serverMode).append("\n");
        sb.append("registrionId = ").append(registrationId).append("\n");
        sb.append("domainUrl = ").append(domainUrl).append("\n");
        sb.append("searchUrl = ").append(searchUrl).append("\n");
        sb.append("needInit = ").append(needInit).append("\n");
        sb.append("listBroadcastMessagesUrl = ").append(listBroadcastMessagesUrl).append("\n");
        sb.append("heartbeatOfBroadMessagesUrl = ").append(heartbeatOfBroadMessagesUrl).append("\n");
        sb.append("queryBroadcastMessagesUrl = ").append(queryBroadcastMessagesUrl).append("\n");
        sb.append("country = ").append(country).append("\n");
        sb.append("locale = ").append(locale).append("\n");
        sb.append("version = ").append(version).append("\n");
        sb.append("enableDeveloperMode = ").append(enableDeveloperMode).append("\n");
        sb.append("isNewInstalled = ").append(isNewInstalled).append("\n");
        sb.append("savePhotoFolderPath = ").append(savePhotoFolderPath).append("\n");
        sb.append("saveVideoFolderPath = ").append(saveVideoFolderPath).append("\n");
        return sb.toString();
    }

    public static class Builder {

        /**
         * Created when the builder is created, with all the field defaults above; every setter
         * mutates this one instance.
         */
        private BroadcastConfig config = new BroadcastConfig();

        public Builder setApplication(Application application) {
            config.application = application;
            return this;
        }

        public Builder setToken(String token) {
            config.token = token;
            return this;
        }

        public Builder setRegistrationId(String registrationId) {
            config.registrationId = registrationId;
            return this;
        }

        public Builder setServerMode(String serverMode) {
            config.serverMode = serverMode;
            return this;
        }

        public Builder setDomainUrl(String domainUrl) {
            config.domainUrl = domainUrl;
            return this;
        }

        public Builder setListBroadcastMessagesUrl(String listBroadcastMessagesUrl) {
            config.listBroadcastMessagesUrl = listBroadcastMessagesUrl;
            return this;
        }

        public Builder setHeartbeatOfBroadMessagesUrl(String heartbeatOfBroadMessagesUrl) {
            config.heartbeatOfBroadMessagesUrl = heartbeatOfBroadMessagesUrl;
            return this;
        }

        public Builder setQueryBroadcastMessagesUrl(String queryBroadcastMessagesUrl) {
            config.queryBroadcastMessagesUrl = queryBroadcastMessagesUrl;
            return this;
        }

        public Builder setSearchUrl(String searchUrl) {
            config.searchUrl = searchUrl;
            return this;
        }

        public Builder setMessageTypes(ArrayList<String> messageTypes) {
            config.messageTypes = messageTypes;
            return this;
        }

        public Builder setCountry(String country) {
            config.country = country;
            return this;
        }

        public Builder setLocale(String locale) {
            config.locale = locale;
            return this;
        }

        public Builder setVersion(String version) {
            config.version = version;
            return this;
        }

        public Builder setNeedInit(boolean needInit) {
            config.needInit = needInit;
            return this;
        }

        public Builder setEnableDeveloperMode(boolean enableDeveloperMode) {
            config.enableDeveloperMode = enableDeveloperMode;
            return this;
        }

        /**
         * Writes the isNewInstalled field; the setter name drops the "is" prefix.
         */
        public Builder setNewInstalled(boolean newInstalled) {
            config.isNewInstalled = newInstalled;
            return this;
        }

        public Builder setSavePhotoFolderPath(String path) {
            config.savePhotoFolderPath = path;
            return this;
        }

        public Builder setSaveVideoFolderPath(String path) {
            config.saveVideoFolderPath = path;
            return this;
        }

        /**
         * Returns the same instance the setters wrote to, not a copy. Calling setters on this
         * builder after build also changes the config already returned, and calling build twice
         * gives the same object.
         */
        public BroadcastConfig build() {
            return config;
        }
    }
}
