/*
 * Builds and shows a star-rating alert dialog and hands exactly one whole-number rating per
 * showing to EvaluateTask's queue, where a waiting task takes it. The singleton keeps no state
 * between showings: each show creates fresh views and a fresh flag.
 */
package com.miraro.chatbot.evaluate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.miraro.chatbot.utils.ResourceUtil;

/**
 * The rating dialog: one to five stars for the agent conversation.
 */
public class EvaluateDialog {

    private static EvaluateDialog instance;

    public static synchronized EvaluateDialog getInstance() {
        if (instance == null) {
            instance = new EvaluateDialog();
        }
        return instance;
    }

    /**
     * Submit hands the chosen stars to the waiting EvaluateTask; closing the dialog any other way
     * hands it 0.
     */
    public void show(Activity activity) {
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // With a step size of 1 the rating is always a whole number, so the int cast below loses
        // nothing. Submitting with no stars selected also hands over 0.
        ratingBar.setStepSize(1);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A one-element array, so the anonymous listeners can share a flag they can change.
        final boolean[] handed = new boolean[1];
        new AlertDialog.Builder(activity)
                .setTitle(ResourceUtil.getResourceId(activity, "string", "rating_title"))
                .setView(frame)
                .setPositiveButton(ResourceUtil.getResourceId(activity, "string", "rating_submit"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Submit sets the flag first. The dialog then dismisses, and
                                // onDismiss sees the flag set, so a rating of 4 is offered once
                                // and is not followed by a 0.
                                handed[0] = true;
                                EvaluateTask.RATINGS.offer((int) ratingBar.getRating());
                            }
                        })
                .setNegativeButton(ResourceUtil.getResourceId(activity, "string", "rating_cancel"), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cancel and any other dismissal reach only this listener, which hands
                        // over 0.
                        if (!handed[0]) {
                            handed[0] = true;
                            EvaluateTask.RATINGS.offer(0);
                        }
                    }
                })
                .show();
    }
}
