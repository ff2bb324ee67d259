/*
 * Holds process-wide conversation ids, each starting as "0", that the request classes read when
 * they run. It also joins messages into a plain-text transcript.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.model.ChatMessage;

import java.util.List;

public class ConversationHelper {

    public static String currentTicketId = "0";
    public static String currentFaqId = "0";
    public static String currentSectionId = "0";

    /**
     * One "name: text" line for each message.
     */
    public static String toContent(List<ChatMessage> messages) {
        StringBuilder builder = new StringBuilder();
        for (ChatMessage message : messages) {
            // A null sender or text is appended as "null". Every line, the last included, ends
            // with a newline.
            builder.append(message.getSenderName()).append(": ").append(message.getMessage()).append('\n');
        }
        return builder.toString();
    }
}
