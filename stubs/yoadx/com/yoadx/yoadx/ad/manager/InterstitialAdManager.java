/*
 * Stand-in for the yoadx ad SDK (an ad service, not rebuilt): every load delivers one plain
 * placeholder interstitial, after a post to the main looper. It has no context to hand on.
 */
package com.yoadx.yoadx.ad.manager;

import android.os.Handler;
import android.os.Looper;

import com.yoadx.yoadx.ad.bean.AdBean;
import com.yoadx.yoadx.listener.AdLoadListener;

public class InterstitialAdManager {

    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    private AdBean loadedAd;

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public void load(final AdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loadedAd = new AdBean("Placeholder interstitial ad");
            listener.onAdLoaded(null, loadedAd, "stand-in", 1);
        });
    }

    /** The last loaded ad, or null. */
    public AdBean getLoadedAd() {
        return loadedAd;
    }
}
