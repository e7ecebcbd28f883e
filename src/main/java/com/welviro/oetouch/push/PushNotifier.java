/*
 * Turns incoming push messages into system notifications for a logged-in user. onInitialize
 * creates a high-importance channel on Android O and later. onMessage builds a notification whose
 * tap opens the intent from ActivityNavigator.buildIntent. A per-instance counter supplies each
 * notification's id.
 */
package com.welviro.oetouch.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.welviro.oetouch.ui.navigation.ActivityNavigator;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.push.PushMessage;
import com.welviro.sdk.push.PushNotificationHandler;
import com.johnstonesupply.oetouch.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives pushes from the SDK. Every notification it posts goes to the "NOVO.PUSH.CHANNEL"
 * channel created in onInitialize.
 */
public class PushNotifier implements PushNotificationHandler {

    /**
     * Each value serves as both the notification id and the PendingIntent request code, so
     * notifications posted by this instance do not replace one another and each keeps its own
     * one-shot intent.
     */
    private AtomicInteger notificationCounter = new AtomicInteger(0);

    public PushNotifier() {
    }

    @Override
    public void onInitialize(Context context) {
        // Channels exist only from API 26; older versions post without one and rely on the
        // builder's priority instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Resources res = context.getResources();
            // This id must stay identical to the one passed to the builder in onMessage.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "NOVO.PUSH.CHANNEL",
                    res.getString(R.string.push_channel_title), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onMessage(PushMessage message, Context context) {
        // Don't show anything if they aren't logged in
        if(!NovoUser.isLoggedIn()) {
            return;
        }

        // getAndIncrement is atomic, so concurrent messages still get distinct ids; the first is
        // 0.
        final int notificationId = notificationCounter.getAndIncrement();
        Intent notificationIntent = ActivityNavigator.buildIntent(message, context);

        final Resources res = context.getResources();
        // The app name is formatted into the title string resource.
        String title = res.getString(R.string.notification_title, res.getString(R.string.app_name));
        NotificationCompat.BigTextStyle style =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title)
                        .bigText(message.getAlert());
        // The collapsed view shows the alert as one line of content text, and the big text style
        // shows it in full when expanded. FLAG_ONE_SHOT lets the tap intent fire once, and
        // auto-cancel removes the notification when tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "NOVO.PUSH.CHANNEL")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(message.getAlert())
                        .setStyle(style)
                        .setContentIntent(PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build());
    }

}
