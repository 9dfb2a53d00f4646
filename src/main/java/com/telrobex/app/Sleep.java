/*
 * Runnable that tells native code the app is going to sleep; GameView queues it on the render
 * thread when paused.
 */
package com.telrobex.app;

import com.telrobex.JniApp;

class Sleep implements Runnable {
    @Override public void run(){
    	JniApp.onAppSleep();
    }
}
