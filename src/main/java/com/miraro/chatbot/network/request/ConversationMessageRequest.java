/*
 * Builds one JSON message from the text, the image flag, the signed-in user's name and the shared
 * ticket id, and publishes it over the MQTT connection when run. Any exception is printed and
 * dropped, so the caller gets no failure signal.
 */
package com.miraro.chatbot.network.request;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.mqtt.MqttConnection;
import com.miraro.chatbot.utils.ConversationHelper;

import org.json.JSONObject;

/**
 * Sends an agent-mode message to the agent; its delivery moves it to status 2.
 */
public class ConversationMessageRequest implements Runnable {

    private String msg;
    private String imgFlag;

    public ConversationMessageRequest(String msg, String imgFlag) {
        this.msg = msg;
        this.imgFlag = imgFlag;
    }

    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject();
            json.put("msg", msg);
            json.put("imgFlag", imgFlag);
            json.put("userName", AppData.getInstance().getUserInfo().getUserName());
            // The ticket id is read from the shared static when run executes, not when the request
            // is built.
            json.put("ticketId", ConversationHelper.currentTicketId);
            MqttConnection.publish(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
