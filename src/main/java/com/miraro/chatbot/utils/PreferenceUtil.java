/*
 * Writes ints and longs into the private "chatbot_sdk" preferences file, which it looks up from
 * AppData's context on every call.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.miraro.chatbot.core.AppData;

/**
 * The SDK's one SharedPreferences file.
 */
public class PreferenceUtil {

    private static final String PREFS_NAME = "chatbot_sdk";

    private static SharedPreferences preferences() {
        return AppData.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putInt(String key, int value) {
        // apply updates the in-memory copy at once and writes to disk in the background, without
        // reporting errors.
        preferences().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }
}
