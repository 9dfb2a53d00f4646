/*
 * Runnable that tells native code the rewarded video opened.
 */
package com.telrobex.app;

import com.telrobex.JniApp;

class VideoAdOpened implements Runnable {
    VideoAdOpened() {}

    public void run() {
        JniApp.rewardedVideoDidOpen();
    }
}
