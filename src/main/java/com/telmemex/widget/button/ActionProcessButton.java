/*
 * Each state method only swaps the background colour resource, so calls can come in any order and
 * the last one wins; the constructor calls reset, so a new button starts in colorPrimary.
 */
package com.telmemex.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.infvpn.turbo.free.proxy.telmemex.R;

/** A button whose colour shows the process: ready, in progress, completed or failed. */
public class ActionProcessButton extends Button {

    public ActionProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public void reset() {
        setBackgroundResource(R.color.colorPrimary);
    }

    public void start() {
        setBackgroundResource(R.color.buttonProgress);
    }

    public void completed() {
        setBackgroundResource(R.color.buttonCompleted);
    }

    public void error() {
        setBackgroundResource(R.color.buttonError);
    }
}
