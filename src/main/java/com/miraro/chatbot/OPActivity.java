/*
 * Hosts the chat screen. onCreate prepares the shared app state, inflates the layout found by name
 * and adds a ChatMainFragment that takes the launching intent's extras as its arguments. The
 * activity then forwards the Back key, activity results and header-button clicks to that fragment,
 * and lets one registered TouchListener see every touch before the view tree does.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.utils.ResourceUtil;

/**
 * The chat screen's activity: a header row and the ChatMainFragment, started with the intent's
 * extras (showType, userName, userId, serverId, customData, parseId, showConversationFlag) as
 * its arguments.
 */
public class OPActivity extends Activity {

    public interface TouchListener {
        void onTouch(MotionEvent event);
    }

    /**
     * Holds at most one listener: setting another replaces it, and null stops forwarding.
     */
    private TouchListener touchListener;

    private ChatMainFragment fragment;

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so that AppData's context, device info and app info are set before the
        // fragment is added.
        AppData.getInstance().init(this);
        setContentView(ResourceUtil.getResourceId(this, "layout", "ab__main_activity"));
        fragment = new ChatMainFragment();
        Bundle extras = getIntent().getExtras();
        // When the intent has no extras, an empty Bundle is passed instead, so the fragment's
        // arguments are never null.
        fragment.setArguments(extras != null ? extras : new Bundle());
        getFragmentManager().beginTransaction()
                .add(ResourceUtil.getResourceId(this, "id", "ab__fragment_container"), fragment)
                .commit();
        findViewById(ResourceUtil.getResourceId(this, "id", "ab__btn_conversation_op"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.onConversationShowClick(view);
                    }
                });
    }

    /**
     * The listener sees each touch before the views do.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null)
            touchListener.onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets Back first, and the default handling runs only when the fragment
        // returns false.
        if (!fragment.onBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
