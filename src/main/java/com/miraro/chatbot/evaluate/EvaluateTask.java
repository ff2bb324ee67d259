package com.miraro.chatbot.evaluate;

import com.miraro.chatbot.connection.socket.SocketClient;
import com.miraro.chatbot.utils.ConversationHelper;

import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Waits for the rating that EvaluateDialog hands over and sends it to the chat server; a rating
 * of 0 (the dialog closed without submitting) sends nothing.
 */
public class EvaluateTask implements Runnable {

    static final BlockingQueue<Integer> RATINGS = new LinkedBlockingQueue<Integer>();

    @Override
    public void run() {
        try {
            int rating = RATINGS.take();
            if (rating == 0)
                return;
            JSONObject json = new JSONObject();
            json.put("cmd", "evaluate");
            json.put("rating", rating);
            json.put("ticketId", ConversationHelper.currentTicketId);
            SocketClient.send(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
