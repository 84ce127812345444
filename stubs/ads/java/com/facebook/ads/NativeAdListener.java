/*
 * Stand-in for the ad SDK's com.facebook.ads.NativeAdListener.
 */
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
