/*
 * Static Android helpers the chat screen uses around input: the soft keyboard, the locale, speech
 * input, a length warning and the image picker result. handleImageResult reaches the chat screen
 * through FragmentHolder. It adds the picked image to the conversation by its content address and
 * sends the image bytes as a base64 data address.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.view.FragmentHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceUtil {

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to hide against, so nothing happens.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * True when the focused view is an EditText and the touch falls outside it.
     */
    public static boolean shouldHideKeyboard(View focused, MotionEvent event) {
        if (!(focused instanceof EditText))
            return false;
        int[] location = new int[2];
        // The bounds are in window coordinates, so the event's x and y must be in the same
        // coordinates. Example: a field at (0,100) sized 300x50 gives bounds 0..300 by 100..150,
        // and a tap at (10,200) falls outside, so the method returns true.
        focused.getLocationInWindow(location);
        Rect bounds = new Rect(location[0], location[1],
                location[0] + focused.getWidth(), location[1] + focused.getHeight());
        return !bounds.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * An empty language tag gives the device's locale.
     */
    public static Locale getLocale(String language) {
        if (ChatUtil.isEmpty(language))
            return Locale.getDefault();
        // forLanguageTag parses BCP 47 tags such as "en-US". An ill-formed tag does not throw; its
        // bad parts are dropped.
        return Locale.forLanguageTag(language);
    }

    public static boolean isSpeechSupported(Activity activity) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Zero matching activities means no speech recognizer is installed. startSpeechInput does
        // not check this itself, and starting an intent that no activity handles throws
        // ActivityNotFoundException.
        return activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    public static void startSpeechInput(Activity activity, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The recognized text comes back to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showLengthWarning(Activity activity) {
        Toast.makeText(activity, ResourceUtil.getResourceId(activity, "string", "input_too_long"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the picked image in the conversation at once, by its address, and sends it to the
     * agent as a data: address.
     */
    public static void handleImageResult(Activity activity, Intent data, int code) {
        ChatMainFragment fragment = FragmentHolder.getFragment();
        // Returns quietly when the picker gave no address or no chat screen is open.
        if (data == null || data.getData() == null || fragment == null)
            return;
        Uri uri = data.getData();
        ContentResolver resolver = activity.getContentResolver();
        try {
            InputStream in = resolver.openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The whole image is read into memory in 8 KB chunks, because Base64.encodeToString
            // needs all the bytes at once.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            String mime = resolver.getType(uri);
            // Without this default, the data address would carry the text "null" as its type.
            if (mime == null)
                mime = "image/jpeg";
            Map<String, String> message = new HashMap<String, String>();
            message.put("msg", uri.toString());
            // "1" is the value ChatUtil.buildMessage reads as an image flag.
            message.put("imgFlag", "1");
            fragment.addConversationMessageAsync(code, message);
            // Example: 3 bytes of type image/png give "data:image/png;base64," followed by 4
            // characters. NO_WRAP keeps the result on one line.
            fragment.sendImage("data:" + mime + ";base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
