/*
 * Packs a bot transcript into one JSON object with its count, the bot id, the user's name and the
 * current ticket id, and publishes it over MQTT when run. Failures are only printed.
 */
package com.miraro.chatbot.network.request;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.mqtt.MqttConnection;
import com.miraro.chatbot.utils.ConversationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the bot transcript to the agent who takes the conversation over.
 */
public class HistoryRequest implements Runnable {

    /**
     * Sent unchanged as "number"; nothing here checks it against the length of history.
     */
    private int number;
    private JSONArray history;
    private String robotId;

    public HistoryRequest(int number, JSONArray history, String robotId) {
        this.number = number;
        this.history = history;
        this.robotId = robotId;
    }

    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject();
            json.put("number", number);
            json.put("robotId", robotId);
            json.put("history", history);
            json.put("userName", AppData.getInstance().getUserInfo().getUserName());
            // Read at run time, so a ticket change made between construction and run is what gets
            // sent.
            json.put("ticketId", ConversationHelper.currentTicketId);
            MqttConnection.publish(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
