package com.appodeal.ads;

import android.app.Activity;

/**
 * Stand-in for the ads SDK, which can't be had here: no ad is ever loaded, so nothing is shown.
 */
public class Appodeal {
    public static final int REWARDED_VIDEO = 128;

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    /**
     * Drops the callbacks, which the SDK keeps.
     */
    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
    }
}
