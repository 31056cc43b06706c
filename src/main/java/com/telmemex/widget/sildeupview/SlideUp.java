/*
 * Moves a panel with translationY between fully off its start edge and fully in place, tracking
 * the position as a percent from 0 to 100. Every change goes through moveTo, which sets
 * translation and visibility and notifies the listeners. dragger makes two touch listeners. The
 * one installed on the builder's start view also opens the panel on a tap. The one from
 * getTouchListener only drags.
 */
package com.telmemex.widget.sildeupview;

import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A panel that slides in from its start edge (bottom, or top for Gravity.TOP). Dragging moves it;
 * on release it opens from half way on and hides below that.
 */
public class SlideUp {

    public interface Listener {

        interface Events extends Listener {

            /** @param percent 0 hidden … 100 open */
            void onSlide(float percent);

            void onVisibilityChanged(int visibility);
        }
    }

    public enum State {
        HIDDEN, SHOWED
    }

    private final View slider;
    private final Listener[] listeners;
    private final int direction;
    private final boolean loggingEnabled;
    private final boolean gesturesEnabled;
    private final View.OnTouchListener touchListener = dragger(false);
    private float percent;
    private float downY;
    private float downPercent;

    SlideUp(SlideUpBuilder builder) {
        slider = builder.sliderView;
        listeners = builder.listeners;
        // A direction of 1 pushes a hidden panel down by its height; -1 pushes it up for a top
        // panel.
        direction = builder.startGravity == Gravity.TOP ? -1 : 1;
        loggingEnabled = builder.loggingEnabled;
        gesturesEnabled = builder.gesturesEnabled;
        builder.startView.setOnTouchListener(dragger(true));
        // Before layout the slider's height is 0, so the starting translation is 0; a hidden start
        // is still made invisible by setVisibility.
        moveTo(builder.startState == State.SHOWED ? 100 : 0);
    }

    public void show() {
        moveTo(100);
    }

    public void hide() {
        moveTo(0);
    }

    public boolean isVisible() {
        return percent > 0;
    }

    /** Drags the panel; hand it to the views inside the panel. */
    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    private View.OnTouchListener dragger(final boolean opensOnTap) {
        return (view, event) -> {
            if (!gesturesEnabled) {
                return false;
            }
            // Positive means a drag towards opening; only MOVE and UP use the value.
            float moved = direction * (downY - event.getRawY());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    downPercent = percent;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (slider.getHeight() > 0) {
                        // Distance becomes a percent of the panel's height: dragging 150 px up on
                        // a 600 px bottom panel from 0 gives 0 + 150*100/600 = 25, clamped to
                        // 0..100.
                        moveTo(Math.max(0, Math.min(100, downPercent + moved * 100 / slider.getHeight())));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    boolean tap = Math.abs(moved) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // && binds tighter than ||, so a tap on the start view opens the panel at any
                    // percent; otherwise 50 or more snaps open and 49 hides.
                    moveTo(opensOnTap && tap || percent >= 50 ? 100 : 0);
                    break;
                default:
                    break;
            }
            // Consumes every event while gestures are on, so the view under the finger never
            // receives it.
            return true;
        };
    }

    private void moveTo(float newPercent) {
        int visibility = newPercent > 0 ? View.VISIBLE : View.INVISIBLE;
        // Compared before setVisibility, so listeners get onVisibilityChanged only when the
        // visibility actually flips.
        boolean visibilityChanged = visibility != slider.getVisibility();
        percent = newPercent;
        slider.setTranslationY(direction * slider.getHeight() * (100 - percent) / 100);
        slider.setVisibility(visibility);
        if (loggingEnabled) {
            Log.d("SlideUp", "slide " + percent);
        }
        for (Listener listener : listeners) {
            ((Listener.Events) listener).onSlide(percent);
            if (visibilityChanged) {
                ((Listener.Events) listener).onVisibilityChanged(visibility);
            }
        }
    }
}
