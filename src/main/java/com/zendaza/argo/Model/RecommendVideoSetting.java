/*
 * Recommended-video settings for the user's country, read by Gson from the API.
 * maxPlayTime is in seconds, maxFileSize in units of 1000 KB.
 */
package com.zendaza.argo.Model;

public class RecommendVideoSetting {

    public boolean use;
    public CountrySetting countrySetting;
    public BasicSetting basicSetting;

    public static class CountrySetting {
        public boolean friendView;
        public boolean mainView;
    }

    public static class BasicSetting {
        public int maxPlayTime;
        public int maxFileSize;
    }
}
