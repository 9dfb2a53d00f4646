package com.telrobex.app;

/**
 * The game's receiver for local notification alarms; the engine names this class when it
 * schedules or cancels a local notification.
 */
public class GamePushNotificationReceiver extends PushNotificationReceiver {
    /**
     * The platform's stock app icon, not a drawable of the game's own.
     */
    @Override
    public int getIconId() { return android.R.drawable.sym_def_app_icon; }

    @Override
    public Class<?> getActivityClass() { return GameActivity.class; }
}
