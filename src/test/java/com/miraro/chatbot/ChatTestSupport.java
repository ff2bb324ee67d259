package com.miraro.chatbot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.view.FragmentHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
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
    static OPActivity launch(int showType, String userName, String userId) {
        AppData appData = AppData.getInstance();
        appData.setUnreadCount(0);
        appData.setConversationOpen(false);
        appData.setAgentOnline(false);
        appData.setTransferPending(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OPActivity.class);
        intent.putExtra("showType", showType);
        intent.putExtra("userName", userName);
        intent.putExtra("userId", userId);
        return Robolectric.buildActivity(OPActivity.class, intent).setup().get();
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
