/*
 * Holds one socket connection to the chat server and exchanges newline-terminated UTF-8 JSON
 * objects over it. connect opens a new socket, makes it current and starts a reader thread for it,
 * and send writes under the same class lock. Each reader parses lines and dispatches them by their
 * cmd field to the FAQ store or to the chat fragment. When the current socket's stream ends or
 * fails, its reader clears the connected flags and tells the fragment it is offline.
 */
package com.miraro.chatbot.connection.socket;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.storage.FaqDatabase;
import com.miraro.chatbot.utils.ConversationHelper;
import com.miraro.chatbot.utils.NetworkUtil;
import com.miraro.chatbot.view.FragmentHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The connection to the chat server: one JSON object a line each way. A reader thread hands each
 * server line to the chat screen.
 */
public class SocketClient {

    /**
     * Set by connect and cleared only by the reader of the current socket. While it is false, send
     * throws instead of writing.
     */
    public static volatile boolean connected;

    /**
     * The last text sent, whether it was a preset message, and its image flag.
     */
    public static boolean lastMessagePreset;
    public static String lastImageFlag;
    public static String lastMessage;

    private static volatile Socket socket;
    private static OutputStream out;

    /**
     * Replaces and closes the earlier connection, so its reader can't mark the new one lost.
     */
    public static synchronized void connect(String host, int port) throws IOException {
        final Socket newSocket = new Socket(host, port);
        Socket earlier = socket;
        // The order matters: socket is reassigned before earlier.close(). By the time the old
        // reader's readLine fails, the check at the end of read already sees the new socket.
        socket = newSocket;
        out = newSocket.getOutputStream();
        connected = true;
        if (earlier != null)
            earlier.close();
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(newSocket);
            }
        }, "chat-socket-reader").start();
    }

    public static synchronized void send(JSONObject json) throws IOException {
        if (!connected)
            throw new IOException("Not connected to the chat server");
        // Each object goes out as one line ending in \n, the same framing that read() splits
        // incoming data on.
        out.write((json.toString() + "\n").getBytes("UTF-8"));
        out.flush();
    }

    public static boolean isSessionActive() {
        return connected && socket != null && !socket.isClosed();
    }

    private static void read(Socket readSocket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(readSocket.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // A malformed line, or one without cmd, throws JSONException. Only that line
                    // is skipped, and reading continues.
                    handle(new JSONObject(line));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (readSocket != socket)
            return;
        connected = false;
        NetworkUtil.setConnected(false);
        ChatMainFragment fragment = FragmentHolder.getFragment();
        if (fragment != null)
            fragment.refreshOnlineState(false);
    }

    private static void handle(JSONObject json) throws JSONException {
        String cmd = json.getString("cmd");
        // FAQ lists are saved even when no chat screen is open. Every other command needs the
        // fragment and is dropped without one.
        if ("faq".equals(cmd)) {
            new FaqDatabase().saveFaqs(json.getJSONArray("list"));
            return;
        }
        ChatMainFragment fragment = FragmentHolder.getFragment();
        if (fragment == null)
            return;
        if ("mode".equals(cmd)) {
            AppData.getInstance().setAgentOnline(json.optBoolean("agentOnline"));
            fragment.setMode(json.getInt("mode"));
        } else if ("reply".equals(cmd)) {
            // faqId and history are optional in a reply, but msg is required. Without msg,
            // getString throws after the suggestions have already been applied, and no history
            // entry is added.
            if (json.has("faqId"))
                ConversationHelper.currentFaqId = json.getString("faqId");
            fragment.parseSuggestions(json.optString("suggestions", null), json.optString("tags", null));
            JSONArray history = json.optJSONArray("history");
            fragment.appendHistory(message(json.getString("msg")), history == null ? null : toMessages(history));
        } else if ("echo".equals(cmd)) {
            fragment.addUserMessageAsync(message(json.getString("msg")));
        } else if ("transfer".equals(cmd)) {
            // A transfer needs ticketId, history and robotId. The ticket id is stored before the
            // fragment is told, so later messages such as a rating can use it.
            ConversationHelper.currentTicketId = json.getString("ticketId");
            JSONArray history = json.getJSONArray("history");
            fragment.onTransferRequested();
            fragment.sendHistory(history.length(), history, json.getString("robotId"));
        }
    }

    private static Map<String, String> message(String text) {
        Map<String, String> message = new HashMap<String, String>();
        message.put("msg", text);
        return message;
    }

    /**
     * Missing fields fall back to optString's empty string and optInt's 0, so an entry without
     * type becomes sourceType 0.
     */
    private static ArrayList<ChatMessage> toMessages(JSONArray history) throws JSONException {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.getJSONObject(i);
            ChatMessage message = new ChatMessage();
            message.setSenderName(item.optString("name"));
            message.setMessage(item.optString("msg"));
            message.setSourceType(item.optInt("type"));
            messages.add(message);
        }
        return messages;
    }
}
