/*
 * Runnable that records a granted reward's placement, name and amount at construction. It passes
 * them to native code whenever it is executed, on whatever thread runs it.
 */
package com.telrobex.app;

import com.telrobex.JniApp;

class VideoAdRewarded implements Runnable {
    private String placementName;
    private String rewardName;
    private int rewardAmount;

    VideoAdRewarded(String rewardedVideoPlacementName, String rewardName, int rewardAmount) {
        this.placementName = rewardedVideoPlacementName;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;

    }

    public void run() {
        JniApp.didReceiveRewardForPlacement(placementName, rewardName, rewardAmount);
    }
}
