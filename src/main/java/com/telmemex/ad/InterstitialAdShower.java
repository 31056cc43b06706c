/*
 * Puts the interstitial's title in a plain dialog whose OK button only dismisses it; when the
 * manager has no loaded ad, nothing is shown.
 */
package com.telmemex.ad;

import android.app.Activity;
import android.app.AlertDialog;

import com.yoadx.yoadx.ad.bean.AdBean;
import com.yoadx.yoadx.ad.manager.InterstitialAdManager;

public class InterstitialAdShower {

    /** Shows the loaded interstitial, if there is one. */
    public static void show(Activity activity) {
        AdBean ad = InterstitialAdManager.getInstance().getLoadedAd();
        if (ad != null) {
            new AlertDialog.Builder(activity).setMessage(ad.getTitle())
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
