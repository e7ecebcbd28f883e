/*
 * Builds a data-only push message of type "order" and hands it directly to
 * PushNotificationService.onMessageReceived, then reads the posted notification from the shadow
 * NotificationManager. The intent saved in that notification's PendingIntent is delivered to the
 * running MainActivity as a new intent. MainActivity must then show OrderDetailFragment with the
 * stub's PO number and request that order's release.
 */
package com.welviro.oetouch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.sdk.push.PushNotificationService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** An order push posts a notification; its tap opens that order's detail. */
public class PushTest extends AppTest {

    @Test
    public void orderPushOpensOrderDetail() throws Exception {
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        idle();

        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "order").addData("orderId", "S100101").addData("alert", "Order S100101 has been released")
                .build();
        // The service is only built, not started, so the message handler runs synchronously on the
        // test thread.
        Robolectric.buildService(PushNotificationService.class).get().onMessageReceived(message);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification must be posted, and the "alert" data field becomes its content
        // text.
        assertEquals(1, posted.size());
        assertEquals("Order S100101 has been released", shadowOf(posted.get(0)).getContentText().toString());

        // getSavedIntent recovers the Intent wrapped in the content PendingIntent, standing in for
        // the user's tap.
        main.newIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        waitUntil("order detail", () -> main.get().getNavigator().getCurrentView() instanceof OrderDetailFragment
                && texts(main.get().getNavigator().getCurrentView().getView()).toString().contains("PO-7781"));
        // The release path pairs the order id with the release id S100101.001.
        assertTrue(stub.requests().toString(), stub.requests().stream().anyMatch(r -> r.startsWith("GET /innovo/api/sales/orders/S100101/releases/S100101.001")));
    }
}
