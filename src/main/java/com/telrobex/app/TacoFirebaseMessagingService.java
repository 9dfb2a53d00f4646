/*
 * Receives Firebase push messages and sends each one either to native code or to a local cache
 * plus a system notification. The message's id, title, body and category are first copied into
 * instance fields that both handlers read. A shared-preferences flag then picks the path. The
 * active path hands those fields to native code and falls back to the background path if that call
 * throws anything. The background path stores the fields in static fields for later pickup. For
 * data-only messages it also builds a notification whose tap opens the destination activity with
 * the same four values as extras.
 */
package com.telrobex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telrobex.JniApp;

public class TacoFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Incremented before each use, so the first notification gets 1. The same value serves as the
     * PendingIntent request code and as the notification id, which keeps each notification and its
     * extras separate.
     */
    public static int requestCode = 0;
    /**
     * Static cache of the latest message handled on the background path. Each background message
     * overwrites all five fields, so only the most recent one survives.
     */
    public static boolean notificationReceivedInBackground = false;
    public static String receivedInBgNotificationCategory;
    public static String receivedInBgNotificationEpnsid;
    public static String receivedInBgNotificationTitle;
    public static String receivedInBgNotificationBody;
    /**
     * Per-message values that processRemoteMessage fills in before either handler runs. The
     * handlers and sendNotification read these instead of parsing the message again.
     */
    private String _category;
    private String _epnsid;
    private String _title;
    private String _body;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any locally built notification uses the platform's default app icon.
        processRemoteMessage(remoteMessage, GameActivity.class, android.R.drawable.sym_def_app_icon);
    }

    /**
     * The four fields must be set before the branch, because both handlers and sendNotification
     * read them. A data key that is missing becomes an empty string.
     */
    protected void processRemoteMessage(RemoteMessage remoteMessage, Class<?> notificationDestinationActivity, int notificationIconResId) {
        JniApp.log("EPNS: java onMessageReceived");

        _epnsid = getDataString(remoteMessage, "epnsid");
        _title = getTitle(remoteMessage);
        _body = getBody(remoteMessage);
        _category = getDataString(remoteMessage, "category");

        // Anything other than a stored true in the preference file counts as not active.
        if(isApplicationActive()) {
            handleRemoteMessageWhileActive(remoteMessage, notificationDestinationActivity, notificationIconResId);
        } else {
            handleRemoteMessageInBg(remoteMessage, notificationDestinationActivity, notificationIconResId);
        }
    }

    private void handleRemoteMessageWhileActive(RemoteMessage remoteMessage, Class<?> notificationDestinationActivity, int notificationIconResId) {
        JniApp.log("EPNS: firebase notification while app is active: " + _category);
        // Catching Error as well as Exception means that a missing or failing native method still
        // leads to the message being cached and, if it is data-only, shown.
        try {
            boolean userClicked = false;
            // userClicked is false because the message arrived while the app was running, not from
            // a notification tap.
            JniApp.onNotificationRecvdWhileActive(_epnsid, _category, _title, _body, userClicked);
        } catch (UnsatisfiedLinkError e2) {
            JniApp.log("EPNS: unsatisfied link error when trying to process notification");
            handleRemoteMessageInBg(remoteMessage, notificationDestinationActivity, notificationIconResId);
        } catch (Error e1) {
            JniApp.log("EPNS: unknown error when trying to process notification");
            handleRemoteMessageInBg(remoteMessage, notificationDestinationActivity, notificationIconResId);
        } catch (Exception e0) {
            JniApp.log("EPNS: exception when trying to process notification");
            handleRemoteMessageInBg(remoteMessage, notificationDestinationActivity, notificationIconResId);
        }
    }

    private void handleRemoteMessageInBg(RemoteMessage remoteMessage, Class<?> notificationDestinationActivity, int notificationIconResId) {
        JniApp.log("EPNS: firebase notification while app in background: " + _category);

        //cache notification to be processed next time app starts up
        notificationReceivedInBackground = true;
        receivedInBgNotificationEpnsid = _epnsid;
        receivedInBgNotificationCategory = _category;
        receivedInBgNotificationTitle = _title;
        receivedInBgNotificationBody = _body;
        // Only data-only messages get a locally built notification here. A message that carries a
        // notification payload is cached but not posted by this code.
        if (remoteMessage.getNotification() == null) {
            sendNotification(remoteMessage, notificationDestinationActivity, notificationIconResId);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage, Class<?> notificationDestinationActivity, int notificationIconResId) {
        Intent notificationIntent = new Intent(this, notificationDestinationActivity);
        notificationIntent.putExtra("notificationCategory", _category);
        notificationIntent.putExtra("notificationTitle", _title);
        notificationIntent.putExtra("notificationBody", _body);
        notificationIntent.putExtra("notificationId", _epnsid);

        // A fresh request code per call keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT
        // cannot overwrite the extras of a notification that is still showing.
        requestCode++;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The category doubles as the channel id, so all messages of one category share a channel.
        String channelId = _category;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(notificationIconResId)
                .setContentTitle(_title)
                .setContentText(_body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent)
                ;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // When there is no manager nothing is posted, but the background cache written earlier
        // stays in place.
        if (notificationManager == null) {
            JniApp.log("EPNS: java no notification manager?");
            return;
        }

        // Channels exist only from Android O onward. There the notification's channel id must
        // match a created channel, so the channel is created before notify. Its display name comes
        // from the current message's title.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = _title;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            if(channel == null) {
                JniApp.log("EPNS: java failed to create notification channel?");
            } else {
                try {
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception e) {
                    JniApp.log("EPNS: java exception creating notification channel: ");
                    JniApp.log("EPNS: " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        try {
            // Exceptions from posting are logged and swallowed, so message handling does not fail
            // at this step.
            notificationManager.notify(requestCode, notificationBuilder.build());
        } catch (Exception e) {
            JniApp.log("EPNS: java exception calling notify(): ");
            JniApp.log("EPNS: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads the flag from a private preference file. A missing key and a stored false both give
     * false.
     */
    private boolean isApplicationActive() {
        boolean active = false;
        SharedPreferences prefs = getSharedPreferences("tacoPushSharedPrefs", Context.MODE_PRIVATE);
        if (prefs.contains("active")) {
            active = prefs.getBoolean("active", false);
        }
        return active;
    }

    /**
     * The data map wins whenever getData returns non-null. In that case a missing data title
     * yields an empty string even if the notification payload has a title. The notification title
     * is used only when getData returns null.
     */
    private String getTitle(RemoteMessage remoteMessage) {
        String title = "";
        if (remoteMessage.getData() != null) {
            title = getDataString(remoteMessage, "title");
        } else if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
        }
        return title;
    }

    /**
     * Uses the same precedence as getTitle, applied to the body.
     */
    private String getBody(RemoteMessage remoteMessage) {
        String body = "";
        if (remoteMessage.getData() != null) {
            body = getDataString(remoteMessage, "body");
        } else if (remoteMessage.getNotification() != null) {
            body = remoteMessage.getNotification().getBody();
        }
        return body;
    }

    /**
     * Returns an empty string rather than null for an absent key. For example, a message without a
     * category still gets a non-null channel id.
     */
    private String getDataString(RemoteMessage remoteMessage, String key) {
        String value = "";
        if (remoteMessage.getData().get(key) != null) {
            value = remoteMessage.getData().get(key);
        }
        return value;
    }
}
