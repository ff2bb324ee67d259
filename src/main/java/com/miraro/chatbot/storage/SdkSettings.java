/*
 * Holds the SDK settings, read once from string and integer resources that are looked up by name.
 * The instance is a lazily built singleton, so AppData must already hold a context before the
 * first getInstance call. After construction the values do not change. setLastReadTime writes to
 * shared preferences rather than to this object.
 */
package com.miraro.chatbot.storage;

import android.content.Context;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.utils.ChatUtil;
import com.miraro.chatbot.utils.PreferenceUtil;
import com.miraro.chatbot.utils.ResourceUtil;

/**
 * The SDK's settings, read once from res/values/settings.xml.
 */
public class SdkSettings {

    private static SdkSettings instance;

    private String language;
    private String chatHost;
    private int chatPort;
    private String mqttUrl;
    private String title;

    private SdkSettings() {
        Context context = AppData.getInstance().getContext();
        language = getString(context, "sdk_language");
        chatHost = getString(context, "chat_host");
        // If no resource has the looked-up name, the id is 0 and getInteger throws
        // Resources.NotFoundException. The string lookups through getString fail the same way.
        chatPort = context.getResources().getInteger(ResourceUtil.getResourceId(context, "integer", "chat_port"));
        mqttUrl = getString(context, "mqtt_url");
        title = getString(context, "sdk_title");
    }

    private static String getString(Context context, String name) {
        return context.getString(ResourceUtil.getResourceId(context, "string", name));
    }

    /**
     * Synchronized, so two threads making the first call cannot build two instances.
     */
    public static synchronized SdkSettings getInstance() {
        if (instance == null) {
            instance = new SdkSettings();
        }
        return instance;
    }

    public static int getMaxInputLength() {
        return 800;
    }

    /**
     * The language tag of the screen; empty means the device's language.
     */
    public String getLanguage() {
        return language;
    }

    public String getChatHost() {
        return chatHost;
    }

    public int getChatPort() {
        return chatPort;
    }

    public String getMqttUrl() {
        return mqttUrl;
    }

    /**
     * The configured title, or null when settings.xml leaves it empty.
     */
    public String getTitle() {
        return ChatUtil.isEmpty(title) ? null : title;
    }

    public void setLastReadTime(long time) {
        // Stored under "lastReadTime" in the chatbot_sdk preferences file that PreferenceUtil
        // writes.
        PreferenceUtil.putLong("lastReadTime", time);
    }
}
