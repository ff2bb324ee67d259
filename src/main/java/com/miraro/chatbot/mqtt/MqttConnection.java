/*
 * Manages one Paho async MQTT client for live-agent messages. connect closes any earlier client,
 * creates a new one whose id depends only on the user, connects it with automatic reconnect and
 * subscribes before storing it in the static field. Its callback turns incoming agent messages
 * into fragment updates, keeps the connected flag current and resubscribes after reconnects.
 * publish sends the user's JSON to the user topic.
 */
package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.view.ConversationState;
import com.miraro.chatbot.view.FragmentHolder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The live-agent channel: the user's messages go to chat/&lt;userId&gt;/user and the agent's
 * come from chat/&lt;userId&gt;/agent.
 */
public class MqttConnection {

    /**
     * Written only by the callbacks: set on every completed connect or reconnect, and cleared when
     * the connection drops.
     */
    public static volatile boolean connected;

    private static MqttAsyncClient client;
    /**
     * Set at the start of connect, before the new client has connected.
     */
    private static String userTopic;

    /**
     * Connects with automatic reconnect and subscribes to the agent's topic, again after each
     * reconnect.
     */
    public static synchronized void connect(String serverUri, String userId) throws MqttException {
        final String agentTopic = "chat/" + userId + "/agent";
        userTopic = "chat/" + userId + "/user";
        if (client != null) {
            // Two clients with one id would keep taking the broker's session from each other.
            try {
                if (client.isConnected())
                    client.disconnectForcibly(0, 1000);
                client.close(true);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        // MemoryPersistence keeps unacknowledged QoS 1 state in memory only.
        final MqttAsyncClient newClient = new MqttAsyncClient(serverUri, "chat-" + userId, new MemoryPersistence());
        newClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                connected = true;
                // connect subscribes the first connection itself. Default options use a clean
                // session, so the broker drops the subscription and it must be renewed after each
                // reconnect.
                if (!reconnect)
                    return;
                try {
                    newClient.subscribe(agentTopic, 1);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                ChatMainFragment fragment = FragmentHolder.getFragment();
                // Only a fragment in human mode is told about the reconnect.
                if (fragment != null && fragment.isHumanMode())
                    fragment.onReconnected();
            }

            @Override
            public void connectionLost(Throwable cause) {
                connected = false;
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                JSONObject json = new JSONObject(new String(mqttMessage.getPayload(), "UTF-8"));
                Map<String, String> data = new HashMap<String, String>();
                // Missing fields get defaults: msg becomes an empty string and imgFlag becomes
                // "0". nickname is added only when the payload has one.
                data.put("msg", json.optString("msg"));
                if (json.has("nickname"))
                    data.put("nickname", json.getString("nickname"));
                data.put("imgFlag", json.optString("imgFlag", "0"));
                ChatMainFragment fragment = FragmentHolder.getFragment();
                if (fragment == null)
                    return;
                fragment.addAgentMessageAsync(data);
                ConversationState.newMessageCount++;
                // An agent message that arrives while the bot window is showing counts as unread
                // (2 becomes 3), marks the conversation open and switches the fragment to mode 1.
                if (!fragment.isHumanMode()) {
                    AppData appData = AppData.getInstance();
                    appData.setUnreadCount(appData.getUnreadCount() + 1);
                    appData.setConversationOpen(true);
                    fragment.setMode(1);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // Called when the broker acknowledges a QoS 1 publish. The fragment is then told,
                // with two nulls.
                ChatMainFragment fragment = FragmentHolder.getFragment();
                if (fragment != null)
                    fragment.onServerReply(null, null);
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        // Both steps block until done. client is replaced only after both succeed, and a failure
        // reaches the caller as an MqttException.
        newClient.connect(options).waitForCompletion();
        newClient.subscribe(agentTopic, 1).waitForCompletion();
        client = newClient;
    }

    public static boolean isSessionActive() {
        return connected && client != null && client.isConnected();
    }

    public static void publish(JSONObject json) throws Exception {
        if (client == null)
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        // Publishes with QoS 1 and no retain flag. With no client set, it throws an MqttException
        // whose reason is client-not-connected.
        client.publish(userTopic, json.toString().getBytes("UTF-8"), 1, false);
    }
}
