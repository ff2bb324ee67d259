/*
 * Starts the chat screen as a manual tool rather than a check. It reads showType, userName, userId
 * and say from system properties, sends each say line, prints the message list and draws the
 * window into a PNG. The say value is split on "|", and blank pieces are skipped. Each send waits
 * up to the shared ten-second limit for two new rows. When no answer comes, it prints "(no answer
 * yet)" instead of failing, so the remaining lines still go out.
 */
package com.miraro.chatbot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test): opens the chat screen against the chat server and broker that
 * stubs/run.sh starts, types each line of -Dsay="a|b" and presses send, prints the message list
 * and saves a screenshot to target/chat-screen.png. Extras come from -DshowType, -DuserName and
 * -DuserId.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatLauncher {

    @Test
    public void launch() throws Exception {
        final OPActivity activity = ChatTestSupport.launch(Integer.getInteger("showType", 0),
                System.getProperty("userName", "Guest"), System.getProperty("userId", "guest"));
        // Either a row containing "Hello" or agent mode ends the wait, so the start works in both
        // bot and agent windows.
        ChatTestSupport.waitUntil("the greeting", new ChatTestSupport.Condition() {
            public boolean met() {
                return ChatTestSupport.shows("Hello") || ChatTestSupport.fragment().isHumanMode();
            }
        });
        String say = System.getProperty("say", "");
        for (String line : say.split("\\|")) {
            if (line.trim().length() == 0)
                continue;
            // Two new rows are expected per line: the user's message and one reply.
            final int before = ChatTestSupport.shown().size();
            ((EditText) activity.findViewById(R.id.ab__input_edit)).setText(line);
            activity.findViewById(R.id.ab__input_send_btn).performClick();
            try {
                ChatTestSupport.waitUntil("an answer", new ChatTestSupport.Condition() {
                    public boolean met() {
                        return ChatTestSupport.shown().size() >= before + 2;
                    }
                });
            } catch (AssertionError e) {
                // The timeout's AssertionError is caught here, so a silent server only delays the
                // run.
                System.out.println("(no answer yet)");
            }
        }
        for (String line : ChatTestSupport.shown()) {
            System.out.println(line);
        }
        // NATIVE graphics mode lets the laid-out decor view draw real pixels into a bitmap of its
        // own size.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        FileOutputStream out = new FileOutputStream("target/chat-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/chat-screen.png");
    }
}
