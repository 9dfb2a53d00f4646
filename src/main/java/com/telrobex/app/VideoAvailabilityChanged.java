/*
 * Runnable that reports a rewarded-video availability flag, fixed at construction, to native code
 * when run.
 */
package com.telrobex.app;

import com.telrobex.JniApp;

class VideoAvailabilityChanged implements Runnable {
    private boolean available;

    VideoAvailabilityChanged(boolean rewardedVideoAvailable) {
        this.available = rewardedVideoAvailable;
    }

    public void run() {
        JniApp.rewardedVideoHasChangedAvailability(available);
    }
}
