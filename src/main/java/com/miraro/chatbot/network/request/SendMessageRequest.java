/*
 * Sends a bot-mode message as a "send" command through the socket client. It then reports the
 * outcome to the open chat screen through updateMessageStatus, which matches the message by its
 * text.
 */
package com.miraro.chatbot.network.request;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.connection.socket.SocketClient;
import com.miraro.chatbot.view.FragmentHolder;

import org.json.JSONObject;

/**
 * Sends a bot-mode message to the chat server and marks it sent, or failed with the error.
 */
public class SendMessageRequest implements Runnable {

    private String msg;
    private String imgFlag;
    private boolean preset;

    public SendMessageRequest(String msg, String imgFlag, boolean preset) {
        this.msg = msg;
        this.imgFlag = imgFlag;
        this.preset = preset;
    }

    @Override
    public void run() {
        // The screen is fetched once before sending, so both outcomes go to the same screen; when
        // it is null, no status is reported.
        ChatMainFragment fragment = FragmentHolder.getFragment();
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "send");
            json.put("msg", msg);
            json.put("imgFlag", imgFlag);
            json.put("preset", preset);
            SocketClient.send(json);
            // Reached only when send returned without throwing.
            if (fragment != null)
                fragment.updateMessageStatus(msg, 1, "");
        } catch (Exception e) {
            // The exception's message travels with the failure status, so the screen can show why
            // the send failed.
            if (fragment != null)
                fragment.updateMessageStatus(msg, 2, e.getMessage());
        }
    }
}
