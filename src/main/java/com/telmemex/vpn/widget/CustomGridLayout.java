/*
 * Lets a slide listener watch every touch headed into the grid without taking it. The listener
 * sees each event first, its return value is ignored, and the children still get normal dispatch.
 */
package com.telmemex.vpn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** Holds the server grid and hands its touches to the slide panel too. */
public class CustomGridLayout extends FrameLayout {

    private OnTouchListener slideTouchListener;

    public CustomGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideTouchListener(OnTouchListener listener) {
        slideTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (slideTouchListener != null) {
            slideTouchListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }
}
