package com.miraro.chatbot.model;

public class AppInfo {

    private String title;
    private String appName;

    public AppInfo(String title, String appName) {
        this.title = title;
        this.appName = appName;
    }

    /**
     * The configured screen title, or null when none is set.
     */
    public String getTitle() {
        return title;
    }

    public String getAppName() {
        return appName;
    }
}
