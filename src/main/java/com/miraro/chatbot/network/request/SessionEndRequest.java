/*
 * Sends a "sessionEnd" command through the socket client when run. The payload holds the session
 * type, a content string, both message lists flattened by toJson and the current ticket id. Any
 * exception, including a JSONException from building the payload, is printed and the request is
 * dropped.
 */
package com.miraro.chatbot.network.request;

import com.miraro.chatbot.connection.socket.SocketClient;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.utils.ConversationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Tells the chat server that a session ended: type 1 for the bot, 2 for the agent conversation.
 */
public class SessionEndRequest implements Runnable {

    private int type;
    private String content;
    private List<ChatMessage> messages;
    private List<ChatMessage> history;

    public SessionEndRequest(int type, String content, List<ChatMessage> messages, List<ChatMessage> history) {
        this.type = type;
        this.content = content;
        this.messages = messages;
        this.history = history;
    }

    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "sessionEnd");
            json.put("type", type);
            json.put("content", content);
            json.put("messages", toJson(messages));
            json.put("history", toJson(history));
            // Read when run executes, so it is the ticket current at that moment.
            json.put("ticketId", ConversationHelper.currentTicketId);
            SocketClient.send(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list gives an empty array rather than an error, so either list may be null. Entries
     * keep the list's order, each as a name/msg/type/time object. For example, two messages give
     * an array of two objects.
     */
    private static JSONArray toJson(List<ChatMessage> list) throws JSONException {
        JSONArray array = new JSONArray();
        if (list == null)
            return array;
        for (ChatMessage message : list) {
            JSONObject item = new JSONObject();
            item.put("name", message.getSenderName());
            item.put("msg", message.getMessage());
            item.put("type", message.getSourceType());
            // The timestamp that ChatUtil.buildMessage sets from System.currentTimeMillis when the
            // message is built.
            item.put("time", message.getTimeStamp());
            array.put(item);
        }
        return array;
    }
}
