/*
 * Opens the screen as Ann with showType 0 and checks what it shows once the greeting has arrived:
 * the title, the conversation button's label, and the user info filled in from the launch
 * arguments, with server id "1" and flag "0".
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;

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
        OPActivity activity = ChatTestSupport.launch(0, "Ann", "ann-1");
        ChatTestSupport.waitShown("Hello Ann");
        // The button is waited for, since it need not be visible yet when the greeting shows.
        ChatTestSupport.waitVisible(activity, R.id.ab__btn_conversation_op);
        assertEquals("Chat Support", ((TextView) activity.findViewById(R.id.ab__main_title_op)).getText().toString());
        assertEquals("Conversation", ((TextView) activity.findViewById(R.id.ab__btn_conversation_op)).getText().toString());
        UserInfo user = AppData.getInstance().getUserInfo();
        assertEquals("Ann", user.getUserName());
        assertEquals("ann-1", user.getUserId());
        assertEquals("1", user.getServerId());
        assertEquals("0", user.getShowConversationFlag());
    }
}
