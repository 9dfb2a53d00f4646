/*
 * Runnable that carries a rewarded-video click. The placement, reward name and amount are captured
 * at construction and passed to native code when it runs.
 */
package com.telrobex.app;

import com.telrobex.JniApp;

class VideoAdClicked implements Runnable {
    private String placementName;
    private String rewardName;
    private int rewardAmount;

    VideoAdClicked(String rewardPlacementName, String rewardName, int rewardAmount) {
        this.placementName = rewardPlacementName;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;

    }

    public void run() {
        JniApp.didClickRewardedVideo(placementName, rewardName, rewardAmount);
    }
}
