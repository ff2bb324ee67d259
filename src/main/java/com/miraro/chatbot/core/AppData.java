/*
 * A lazily created singleton that holds the context, identity and flags shared across the SDK. The
 * user object exists from construction, while context, device info and app info stay null until
 * init runs.
 */
package com.miraro.chatbot.core;

import android.content.Context;

import com.miraro.chatbot.model.AppInfo;
import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.storage.SdkSettings;

/**
 * The SDK's shared state: the application context, the user, the device and the app, and the
 * flags that the chat screen and the connection code share.
 */
public class AppData {

    private static AppData instance;

    private Context context;
    private UserInfo userInfo;
    private DeviceInfo deviceInfo;
    private AppInfo appInfo;
    /**
     * Incremented by the MQTT handler for each agent message that arrives while the fragment is
     * not in human mode.
     */
    private int unreadCount;
    private boolean conversationOpen;
    private boolean transferPending;
    private boolean agentOnline;

    /**
     * userInfo is created here, so getUserInfo never returns null, even before init.
     */
    private AppData() {
        userInfo = new UserInfo();
    }

    public static synchronized AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    public void init(Context ctx) {
        // Keeps the application context rather than the one passed in, so no activity is held.
        // Each call replaces the device and app info.
        context = ctx.getApplicationContext();
        deviceInfo = new DeviceInfo(context);
        // The title comes from SdkSettings, and the app name from the package manager's label for
        // this application.
        appInfo = new AppInfo(SdkSettings.getInstance().getTitle(),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }

    public Context getContext() {
        return context;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isConversationOpen() {
        return conversationOpen;
    }

    public void setConversationOpen(boolean conversationOpen) {
        this.conversationOpen = conversationOpen;
    }

    public boolean isTransferPending() {
        return transferPending;
    }

    public void setTransferPending(boolean transferPending) {
        this.transferPending = transferPending;
    }

    public boolean isAgentOnline() {
        return agentOnline;
    }

    public void setAgentOnline(boolean agentOnline) {
        this.agentOnline = agentOnline;
    }
}
