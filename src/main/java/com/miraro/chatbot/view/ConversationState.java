package com.miraro.chatbot.view;

public class ConversationState {

    /**
     * Set true once the live-agent (MQTT) channel has connected.
     */
    public static boolean enabled;

    /**
     * Agent messages received since the screen last showed the online state.
     */
    public static int newMessageCount;
}
