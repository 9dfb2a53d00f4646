/*
 * Local notifications. The static helpers build a broadcast PendingIntent whose action is the
 * package name plus the reminder id, with the text in extras, and schedule or cancel it through
 * AlarmManager. When the alarm fires, onReceive reads the extras and checks an "active" flag in
 * shared preferences. It then hands the notification to native code, and also posts it to the tray
 * when the app is in the background. Subclasses supply the tray icon and the activity that a tap
 * opens.
 */
package com.telrobex.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.telrobex.JniApp;

/**
 * Receives local notification alarms and either passes them to the game
 * while it is active or posts them to the notification tray. Scheduling and
 * cancelling is done through the static helper methods.
 */
public abstract class PushNotificationReceiver extends BroadcastReceiver {
        /**
         * Small icon for the tray notification posted by onReceive.
         */
        public abstract int getIconId();
        public abstract Class<?> getActivityClass();

        
        
        /**
         * Returns the shared preferences file where the push notification library data is stored.
         * @return the shared preferences file name
         */
        public String getSharedPrefsStr(){ return "tacoPushSharedPrefs"; }

        /**
         * The action includes the reminder id, so PendingIntents for different ids are distinct
         * (extras are not part of the match), while the same id matches the existing one and
         * FLAG_UPDATE_CURRENT replaces its extras. For package "a.b" and id 7 the action is
         * "a.b.7".
         */
        public static PendingIntent createLocalNotificationIntent(Context context, Class<?> pushReceiver, String category, String bodyText, String title, int reminderID, int repeatInterval){
            // Specify this intent needs to call your PushNotificationReceiver.java class
            String dynamicAction = context.getPackageName() + "." + reminderID;
            JniApp.log("createLocalNotificationIntent: " + dynamicAction);

        	Intent intent = new Intent(context, pushReceiver);
        	intent.setAction(dynamicAction);
        	intent.putExtra("category", category);
        	intent.putExtra("bodyText", bodyText);
        	intent.putExtra("title", title);
        	intent.putExtra("id", reminderID);
        	intent.putExtra("repeat", repeatInterval);
        	
        	return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String category;        
            String bodyText;
            String title;
            int reminderId;
            
            try
            {
                // A missing extras bundle throws here, and the alarm is then dropped after a
                // warning; a missing id reads as 0.
                Bundle bundle = intent.getExtras();
                category = bundle.getString("category");
                bodyText = bundle.getString("bodyText");
                title = bundle.getString("title");
                reminderId = bundle.getInt("id");
            }
            catch (Exception e)
            {
                JniApp.warn("Exception in PushNotificationReceiver: " + e);
                return;
            }
            
            // check if our app is active or not
            SharedPreferences sharedPrefs = context.getSharedPreferences("tacoPushSharedPrefs", Context.MODE_PRIVATE);
            // A missing "active" key counts as inactive, so the notification goes to the tray.
            boolean appIsActive = false;
            
            if(sharedPrefs.contains("active")) { appIsActive = sharedPrefs.getBoolean("active", false); }
            
            if (appIsActive)
            {
                // While the app is active, only native code is told; no tray notification is
                // posted.
                JniApp.log("EPNS: local notification while app is active: [" + title + "-" + category + "-" + reminderId + "]" + bodyText);

                // active app, just notify game logic
                JniApp.onNotificationRecvdWhileActive(Integer.toString(reminderId), category, title, bodyText, true);
            }
            else
            {
                JniApp.log("EPNS: local notification while app is in the background: " + bodyText);
                // The reminder id is also the notification id, so a later alarm for the same
                // reminder replaces its tray entry.
                JniApp.onNotificationRecvdInBackground(Integer.toString(reminderId), category, title, bodyText, true);
                
                // background app, add notification to tray
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                        .setSmallIcon(getIconId())
                        .setContentTitle(title)
                        .setContentText(bodyText)        
                        .setTicker(bodyText)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)  
                        .setAutoCancel(true);

                // Tapping the notification opens the subclass's activity; setAutoCancel removes
                // the entry once it is tapped.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, getActivityClass()), 0);
                
                mBuilder.setContentIntent(contentIntent);
                
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
                // Builds the notification and issues it.
                mNotifyMgr.notify(reminderId, mBuilder.build());
            }
        }
        
        /**
         * Clears only notifications already posted; scheduled alarms stay pending.
         */
        public static void cancelAllLocalNotifications(Context context){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        
        public static void cancelLocalNotification(Context context, Class<?> pushReceiver, int id){
        	JniApp.log("EPNS: java cancelLocalNotification: " + id);
        	// Rebuilds a matching PendingIntent with empty extras; the receiver class and id must
        	// match those used when scheduling, or no alarm is cancelled.
        	PendingIntent pendingIntent = createLocalNotificationIntent(context, pushReceiver, "", "", "", id, 0);
        	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        	am.cancel(pendingIntent);
        }
        
        public static void scheduleLocalNotification(Context context, Class<?> pushReceiver, int numSecsFromNow, 
        		String category, String bodyText, String title, int reminderId, int repeatInterval) {
        	PendingIntent pendingIntent = createLocalNotificationIntent(context, pushReceiver, category, bodyText, title, reminderId, repeatInterval);
    		
    		// Repeat codes 1, 2 and 3 mean one day, one week and 30 days; any other value,
    		// including 0, gives a one-shot alarm. For example, code 2 gives 604800 seconds.
    		int numSecsToRepeat = 0;
    		switch (repeatInterval)
    		{
        		case 1: // 1 day repeat
        		{
        			numSecsToRepeat = 24*60*60;
        			break;
        		}
        		
        		case 2: // 1 week repeat
        		{
        			numSecsToRepeat = 7 * 24*60*60;
        			break;
        		}
        			
        		case 3: // ~1 month repeat
        		{
        			numSecsToRepeat = 30 * 24*60*60;
        			break;
        		}
    		}

    		// Get the AlarmManager service & schedule a new alarm
    		long futureInMillis = SystemClock.elapsedRealtime() + numSecsFromNow * 1000L;
    		// Times use the elapsed-since-boot clock without waking the device; 1000L makes the
    		// multiplication long, so 3600 seconds gives now + 3600000 ms.
    		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		
    		if (numSecsToRepeat > 0)
    		{
        		JniApp.log("Queueing repeating alarm notification: " + futureInMillis);
    		    // Converted to milliseconds as a long: code 2 gives 604800000 ms between alarms.
    		    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, futureInMillis, numSecsToRepeat * 1000L, pendingIntent);
    		}
    		else
    		{
        		JniApp.log("Queueing one shot alarm notification: " + futureInMillis);
    			alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
    		}
    	}
}
