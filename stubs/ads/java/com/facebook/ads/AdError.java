/*
 * Stand-in for the ad SDK's com.facebook.ads.AdError. The stand-in ads never fail, so none is made.
 */
package com.facebook.ads;

public class AdError {
    private String errorMessage;

    /**
     * Always null here, while the SDK's errors carry a message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
