package com.appodeal.ads;

/**
 * Stand-in for the ads SDK's rewarded video callbacks. The ads stand-in never loads an ad, so
 * nothing calls them.
 */
public interface RewardedVideoCallbacks {
    void onRewardedVideoLoaded();

    void onRewardedVideoFailedToLoad();

    void onRewardedVideoShown();

    void onRewardedVideoFinished(int amount, String name);

    void onRewardedVideoClosed(boolean finished);
}
