/*
 * Stand-in for the ad SDK's com.facebook.ads.AdOptionsView: an empty LinearLayout where the ad
 * choices icon would show.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {

    /**
     * Both ad arguments are ignored here.
     */
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
