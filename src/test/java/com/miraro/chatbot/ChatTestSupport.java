package com.miraro.chatbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.storage.SdkSettings;
import com.miraro.chatbot.view.FragmentHolder;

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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OPActivity.class);
        intent.putExtras(extras);
        return Robolectric.buildActivity(OPActivity.class, intent).setup().get();
    }

    static OPActivity launch(int showType, String userName, String userId) {
        Bundle extras = new Bundle();
        extras.putInt("showType", showType);
        extras.putString("userName", userName);
        extras.putString("userId", userId);
        return launch(extras);
    }

    /**
     * Points the app at another chat server port (SdkSettings reads settings.xml once).
     */
    static void setChatPort(int port) throws Exception {
        Field field = SdkSettings.class.getDeclaredField("chatPort");
        field.setAccessible(true);
        field.setInt(SdkSettings.getInstance(), port);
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
            server = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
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

        boolean received(String text) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.contains(text))
                        return true;
                }
            }
            return false;
        }

        void close() throws IOException {
            server.close();
            if (client != null)
                client.close();
        }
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
        return (ChatMessage) adapter.getItem(adapter.getCount() - 1);
    }

    static ChatMainFragment fragment() {
        return FragmentHolder.getFragment();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.met())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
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
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ChatMessage message = (ChatMessage) adapter.getItem(i);
            lines.add(message.getSenderName() + ": " + message.getMessage());
        }
        return lines;
    }

    static boolean shows(String text) {
        for (String line : shown()) {
            if (line.contains(text))
                return true;
        }
        return false;
    }
}
