/*
 * Collects SlideUp settings through chainable setters; build passes the builder to SlideUp's
 * package-private constructor, which reads the fields directly. With nothing set, a panel starts
 * hidden at the bottom with no listeners, no logging and no gestures.
 */
package com.telmemex.widget.sildeupview;

import android.view.Gravity;
import android.view.View;

public class SlideUpBuilder {

    final View sliderView;
    final View startView;
    SlideUp.Listener[] listeners = {};
    int startGravity = Gravity.BOTTOM;
    boolean loggingEnabled;
    /**
     * Off by default, so without withGesturesEnabled(true) neither drag listener reacts.
     */
    boolean gesturesEnabled;
    SlideUp.State startState = SlideUp.State.HIDDEN;

    /** startView: the collapsed bar that opens the panel by a tap or an upward drag. */
    public SlideUpBuilder(View sliderView, View startView) {
        this.sliderView = sliderView;
        this.startView = startView;
    }

    public SlideUpBuilder withListeners(SlideUp.Listener... listeners) {
        // Keeps the varargs array as given; SlideUp walks it on every move.
        this.listeners = listeners;
        return this;
    }

    public SlideUpBuilder withStartGravity(int gravity) {
        startGravity = gravity;
        return this;
    }

    public SlideUpBuilder withLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        return this;
    }

    public SlideUpBuilder withGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
        return this;
    }

    public SlideUpBuilder withStartState(SlideUp.State state) {
        startState = state;
        return this;
    }

    public SlideUp build() {
        return new SlideUp(this);
    }
}
