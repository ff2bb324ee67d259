package com.miraro.chatbot.utils;

import android.view.View;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.faq.bean.FaqItem;
import com.miraro.chatbot.model.ChatMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isAgentOnline() {
        return AppData.getInstance().isAgentOnline();
    }

    /**
     * Drops FAQs whose question is empty or repeats an earlier one.
     */
    public static List<FaqItem> filterList(List<FaqItem> items) {
        List<FaqItem> result = new ArrayList<FaqItem>();
        Set<String> seen = new HashSet<String>();
        for (FaqItem item : items) {
            if (!isEmpty(item.getQuestion()) && seen.add(item.getQuestion())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Drops messages with no text, such as the transfer placeholder.
     */
    public static ArrayList<ChatMessage> filterList(ArrayList<ChatMessage> messages) {
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        for (ChatMessage message : messages) {
            if (!isEmpty(message.getMessage())) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * Keeps the last 10 entries.
     */
    public static <T> List<T> trimList(List<T> list) {
        int size = list.size();
        return new ArrayList<T>(list.subList(Math.max(0, size - 10), size));
    }

    /**
     * The user's own messages (type 0) start in status 1, sending; all others are delivered (2).
     * The id is the text, which is what updateMessageStatus matches.
     */
    public static ChatMessage buildMessage(String name, String icon, Map<String, String> message, int type) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setSenderName(name);
        chatMessage.setSenderIcon(icon);
        chatMessage.setMessage(message.get("msg"));
        chatMessage.setId(message.get("msg"));
        chatMessage.setImgFlag("1".equals(message.get("imgFlag")));
        chatMessage.setSourceType(type);
        chatMessage.setStatus(type == 0 ? 1 : 2);
        chatMessage.setTimeStamp(System.currentTimeMillis());
        return chatMessage;
    }

    public static ChatMessage buildConversationMessage(String name, String icon, Map<String, String> message, int type) {
        return buildMessage(name, icon, message, type);
    }

    /**
     * Stops the clicked view's animation; null is ignored.
     */
    public static void handleViewClick(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }
}
