/*
 * A TextSwitcher whose factory builds centred TextViews; the switcher calls the factory for each
 * of its two children, and setText alternates between them.
 */
package com.telmemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextSwitcher;
import android.widget.TextView;

public class CustomTextSwitcher extends TextSwitcher {

    public CustomTextSwitcher(final Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(() -> {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            return text;
        });
    }
}
