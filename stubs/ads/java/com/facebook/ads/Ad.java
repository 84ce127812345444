/*
 * Stand-in for the ad SDK's com.facebook.ads.Ad: the loaded ad that listeners are handed.
 */
package com.facebook.ads;

/**
 * Declares nothing here, while the SDK's Ad has methods such as destroy.
 */
public interface Ad {
}
