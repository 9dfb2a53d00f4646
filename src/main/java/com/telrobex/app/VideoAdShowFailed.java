/*
 * Runnable that holds a rewarded-video show failure and hands it to native code when run. The
 * native call takes the description first, then the code.
 */
package com.telrobex.app;

import com.telrobex.JniApp;

class VideoAdShowFailed implements Runnable {
    private String errorDescription;
    private int errorCode;

    VideoAdShowFailed(String rewardedVideoErrorDescription, int rewardedVideoErrorCode) {
        this.errorDescription = rewardedVideoErrorDescription;
        this.errorCode = rewardedVideoErrorCode;
    }

    public void run() {
        JniApp.rewardedVideoDidFailToShowWithError(errorDescription, errorCode);
    }
}
