/*
 * Builds an AdBean from a string resource, shows its title in a new TextView and then calls
 * onAdLoaded with the type "native" and 0 as the last argument.
 */
package com.telmemex.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.infvpn.turbo.free.proxy.telmemex.R;
import com.yoadx.yoadx.ad.bean.AdBean;
import com.yoadx.yoadx.listener.AdLoadListener;

public class NativeAdLoader {

    /** Puts a placeholder native ad into the container; the listener, when given, is told. */
    public static void load(Context context, ViewGroup container, AdLoadListener listener) {
        AdBean ad = new AdBean(context.getString(R.string.native_ad_placeholder));
        TextView view = new TextView(context);
        view.setText(ad.getTitle());
        // Each call appends another view; the container isn't cleared first.
        container.addView(view);
        if (listener != null) {
            listener.onAdLoaded(context, ad, "native", 0);
        }
    }
}
