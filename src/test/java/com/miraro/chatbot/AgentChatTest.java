/*
 * Runs the chat activity under Robolectric while a ChatTestSupport.Agent plays the human agent: it
 * records what the app publishes and sends agent messages back. Most tests open the screen for a
 * distinct user id and wait for the conversation button. They then drive the UI and wait on
 * recorded lines, shown text or fragment flags. The agent client is disconnected after each test.
 * The tests that change shared statics, such as ChatMainFragment.unreadCount and the chat port,
 * reset them themselves.
 */
package com.miraro.chatbot;

import static com.miraro.chatbot.ChatTestSupport.fragment;
import static com.miraro.chatbot.ChatTestSupport.last;
import static com.miraro.chatbot.ChatTestSupport.say;
import static com.miraro.chatbot.ChatTestSupport.shows;
import static com.miraro.chatbot.ChatTestSupport.visible;
import static com.miraro.chatbot.ChatTestSupport.waitAgentMode;
import static com.miraro.chatbot.ChatTestSupport.waitLine;
import static com.miraro.chatbot.ChatTestSupport.shown;
import static com.miraro.chatbot.ChatTestSupport.waitShown;
import static com.miraro.chatbot.ChatTestSupport.waitUntil;
import static com.miraro.chatbot.ChatTestSupport.waitVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.miraro.chatbot.connection.socket.SocketClient;
import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.mqtt.MqttConnection;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The live-agent jobs over MQTT; the test plays the agent.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentChatTest {

    private OPActivity activity;
    private ChatTestSupport.Agent agent;

    /**
     * Each test uses its own user id, so agents and screens from different tests do not share ids.
     * The agent is created before the screen that publishes to it is launched.
     */
    private void open(final String userId) throws Exception {
        agent = new ChatTestSupport.Agent(userId);
        activity = ChatTestSupport.launch(0, "Ann", userId);
        waitVisible(activity, R.id.ab__btn_conversation_op);
    }

    private void openConversation() {
        activity.findViewById(R.id.ab__btn_conversation_op).performClick();
    }

    /**
     * Reads the same file that PreferenceUtil writes.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("chatbot_sdk", Context.MODE_PRIVATE);
    }

    @After
    public void closeAgent() throws Exception {
        // agent stays null in tests that launch without open.
        if (agent != null)
            agent.client.disconnect();
    }

    @Test
    public void askingForAnAgentHandsTheTranscriptOver() throws Exception {
        open("agent-t1");
        say(activity, "Can I talk to an agent?");
        // Asking for an agent must publish a history holding only Ann's message, with type 0.
        waitLine(agent.heard, "\"history\":[{\"name\":\"Ann\",\"msg\":\"Can I talk to an agent?\",\"type\":0}]");
        // After the handover the screen must leave the awaiting state and show the conversation
        // button again, still in bot mode.
        waitUntil("bot mode after the delivery", new ChatTestSupport.Condition() {
            public boolean met() {
                return !fragment().awaitingServer && visible(activity, R.id.ab__btn_conversation_op);
            }
        });
        assertFalse(fragment().isHumanMode());
        openConversation();
        // Type 10 is the type that MessageListAdapter renders as the transfer placeholder.
        assertEquals(10, last().getType());
    }

    @Test
    public void conversationButtonTalksToTheAgent() throws Exception {
        open("agent-t2");
        openConversation();
        assertTrue(fragment().isHumanMode());
        assertTrue(visible(activity, R.id.ab__open_albumParent));
        say(activity, "My order is late");
        final ChatMessage sent = last();
        // The expected text follows the insertion order in ConversationMessageRequest: msg,
        // imgFlag, userName. A text message carries imgFlag "0".
        waitLine(agent.heard, "{\"msg\":\"My order is late\",\"imgFlag\":\"0\",\"userName\":\"Ann\"");
        waitUntil("the delivery", new ChatTestSupport.Condition() {
            public boolean met() {
                return sent.getStatus() == 2;
            }
        });
        // Reflection pads the private conversationItems list with 140 copies, so the list is far
        // longer than the screen. Without this, the scroll check below would pass without any
        // scrolling.
        java.lang.reflect.Field items = ChatMainFragment.class.getDeclaredField("conversationItems");
        items.setAccessible(true);
        ((java.util.List<ChatMessage>) items.get(fragment())).addAll(java.util.Collections.nCopies(140, sent));
        agent.say("Kim", "Let me check");
        waitShown("Kim: Let me check");
        ChatTestSupport.idle();
        // The newest agent message must be scrolled into view: the last visible position equals
        // the last index of the shown list.
        assertEquals(shown().size() - 1, fragment().messageList.getLastVisiblePosition());
    }

    @Test
    public void agentMessageInBotViewShowsTheRedDot() throws Exception {
        open("agent-t3");
        agent.say("Kim", "Are you there?");
        // In the bot view an agent message sets the unread count to 1 and shows the red dot,
        // without switching to agent mode.
        waitVisible(activity, R.id.iv_reddot_alert_op);
        assertEquals(1, AppData.getInstance().getUnreadCount());
        assertFalse(fragment().isHumanMode());
    }

    @Test
    public void agentWindowOpensInAgentMode() {
        // unreadCount is static and outlives this test, so it is put back to 0 at the end.
        ChatMainFragment.unreadCount = 4;
        activity = ChatTestSupport.launch(3, "Ann", "agent-t4");
        assertTrue(visible(activity, R.id.ab__open_albumParent));
        waitAgentMode();
        // The count set before launch must be saved under "unreadCount" once the agent window
        // opens.
        assertEquals(4, preferences().getInt("unreadCount", -1));
        ChatMainFragment.unreadCount = 0;
    }

    @Test
    public void ratingReachesTheServerAndCancelSendsNothing() throws Exception {
        open("agent-t5");
        openConversation();
        // Two agent messages are sent because one alone leaves the reward icon hidden, as
        // rewardIconFollowsNewAgentMessagesOnly shows.
        agent.say("Kim", "Hello");
        agent.say("Kim", "Anything else?");
        waitVisible(activity, R.id.iv_conversation_reward);
        activity.findViewById(R.id.iv_conversation_reward).performClick();
        // The first dialog is cancelled, and the check at the end that no "0 stars" text appears
        // confirms nothing was sent for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.iv_conversation_reward).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setRating(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.onBackPressed();
        waitShown("Bot: Thank you for rating us 4 stars.");
        assertFalse(shows("0 stars"));
    }

    @Test
    public void backInAgentModeReturnsToBotViewOrEndsTheSession() throws Exception {
        open("agent-t6");
        openConversation();
        // On a screen launched with type 0, back in agent mode returns to the bot view and keeps
        // the activity open.
        activity.onBackPressed();
        assertFalse(fragment().isHumanMode());
        assertFalse(activity.isFinishing());

        final ChatTestSupport.RecordingServer server = new ChatTestSupport.RecordingServer();
        // A local recording server takes the chat server's place so the sessionEnd command can be
        // seen. The finally block restores port 7070.
        ChatTestSupport.setChatPort(server.server.getLocalPort());
        try {
            activity = ChatTestSupport.launch(3, "Ann", "agent-t6");
            waitAgentMode();
            activity.onBackPressed();
            // On a screen launched with type 3, which opens in agent mode, back finishes the
            // activity and sends the type 2 sessionEnd that SessionEndRequest builds.
            assertTrue(activity.isFinishing());
            waitLine(server.lines, "{\"cmd\":\"sessionEnd\",\"type\":2");
        } finally {
            ChatTestSupport.setChatPort(7070);
            server.close();
        }
    }

    @Test
    public void droppedConnectionReconnectsIntoTheAgentView() throws Exception {
        open("agent-t7");
        openConversation();
        agent.say("Kim", "Still there?");
        waitShown("Kim: Still there?");
        // Under MQTT a broker drops an existing client when another connects with the same client
        // id, so this forces the app's session off.
        MqttClient intruder = new MqttClient("tcp://localhost:1883", "chat-agent-t7", new MemoryPersistence());
        intruder.connect();
        intruder.disconnect();
        intruder.close();
        // Reconnection shows up as lastReadTime being written with the newest message's timestamp,
        // through SdkSettings.setLastReadTime.
        waitUntil("the last-read time", new ChatTestSupport.Condition() {
            public boolean met() {
                return preferences().getLong("lastReadTime", 0) == last().getTimeStamp();
            }
        });
        assertTrue(fragment().isHumanMode());
        // The screen must come back in agent mode with the MQTT flag set again.
        assertTrue(MqttConnection.connected);
    }

    /**
     * The map has no imgFlag key, which ChatUtil.buildMessage reads as a text message.
     */
    private static Map<String, String> text(String msg) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("msg", msg);
        return map;
    }

    @Test
    public void rewardIconFollowsNewAgentMessagesOnly() {
        activity = ChatTestSupport.launch(3, "Ann", "agent-t8");
        waitUntil("agent mode", new ChatTestSupport.Condition() {
            public boolean met() {
                return fragment().isHumanMode() && SocketClient.isSessionActive();
            }
        });
        // One agent message leaves the reward icon hidden, and a second shows it.
        fragment().addConversationMessage("Kim", "", text("one"), 1);
        assertFalse(visible(activity, R.id.iv_conversation_reward));
        fragment().addConversationMessage("Kim", "", text("two"), 1);
        assertTrue(visible(activity, R.id.iv_conversation_reward));
        // Sending a history starts a new handover. After it, neither a system line nor the user's
        // own message shows the icon again, but a new agent message does.
        fragment().sendHistory(0, new JSONArray(), "bot-1");
        fragment().addConversationMessage("system", "", text("Agent left"), 1);
        fragment().addConversationMessage("Ann", "", text("bye"), 0);
        assertFalse(visible(activity, R.id.iv_conversation_reward));
        fragment().addConversationMessage("Kim", "", text("three"), 1);
        assertTrue(visible(activity, R.id.iv_conversation_reward));
    }

    @Test
    public void setModeSetsTheFlagsAndTurnsOneIntoThree() throws Exception {
        open("agent-t9");
        ChatMainFragment screen = fragment();
        // Mode 0 clears both flags. Mode 2 sets human mode and clears the unread count. Mode 1
        // sets live chat and, while the conversation is closed, shows no dot. Called again with
        // the conversation open, it leaves the count at 1 and shows the dot.
        screen.setMode(0);
        assertFalse(screen.liveChatActive || screen.humanMode);
        AppData.getInstance().setUnreadCount(2);
        screen.setMode(2);
        assertTrue(screen.humanMode);
        assertEquals(0, AppData.getInstance().getUnreadCount());
        screen.setMode(1);
        assertTrue(screen.liveChatActive);
        assertFalse(screen.humanMode || visible(activity, R.id.iv_reddot_alert_op));
        AppData.getInstance().setConversationOpen(true);
        screen.setMode(1);
        assertEquals(1, AppData.getInstance().getUnreadCount());
        waitVisible(activity, R.id.iv_reddot_alert_op);
    }

    /**
     * Idling before and after the refresh lets queued UI work finish before the button is checked.
     */
    private void assertButtonAfterRefresh(boolean online, boolean shown) {
        ChatTestSupport.idle();
        fragment().refreshOnlineState(online);
        ChatTestSupport.idle();
        assertEquals(shown, visible(activity, R.id.ab__btn_conversation_op));
    }

    @Test
    public void refreshOnlineStateShowsTheButtonOnlyWhenAnAgentCanAnswer() throws Exception {
        open("agent-t10");
        // Each step turns off one condition in turn: no network, then no agent online, then human
        // mode, then both connection flags false. Each of these hides the button.
        assertButtonAfterRefresh(false, false);
        assertButtonAfterRefresh(true, true);
        // A null server reply must leave the button shown.
        fragment().onServerReply(null, null);
        assertButtonAfterRefresh(true, true);
        AppData.getInstance().setAgentOnline(false);
        assertButtonAfterRefresh(true, false);
        AppData.getInstance().setAgentOnline(true);
        fragment().setMode(2);
        assertButtonAfterRefresh(true, false);
        fragment().setMode(1);
        MqttConnection.connected = false;
        SocketClient.connected = false;
        assertButtonAfterRefresh(true, false);
    }
}
