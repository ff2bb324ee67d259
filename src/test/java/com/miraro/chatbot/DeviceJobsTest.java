/*
 * Exercises the screen's device-facing paths as a person meets them: picking and viewing pictures,
 * voice input, hiding the keyboard, the configured language, and the loss and return of the
 * network. Each test launches OPActivity through ChatTestSupport with its own user id, so each has
 * its own chat/<id> topics on the broker. The picture tests open the agent window first. Results
 * of other activities come back through ShadowActivity, and network changes go through the shadow
 * ConnectivityManager plus a CONNECTIVITY_ACTION broadcast.
 */
package com.miraro.chatbot;

import static com.miraro.chatbot.ChatTestSupport.fragment;
import static com.miraro.chatbot.ChatTestSupport.input;
import static com.miraro.chatbot.ChatTestSupport.last;
import static com.miraro.chatbot.ChatTestSupport.visible;
import static com.miraro.chatbot.ChatTestSupport.waitLine;
import static com.miraro.chatbot.ChatTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.miraro.chatbot.utils.NetworkUtil;
import com.miraro.chatbot.utils.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pictures, voice, keyboard, language and network, as a person uses the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private OPActivity activity;

    private void openAgentWindow(String userId) {
        // showType 3 opens the agent window, and waitAgentMode holds until the fragment reports
        // human mode.
        activity = ChatTestSupport.launch(3, "Ann", userId);
        ChatTestSupport.waitAgentMode();
    }

    @Test
    public void pickedImageShowsAtOnceAndGoesToTheAgent() throws Exception {
        // The agent subscribes before the screen opens, because a non-retained publish made before
        // the subscription would never reach it.
        ChatTestSupport.Agent agent = new ChatTestSupport.Agent("device-t1");
        openAgentWindow("device-t1");
        Uri picture = Uri.parse("content://pictures/1");
        // Three bytes are registered under the content uri, so the app can read the picture
        // through its content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        activity.findViewById(R.id.ab__open_album).performClick();
        // The album button starts an ACTION_GET_CONTENT request for a result, and the test answers
        // it with RESULT_OK and the uri.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ChatTestSupport.idle();
        // The local row shows the uri at once with the image flag set, without waiting for the
        // upload.
        assertEquals("content://pictures/1", last().getMessage());
        assertTrue(last().isImgFlag());
        // The bytes 1, 2, 3 encode in Base64 as "AQID", so the agent receives the picked bytes as
        // a JPEG data URI, with the slash escaped as "\/".
        waitLine(agent.heard, "{\"msg\":\"data:image\\/jpeg;base64,AQID\",\"imgFlag\":\"1\"");
        agent.client.disconnect();
    }

    /**
     * Builds an event with two finger pointers, ids 0 and 1, at y 200 and the given x positions.
     */
    private static MotionEvent twoFingers(int action, float left, float right) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? left : right;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tappedImageOpensFullSizeAndPinchZooms() {
        openAgentWindow("device-t2");
        Map<String, String> image = new HashMap<String, String>();
        image.put("msg", "content://pictures/2");
        image.put("imgFlag", "1");
        // The picture is added through the fragment's async path; idle() runs the posted work so
        // that row 0 exists.
        fragment().addConversationMessageAsync(3, image);
        ChatTestSupport.idle();
        View row = fragment().messageList.getAdapter().getView(0, null, fragment().messageList);
        // Tapping the thumbnail hides the chat layout rl_id1 and shows the full-size view.
        row.findViewById(R.id.ab__msg_image).performClick();
        assertFalse(visible(activity, R.id.rl_id1));
        assertTrue(visible(activity, R.id.imageViewFull));

        View photo = activity.findViewById(R.id.imageViewFull);
        // The second pointer going down is ACTION_POINTER_DOWN with pointer index 1 packed into
        // the index bits.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        photo.dispatchTouchEvent(twoFingers(secondDown, 100, 140));
        // The fingers start 40 px apart at 100 and 140. Ten moves of 20 px outward on each side
        // end them at -100 and 340, which is 440 px apart, eleven times the start. So the scale
        // must pass 1.5.
        for (int step = 1; step <= 10; step++) {
            photo.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100 - 20 * step, 140 + 20 * step));
        }
        assertTrue(photo.getScaleX() > 1.5f);
        // A click on the full picture returns to the chat layout.
        photo.performClick();
        assertTrue(visible(activity, R.id.rl_id1));
        assertFalse(visible(activity, R.id.imageViewFull));
    }

    @Test
    public void voiceButtonOnlyWithARecognizerAndItsResultIsAppended() {
        // A recognizer for ACTION_RECOGNIZE_SPEECH is registered before launch, so the check below
        // finds the voice button visible.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        activity = ChatTestSupport.launch(0, "Ann", "device-t3");
        assertTrue(visible(activity, R.id.ab__chat_word_voice));
        input(activity).setText("Hello ");
        activity.findViewById(R.id.ab__chat_word_voice).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The voice request goes out with request code 2.
        assertEquals(2, request.requestCode);
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("world", "word")));
        // Only the first result, "world", is appended to "Hello ". The cursor then sits at the
        // end: 6 + 5 = 11.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("Hello world", input(activity).getText().toString());
        assertEquals(11, input(activity).getSelectionStart());
    }

    @Test
    public void touchOutsideTheFocusedInputHidesTheKeyboard() {
        activity = ChatTestSupport.launch(0, "Ann", "device-t4");
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input(activity).requestFocus();
        // The shadow's current focus is set, so the activity sees the input as the focused view.
        shadowOf(activity).setCurrentFocus(input(activity));
        keyboard.showSoftInput(input(activity), 0);
        int[] at = new int[2];
        input(activity).getLocationInWindow(at);
        // Touches are in window coordinates from getLocationInWindow. A touch 5 px inside the
        // input's corner keeps the keyboard up, while one 50 px above the input hides it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] - 50, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void configuredLanguageOnOpenAndAfterAConfigurationChange() throws Exception {
        // The language field of SdkSettings is set for this test only; finally puts the old value
        // back even when an assert fails.
        ChatTestSupport.setSetting("language", "de");
        try {
            activity = ChatTestSupport.launch(0, "Ann", "device-t5");
            assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
            // The resources are switched to French by hand; the configuration change must then
            // bring back "de" from the setting.
            ResourceUtil.setLanguage(activity, Locale.FRENCH);
            activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
            assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            ChatTestSupport.setSetting("language", "");
        }
    }

    @Test
    public void networkLostHidesTheButtonAndItsReturnConnectsAgain() throws Exception {
        activity = ChatTestSupport.launch(0, "Ann", "device-t6");
        ChatTestSupport.waitVisible(activity, R.id.ab__btn_conversation_op);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // The broadcast lets the screen notice the missing network, and the conversation button
        // goes away.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ChatTestSupport.idle();
        assertFalse(visible(activity, R.id.ab__btn_conversation_op));

        // NetworkUtil's flag is set to false before the network comes back, so the return
        // broadcast finds it as after a real loss.
        NetworkUtil.setConnected(false);
        shadowOf(manager).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ChatTestSupport.idle();
        boolean loadingShown = visible(activity, R.id.pb_loading_op);
        long end = System.currentTimeMillis() + 10000;
        // The main looper runs one task at a time until a second row appears, and the spinner is
        // checked after each task. Idling in 10 ms steps could show and hide the spinner within
        // one step, and it would never be seen.
        while (ChatTestSupport.shown().size() < 2 && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                loadingShown |= visible(activity, R.id.pb_loading_op);
            }
        }
        assertTrue(loadingShown);
        waitUntil("the new connection", new ChatTestSupport.Condition() {
            public boolean met() {
                return ChatTestSupport.shown().size() == 2 && !visible(activity, R.id.pb_loading_op);
            }
        });
        // Both rows are the same greeting, one from the first connection and one from the new
        // connection.
        assertEquals(Arrays.asList("Bot: Hello Ann, how can I help you?", "Bot: Hello Ann, how can I help you?"),
                ChatTestSupport.shown());
    }
}
