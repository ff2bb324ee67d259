/*
 * Starts the chat screen as the app does and lets tests wait for replies that arrive on other
 * threads. waitUntil runs the Robolectric main looper in 10 ms steps and polls a Condition for up
 * to ten seconds; the other wait helpers build on it. launch clears the static and singleton state
 * before it builds OPActivity. RecordingServer plays the chat server and Agent plays a human agent
 * on the MQTT broker. Both collect what they receive into synchronized lists, which contains reads
 * under the list's lock. shown, shows and last read the current fragment's adapter.
 */
package com.miraro.chatbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.miraro.chatbot.chat.ChatClient;
import com.miraro.chatbot.connection.socket.SocketClient;
import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttConnection;
import com.miraro.chatbot.storage.SdkSettings;
import com.miraro.chatbot.view.FragmentHolder;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the chat screen as the program does and waits for the answers that arrive on other
 * threads, running the main looper meanwhile.
 */
final class ChatTestSupport {

    interface Condition {
        boolean met();
    }

    private ChatTestSupport() {
    }

    /**
     * Launches OPActivity with the given extras; the process-wide state of an earlier screen is
     * reset first, as in a new process.
     */
    static OPActivity launch(Bundle extras) {
        // The unread count, the conversation and agent flags, and all four user fields go back to
        // empty, so this launch's extras alone decide the user info.
        AppData appData = AppData.getInstance();
        appData.setUnreadCount(0);
        appData.setConversationOpen(false);
        appData.setAgentOnline(false);
        appData.setTransferPending(false);
        UserInfo user = appData.getUserInfo();
        user.setUserId(null);
        user.setServerId(null);
        user.setUserName(null);
        user.setShowConversationFlag(null);
        // The static connection flags are cleared too, so the wait below can only end on this
        // screen's connection attempt.
        MqttConnection.connected = false;
        SocketClient.connected = false;
        ChatClient.enabled = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OPActivity.class);
        intent.putExtras(extras);
        // setup() drives the activity through create, start, resume and visible before returning.
        OPActivity activity = Robolectric.buildActivity(OPActivity.class, intent).setup().get();
        // A connection still being made would take the agent channel from the next screen.
        waitUntil("the connection", new Condition() {
            public boolean met() {
                return ABKCPMqttHelper.connectStatus != -1 || ChatClient.enabled;
            }
        });
        return activity;
    }

    /**
     * Wraps the Bundle form with the three extras used across these tests; showType 0 opens bot
     * mode here and 3 the agent window.
     */
    static OPActivity launch(int showType, String userName, String userId) {
        Bundle extras = new Bundle();
        extras.putInt("showType", showType);
        extras.putString("userName", userName);
        extras.putString("userId", userId);
        return launch(extras);
    }

    /**
     * Changes a setting, such as chatPort (SdkSettings reads settings.xml once).
     */
    static void setSetting(String name, Object value) throws Exception {
        // Reflection writes the private field of the SdkSettings instance directly, so later reads
        // of it see the new value.
        Field field = SdkSettings.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(SdkSettings.getInstance(), value);
    }

    static void setChatPort(int port) throws Exception {
        // The int is boxed for Field.set, which unwraps it if the field is a primitive int.
        setSetting("chatPort", port);
    }

    /**
     * A chat server of the test's own on a free local port: it records each line it receives,
     * answers nothing, and can go away.
     */
    static final class RecordingServer {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        final ServerSocket server;
        volatile Socket client;

        RecordingServer() throws IOException {
            // Port 0 lets the system choose a free port, with a backlog of 5, bound to localhost;
            // tests read the chosen port from server.getLocalPort().
            server = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
            // A single background thread accepts only one client and stores its UTF-8 lines until
            // the stream ends.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        client = server.accept();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            lines.add(line);
                        }
                    } catch (IOException e) {
                        // closed by the test
                    }
                }
            }).start();
        }

        void close() throws IOException {
            // Closing the listening socket ends a pending accept. Closing the client socket ends
            // the read and drops the app's connection. client is volatile so that the test thread
            // sees the socket set by the reader thread.
            server.close();
            if (client != null)
                client.close();
        }
    }

    /**
     * Plays the agent: a Paho client of the test's own on the user's topics.
     */
    static final class Agent {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        final MqttClient client;
        final String userId;

        Agent(String userId) throws MqttException {
            this.userId = userId;
            // Uses a client id per user and keeps its state only in memory.
            client = new MqttClient("tcp://localhost:1883", "agent-" + userId, new MemoryPersistence());
            client.connect();
            // Subscribes at QoS 1 to the topic the app writes the user's messages to; payloads are
            // stored as strings in the platform charset.
            client.subscribe("chat/" + userId + "/user", 1, new IMqttMessageListener() {
                public void messageArrived(String topic, MqttMessage message) {
                    heard.add(new String(message.getPayload()));
                }
            });
        }

        void say(String nickname, String text) throws MqttException {
            // The message goes out as JSON with msg and nickname, at QoS 1 and not retained, on
            // the topic the app reads agent messages from.
            String json = "{\"msg\":\"" + text + "\",\"nickname\":\"" + nickname + "\"}";
            client.publish("chat/" + userId + "/agent", json.getBytes(), 1, false);
        }
    }

    static boolean contains(List<String> lines, String text) {
        // Iterating a synchronized list needs the list's own lock, because reader threads may add
        // lines meanwhile.
        synchronized (lines) {
            for (String line : lines) {
                if (line.contains(text))
                    return true;
            }
        }
        return false;
    }

    static void waitShown(final String text) {
        waitUntil(text, new Condition() {
            public boolean met() {
                return shows(text);
            }
        });
    }

    /**
     * Waits until one of the lines (that a server or the agent received) contains the text.
     */
    static void waitLine(final List<String> lines, final String text) {
        waitUntil(text, new Condition() {
            public boolean met() {
                return contains(lines, text);
            }
        });
    }

    static void waitVisible(final Activity activity, final int id) {
        // The view id's resource entry name serves as the label in the timeout message.
        waitUntil(activity.getResources().getResourceEntryName(id), new Condition() {
            public boolean met() {
                return visible(activity, id);
            }
        });
    }

    static void waitAgentMode() {
        waitUntil("agent mode", new Condition() {
            public boolean met() {
                return fragment().isHumanMode();
            }
        });
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static EditText input(Activity activity) {
        return (EditText) activity.findViewById(R.id.ab__input_edit);
    }

    /**
     * Types the text into the input box and presses send.
     */
    static void say(Activity activity, String text) {
        input(activity).setText(text);
        activity.findViewById(R.id.ab__input_send_btn).performClick();
    }

    static ChatMessage last() {
        ListAdapter adapter = fragment().messageList.getAdapter();
        // The newest row is the adapter's last item.
        return (ChatMessage) adapter.getItem(adapter.getCount() - 1);
    }

    static ChatMainFragment fragment() {
        // The fragment is read from FragmentHolder on every call, not kept, so each call sees what
        // FragmentHolder holds at that moment.
        return FragmentHolder.getFragment();
    }

    /**
     * Runs what the main looper has due within the next 50 ms.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitUntil(String what, Condition condition) {
        // The ten-second deadline is real time. Each round first idles the looper for 10 ms of its
        // own clock, then checks the condition.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.met())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // Sleeping in real time gives socket and MQTT threads time to deliver before the
                // next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The messages the list shows now, as "name: text" lines.
     */
    static List<String> shown() {
        List<String> lines = new ArrayList<String>();
        ListAdapter adapter = fragment().messageList.getAdapter();
        // With no adapter yet, the result is an empty list instead of an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ChatMessage message = (ChatMessage) adapter.getItem(i);
            // A message from Ann with the text "hi" gives "Ann: hi", the form the tests compare
            // against.
            lines.add(message.getSenderName() + ": " + message.getMessage());
        }
        return lines;
    }

    static boolean shows(String text) {
        return contains(shown(), text);
    }
}
