/*
 * An ImageView that shows its picture fit-centred. Once init() has run, it scales the whole view
 * by pinching, between 1x and 4x, and still passes every touch on to the normal click handling.
 */
package com.miraro.chatbot.PhotoView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The full-size image view: fit-centre, zoomed by pinching between 1x and 4x; a tap still clicks.
 */
public class PhotoView extends ImageView {

    private ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The current scale is multiplied by the gesture's factor and then clamped: 3.5 ×
                // 1.5 = 5.25 becomes 4, and 1.2 × 0.5 = 0.6 becomes 1.
                float scale = Math.max(1f, Math.min(4f, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector != null)
            scaleDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
