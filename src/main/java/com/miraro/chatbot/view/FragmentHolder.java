package com.miraro.chatbot.view;

import com.miraro.chatbot.ChatMainFragment;

/**
 * The way connection code reaches the chat screen; null while no screen is open.
 */
public class FragmentHolder {

    private static ChatMainFragment fragment;

    public static void setFragment(ChatMainFragment chatFragment) {
        fragment = chatFragment;
    }

    public static ChatMainFragment getFragment() {
        return fragment;
    }
}
