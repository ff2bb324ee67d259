package com.miraro.chatbot.chat;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.core.TaskExecutor;
import com.miraro.chatbot.faq.bean.FaqItem;
import com.miraro.chatbot.storage.FaqDatabase;
import com.miraro.chatbot.utils.ResourceUtil;
import com.miraro.chatbot.view.FragmentHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bot on the device, used while the chat server can't be reached: it answers from the FAQs
 * that an earlier connection stored.
 */
public class ChatClient {

    public static volatile boolean enabled;
    public static volatile boolean running;

    public static void start() {
        running = true;
    }

    /**
     * Answers with the first stored FAQ whose question contains the text, or with the no-answer
     * line, and marks the user's message as sent.
     */
    public static void sendMessage(final String text) {
        if (!running)
            return;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<FaqItem> found = new FaqDatabase().searchFaq(text);
                String answer;
                if (found.size() > 0) {
                    answer = found.get(0).getAnswer();
                } else {
                    answer = AppData.getInstance().getContext().getString(ResourceUtil.getResourceId(
                            AppData.getInstance().getContext(), "string", "no_answer"));
                }
                ChatMainFragment fragment = FragmentHolder.getFragment();
                if (fragment == null)
                    return;
                fragment.updateMessageStatus(text, 1, "");
                Map<String, String> message = new HashMap<String, String>();
                message.put("msg", answer);
                fragment.appendHistory(message, null);
            }
        });
    }
}
