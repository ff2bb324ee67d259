/*
 * Reads the device's ANDROID_ID once, when it is built. AppData rebuilds it on each init call.
 */
package com.miraro.chatbot.model;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {

    private String deviceId;

    public DeviceInfo(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceId() {
        return deviceId;
    }
}
