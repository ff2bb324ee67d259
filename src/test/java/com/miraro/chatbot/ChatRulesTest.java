/*
 * Checks single rules of ChatMainFragment, ChatUtil and FaqDatabase outside a conversation. The
 * rules covered are status updates by id, suggestion parsing, the fallbacks for launch arguments,
 * list filtering and trimming, and FAQ search. The tests that call the fragment launch the screen
 * first, so that ChatTestSupport.fragment() has one to return. The database test needs only
 * AppData initialised with the application.
 */
package com.miraro.chatbot;

import static com.miraro.chatbot.ChatTestSupport.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.provider.Settings;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.faq.bean.FaqItem;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.storage.FaqDatabase;
import com.miraro.chatbot.utils.ChatUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules that the bot chat jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    /**
     * Builds a message through ChatUtil.buildMessage with the text under the key msg; the other
     * arguments are fixed.
     */
    private static ChatMessage userMessage(String text) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("msg", text);
        return ChatUtil.buildMessage("Ann", "", map, 0);
    }

    /**
     * Scans the adapter rows in order and returns the first whose id equals the given one, or null
     * when none does.
     */
    private static ChatMessage find(String id) {
        for (int i = 0; i < fragment().messageList.getAdapter().getCount(); i++) {
            ChatMessage message = (ChatMessage) fragment().messageList.getAdapter().getItem(i);
            if (id.equals(message.getId()))
                return message;
        }
        return null;
    }

    @Test
    public void updateMessageStatusMapsOnlySendingMessagesWithThatId() {
        ChatTestSupport.launch(0, "Ann", "rules-ann");
        Map<String, String> map = new HashMap<String, String>();
        // Four user messages are added with the texts a to d; the asserts below find them by those
        // same ids.
        for (String id : Arrays.asList("a", "b", "c", "d")) {
            map.put("msg", id);
            fragment().addUserMessage("Ann", "", map, 0);
        }
        // Only rows still at status 1 change. Update 1 moves a to 2 with extra flag 0. Update 2
        // moves b to 3 and keeps "timeout" as its extra text. Update 5 moves c to 2. The second
        // update of a is ignored, since a has already left status 1. d is never updated and stays
        // at 1.
        fragment().updateMessageStatus("a", 1, "");
        fragment().updateMessageStatus("b", 2, "timeout");
        fragment().updateMessageStatus("c", 5, "");
        fragment().updateMessageStatus("a", 2, "again");
        assertEquals(2, find("a").getStatus());
        assertEquals(0, find("a").getExtraFlag());
        assertEquals(3, find("b").getStatus());
        assertEquals("timeout", find("b").getExtraText());
        assertEquals(2, find("c").getStatus());
        assertEquals(1, find("d").getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void parseSuggestionsSplitsOnPipesAndKeepsOnNull() throws Exception {
        ChatTestSupport.launch(0, "Ann", "rules-ann");
        // suggestions is private, so reflection reads it.
        Field field = ChatMainFragment.class.getDeclaredField("suggestions");
        field.setAccessible(true);
        // "a|b|" gives two items, so the empty piece after the trailing pipe is dropped. A later
        // null first argument keeps the earlier list.
        fragment().parseSuggestions("a|b|", null);
        assertEquals(Arrays.asList("a", "b"), field.get(fragment()));
        fragment().parseSuggestions(null, "x");
        assertEquals(Arrays.asList("a", "b"), field.get(fragment()));
    }

    @Test
    public void readArgumentsFallsBackToDeviceIdOneAndAnonymous() {
        // Setting ANDROID_ID gives the empty-bundle launch a device id to fall back on for the
        // user id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
        // With no extras at all, the user gets the device id, server id "1", the name "anonymous"
        // and flag "0".
        ChatTestSupport.launch(new Bundle());
        UserInfo user = AppData.getInstance().getUserInfo();
        assertEquals("device-7", user.getUserId());
        assertEquals("1", user.getServerId());
        assertEquals("anonymous", user.getUserName());
        assertEquals("0", user.getShowConversationFlag());

        // With showType 3, the given showConversationFlag "1" is not taken, and the flag stays
        // null.
        Bundle agentWindow = new Bundle();
        agentWindow.putInt("showType", 3);
        agentWindow.putString("showConversationFlag", "1");
        ChatTestSupport.launch(agentWindow);
        assertNull(AppData.getInstance().getUserInfo().getShowConversationFlag());
    }

    @Test
    public void filterAndTrimLists() {
        // Four FAQs give two: the one with an empty question and one of the two "q1" items are
        // dropped, and "q2" comes second.
        List<FaqItem> faqs = ChatUtil.filterList(Arrays.asList(new FaqItem("q1", "a"), new FaqItem("", "a"),
                new FaqItem("q1", "b"), new FaqItem("q2", "c")));
        assertEquals(2, faqs.size());
        assertEquals("q2", faqs.get(1).getQuestion());

        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        messages.add(userMessage("hi"));
        // An empty ChatMessage is dropped, while the built one stays.
        messages.add(new ChatMessage());
        assertEquals(Collections.singletonList(messages.get(0)), ChatUtil.filterList(messages));

        List<Integer> numbers = new ArrayList<Integer>();
        for (int i = 0; i < 12; i++)
            numbers.add(i);
        // Twelve numbers 0..11 are trimmed to the last ten, 2..11. A one-item list comes back
        // unchanged.
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10, 11), ChatUtil.trimList(numbers));
        assertEquals(Arrays.asList(1), ChatUtil.trimList(Arrays.asList(1)));
    }

    @Test
    public void searchFaqBindsTheTextAndSaveReplacesAll() throws Exception {
        AppData.getInstance().init(RuntimeEnvironment.getApplication());
        FaqDatabase database = new FaqDatabase();
        // The second save replaces the first, so "old" no longer matches. The lower-case "what's",
        // apostrophe included, finds "What's new?". A text holding quotes and an OR clause finds
        // nothing, so it is matched as plain text. An empty text matches both rows.
        database.saveFaqs(new JSONArray("[{\"question\":\"old\",\"answer\":\"x\"}]"));
        database.saveFaqs(new JSONArray("[{\"question\":\"What's new?\",\"answer\":\"Dark mode\"},"
                + "{\"question\":\"How do I pay?\",\"answer\":\"By card\"}]"));
        assertEquals(0, database.searchFaq("old").size());
        assertEquals("Dark mode", database.searchFaq("what's").get(0).getAnswer());
        assertEquals(0, database.searchFaq("x' OR '1'='1").size());
        assertEquals(2, database.searchFaq("").size());
    }
}
