package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen as it opens against the stub chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    @Test
    public void opensWithGreetingTitleAndConversationButton() {
        final OPActivity activity = ChatTestSupport.launch(0, "Ann", "ann-1");
        ChatTestSupport.waitUntil("greeting and conversation button", new ChatTestSupport.Condition() {
            public boolean met() {
                return ChatTestSupport.shows("Hello Ann")
                        && activity.findViewById(R.id.ab__btn_conversation_op).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Chat Support", ((TextView) activity.findViewById(R.id.ab__main_title_op)).getText().toString());
        assertEquals("Conversation", ((TextView) activity.findViewById(R.id.ab__btn_conversation_op)).getText().toString());
        UserInfo user = AppData.getInstance().getUserInfo();
        assertEquals("Ann", user.getUserName());
        assertEquals("ann-1", user.getUserId());
        assertEquals("1", user.getServerId());
        assertEquals("0", user.getShowConversationFlag());
    }
}
