/*
 * Drives the bot-mode chat screen end to end under Robolectric. Each test opens OPActivity through
 * ChatTestSupport.launch, acts on the input box, the send button and the lists, and then waits for
 * lines while the main looper runs. The lines come from the stub chat server, or from a
 * RecordingServer that the test creates. Some tests point the shared chatPort setting at such a
 * server or at a closed port, so restorePort puts 7070 back after every test. The activity field
 * holds the current test's screen and is replaced whenever a test launches again.
 */
package com.miraro.chatbot;

import static com.miraro.chatbot.ChatTestSupport.fragment;
import static com.miraro.chatbot.ChatTestSupport.input;
import static com.miraro.chatbot.ChatTestSupport.last;
import static com.miraro.chatbot.ChatTestSupport.say;
import static com.miraro.chatbot.ChatTestSupport.shown;
import static com.miraro.chatbot.ChatTestSupport.shows;
import static com.miraro.chatbot.ChatTestSupport.waitShown;
import static com.miraro.chatbot.ChatTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.chat.ChatClient;
import com.miraro.chatbot.model.ChatMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The bot chat jobs, through OPActivity and the stub chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class BotChatTest {

    private OPActivity activity;

    /**
     * Opens the screen as Ann with showType 0 and waits for the server's greeting, so later steps
     * start from a list that already holds that line.
     */
    private void open() {
        activity = ChatTestSupport.launch(0, "Ann", "bot-ann");
        waitShown("Hello Ann");
    }

    /**
     * chatPort lives on the SdkSettings singleton, which keeps its value for the whole test
     * process. Without this reset, a test left pointing at a closed or recording port would change
     * how the next test connects.
     */
    @After
    public void restorePort() throws Exception {
        ChatTestSupport.setChatPort(7070);
    }

    @Test
    public void sendShowsQuestionThenAnswerAndFailsWithoutServer() throws Exception {
        open();
        // The question shows at once as the last row, before any answer has arrived.
        say(activity, "How do I delete my account?");
        assertEquals("Ann: How do I delete my account?", shown().get(shown().size() - 1));
        waitShown("Bot: Open Settings, tap Account, then Delete account");
        // Once the answer is in, the question is the second-last row, and it must then carry
        // status 2.
        assertEquals(2, ((ChatMessage) fragment().messageList.getAdapter().getItem(shown().size() - 2)).getStatus());
        // The fragment's messages list is private, so reflection reaches it. Adding 140 copies of
        // the last message makes the list long, so the later check that the newest row is the last
        // visible one means something.
        java.lang.reflect.Field messages = ChatMainFragment.class.getDeclaredField("messages");
        messages.setAccessible(true);
        ((java.util.List<ChatMessage>) messages.get(fragment())).addAll(java.util.Collections.nCopies(140, last()));
        say(activity, "When is support available?");
        waitShown("every day from 8:00");
        // Lets pending scroll work on the main looper run before the last visible position is
        // read.
        ChatTestSupport.idle();
        assertEquals(shown().size() - 1, fragment().messageList.getLastVisiblePosition());

        // Second part: a server that only records lines, so the screen logs in to it and then
        // loses it when the server closes.
        ChatTestSupport.RecordingServer server = new ChatTestSupport.RecordingServer();
        ChatTestSupport.setChatPort(server.server.getLocalPort());
        activity = ChatTestSupport.launch(0, "Ann", "bot-ann");
        // The login line proves the connection was made before the server takes it away.
        ChatTestSupport.waitLine(server.lines, "\"login\"");
        server.close();
        // The message below is sent only after NetworkUtil reports no connection, so the test
        // covers the path of a message sent while disconnected.
        waitUntil("the lost connection", new ChatTestSupport.Condition() {
            public boolean met() {
                return !com.miraro.chatbot.utils.NetworkUtil.isConnected();
            }
        });
        say(activity, "Anyone there?");
        // The row is added first and its status turns to 3 later on another thread, so the test
        // polls for it.
        waitUntil("the failed mark", new ChatTestSupport.Condition() {
            public boolean met() {
                return last().getStatus() == 3;
            }
        });
        // Builds the row view through the adapter to read its extra text, which here joins the
        // status label and the reason.
        View row = fragment().messageList.getAdapter().getView(shown().size() - 1, null, fragment().messageList);
        assertEquals("Not sent Not connected to the chat server",
                ((TextView) row.findViewById(R.id.ab__msg_extra)).getText().toString());
    }

    @Test
    public void faqSuggestionsWhileTypingInBotModeOnly() {
        open();
        ListView faqList = (ListView) activity.findViewById(R.id.lv_alert_faq);
        // In bot mode, typing filters the FAQ list. "password" matches exactly one question, and
        // that word is set in bold inside the row.
        input(activity).getText().append("password");
        assertEquals(View.VISIBLE, faqList.getVisibility());
        assertEquals(1, faqList.getAdapter().getCount());
        Spanned row = (Spanned) ((TextView) faqList.getAdapter().getView(0, null, faqList)).getText();
        StyleSpan[] bold = row.getSpans(0, row.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("password", row.subSequence(row.getSpanStart(bold[0]), row.getSpanEnd(bold[0])).toString());

        // A click copies the question into the input and hides the list. The edit at 26..27
        // replaces the final "?" of the 27-character question with "!", and it must not bring the
        // list back.
        faqList.performItemClick(null, 0, 0);
        assertEquals("How do I reset my password?", input(activity).getText().toString());
        assertEquals(View.GONE, faqList.getVisibility());
        input(activity).getText().replace(26, 27, "!");
        assertEquals(View.GONE, faqList.getVisibility());

        // After the conversation button, the same kind of typing shows no suggestions.
        fragment().onConversationShowClick(null);
        input(activity).getText().clear();
        input(activity).getText().append("account");
        assertEquals(View.GONE, faqList.getVisibility());
    }

    @Test
    public void sendButtonFollowsLengthAndWarnsOnce() {
        open();
        View send = activity.findViewById(R.id.ab__input_send_btn);
        // Three spaces leave send disabled, so only blanks do not count.
        input(activity).setText("   ");
        assertFalse(send.isEnabled());
        input(activity).setText("hi");
        assertTrue(send.isEnabled());
        char[] longText = new char[800];
        Arrays.fill(longText, 'x');
        // "hi" plus 800 x's is 802 characters, which disables send. The next character makes 803,
        // and the toast count is still 1, so two over-long edits give a single warning.
        input(activity).getText().append(new String(longText));
        assertFalse(send.isEnabled());
        input(activity).getText().append("y");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Your message is too long.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, input(activity).getCurrentTextColor());
        // Replacing all 803 characters with "hi" turns the text black again and enables send.
        input(activity).getText().replace(0, 803, "hi");
        assertEquals(Color.BLACK, input(activity).getCurrentTextColor());
        assertTrue(send.isEnabled());
    }

    @Test
    public void presetMessageShowsOnlyTheServersEcho() {
        open();
        input(activity).setText("draft");
        final int before = shown().size();
        // sendPresetMessage clears the draft but adds no row of its own. The question and the
        // answer both appear only when the server sends them, as the two rows after the old end.
        fragment().sendPresetMessage("When is support available?");
        assertEquals(before, shown().size());
        assertEquals("", input(activity).getText().toString());
        waitShown("every day from 8:00");
        assertEquals(Arrays.asList("Ann: When is support available?", "Bot: Our agents answer every day from 8:00 to 22:00."),
                shown().subList(before, before + 2));
    }

    @Test
    public void sendTextEchoesAndSendsButNotOffline() {
        open();
        input(activity).setText("draft");
        // sendText shows the question at once, and the input is cleared later, so the test waits
        // for it.
        fragment().sendText("Where can I see my purchases?");
        assertTrue(shows("Ann: Where can I see my purchases?"));
        waitShown("Purchase history");
        waitUntil("the cleared input", new ChatTestSupport.Condition() {
            public boolean met() {
                return input(activity).getText().length() == 0;
            }
        });

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. sendText then adds no row and
        // leaves the draft untouched.
        shadowOf(manager).setActiveNetworkInfo(null);
        int before = shown().size();
        input(activity).setText("draft");
        fragment().sendText("How do I delete my account?");
        assertEquals(before, shown().size());
        assertEquals("draft", input(activity).getText().toString());
    }

    @Test
    public void deviceBotAnswersFromStoredFaqsWhenServerIsUnreachable() throws Exception {
        open();
        // The server is closed before launch, so its port refuses connections. The screen then
        // falls back to ChatClient, whose bot answers from the stored FAQs.
        ChatTestSupport.RecordingServer closed = new ChatTestSupport.RecordingServer();
        closed.close();
        ChatTestSupport.setChatPort(closed.server.getLocalPort());
        activity = ChatTestSupport.launch(0, "Ann", "bot-ann");
        waitUntil("the device bot", new ChatTestSupport.Condition() {
            public boolean met() {
                return ChatClient.enabled && ChatClient.running;
            }
        });
        say(activity, "email address");
        waitShown("Bot: Open Settings, tap Account, then Email");
        fragment().sendAndLog("Can I pay by cheque?");
        waitShown("Bot: Sorry, I have no answer to that yet.");
        // No greeting comes in this mode, so the user's first message is row 0. It holds status 2
        // once answered.
        assertEquals("Ann: email address", shown().get(0));
        assertEquals(2, ((ChatMessage) fragment().messageList.getAdapter().getItem(0)).getStatus());
    }

    @Test
    public void backInBotModeEndsTheSessionWithTheTranscript() throws Exception {
        // Pressing back finishes the activity and sends a sessionEnd line. That line carries the
        // transcript, and the user's message appears in it as type 1 content ending in an escaped
        // newline.
        final ChatTestSupport.RecordingServer server = new ChatTestSupport.RecordingServer();
        ChatTestSupport.setChatPort(server.server.getLocalPort());
        activity = ChatTestSupport.launch(0, "Ann", "bot-ann");
        say(activity, "How do I reset my password?");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        ChatTestSupport.waitLine(server.lines, "\"sessionEnd\"");
        assertTrue(ChatTestSupport.contains(server.lines, "\"type\":1,\"content\":\"Ann: How do I reset my password?\\n\""));
        server.close();
    }
}
