/*
 * Runnable that tells native code the rewarded video closed.
 */
package com.telrobex.app;

import com.telrobex.JniApp;

class VideoAdClosed implements Runnable {
    VideoAdClosed() {}

    public void run() {
        JniApp.rewardedVideoDidClose();
    }
}
