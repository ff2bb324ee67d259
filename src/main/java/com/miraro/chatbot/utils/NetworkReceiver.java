package com.miraro.chatbot.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.connection.task.ConnectTask;
import com.miraro.chatbot.view.FragmentHolder;

/**
 * Follows the device's network: the screen shows or hides the conversation button, and a lost
 * chat server connection is made again when the network comes back.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast())
            return;
        ChatMainFragment fragment = FragmentHolder.getFragment();
        if (fragment == null)
            return;
        boolean available = NetworkUtil.isNetworkAvailable(context);
        fragment.refreshOnlineState(available);
        if (available && !NetworkUtil.isConnected()) {
            new Thread(new ConnectTask(fragment.getShowType())).start();
        }
    }
}
