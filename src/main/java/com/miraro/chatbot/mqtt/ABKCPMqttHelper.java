/*
 * Opens the live-agent channel for the current user and records the outcome in connectStatus. Only
 * a successful connect turns ConversationState.enabled on. A failure is printed, not thrown.
 */
package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.storage.SdkSettings;
import com.miraro.chatbot.view.ConversationState;

import org.eclipse.paho.client.mqttv3.MqttException;

public class ABKCPMqttHelper {

    /**
     * -1 not tried, 0 failed, 1 connected.
     */
    public static int connectStatus = -1;

    public static void connect() {
        try {
            MqttConnection.connect(SdkSettings.getInstance().getMqttUrl(),
                    AppData.getInstance().getUserInfo().getUserId());
            connectStatus = 1;
            ConversationState.enabled = true;
        } catch (MqttException e) {
            e.printStackTrace();
            connectStatus = 0;
        }
    }
}
