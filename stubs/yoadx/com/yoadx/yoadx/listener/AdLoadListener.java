/*
 * Stand-in for the yoadx ad SDK (an ad service, not rebuilt).
 */
package com.yoadx.yoadx.listener;

import android.content.Context;

import com.yoadx.yoadx.ad.bean.AdBean;

public interface AdLoadListener {

    void onAdFailed();

    void onAdLoaded(Context context, AdBean adBean, String source, int weight);
}
