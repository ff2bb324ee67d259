/*
 * Runs one connection attempt for a given window type. It shows the loading state, opens the chat
 * socket and sends a login object built from the shared UserInfo. On success it turns the offline
 * bot off and opens the live-agent channel. An IOException from connecting or sending switches to
 * the offline bot instead, and the loading state is hidden in every case.
 */
package com.miraro.chatbot.connection.task;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.chat.ChatClient;
import com.miraro.chatbot.connection.socket.SocketClient;
import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.storage.SdkSettings;
import com.miraro.chatbot.utils.NetworkUtil;
import com.miraro.chatbot.view.FragmentHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Connects the chat screen: logs in to the chat server and opens the live-agent channel. Type 0
 * is the bot window and type 3 the agent window. Without the chat server, the offline bot
 * (ChatClient) answers instead.
 */
public class ConnectTask implements Runnable {

    private int type;

    public ConnectTask(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        ChatMainFragment fragment = FragmentHolder.getFragment();
        if (fragment != null)
            fragment.showLoading();
        try {
            SdkSettings settings = SdkSettings.getInstance();
            // Also sets SocketClient.connected, which is why the send below is allowed.
            SocketClient.connect(settings.getChatHost(), settings.getChatPort());
            UserInfo user = AppData.getInstance().getUserInfo();
            JSONObject login = new JSONObject();
            login.put("cmd", "login");
            login.put("type", type);
            login.put("userId", user.getUserId());
            login.put("userName", user.getUserName());
            login.put("serverId", user.getServerId());
            login.put("customData", user.getCustomData());
            login.put("parseId", user.getParseId());
            login.put("showConversationFlag", user.getShowConversationFlag());
            // NetworkUtil and ChatClient are updated only after the login line is written. A
            // failure in send still takes the IOException path.
            SocketClient.send(login);
            NetworkUtil.setConnected(true);
            ChatClient.enabled = false;
            // MQTT failures are caught inside the helper, so they never reach the offline fallback
            // below.
            ABKCPMqttHelper.connect();
            if (type == 3 && fragment != null)
                fragment.restoreSession();
        } catch (IOException e) {
            ChatClient.enabled = true;
            ChatClient.start();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (fragment != null)
                fragment.hideLoading();
        }
    }
}
