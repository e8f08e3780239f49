/*
 * Robolectric tests for the push-message service. Each test feeds it key/value data maps, then
 * checks three things: the notification it posts, the intent a tap on that notification opens, and
 * any reload broadcast it sends. They also check that a new FCM token is saved in preferences and
 * sent to the fake backend under the account of the current session. The helpers inherited from
 * AppTest provide the session set-up, the preferences, the backend and the polling waits.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.pelmevex.qr4services.cliente.Activities.Gestor.NuevaReservaGestor;
import com.pelmevex.qr4services.cliente.Activities.SplashActivity;
import com.pelmevex.qr4services.cliente.FCM.MyFirebaseMessagingService;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/** Jobs 21 and 22: push messages become notifications; a new FCM token is stored and registered. */
public class MyFirebaseMessagingServiceTest extends AppTest {

    /**
     * JUnit makes a new test-class instance for each test, so every test gets its own service,
     * already created by setupService.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow lets the tests read back posted notifications by their id.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Arguments alternate key and value, so message("tit", "A", "bod", "B") yields the data
     * {tit=A, bod=B}. An odd count throws at data[i + 1].
     */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app");
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }


    @Test
    public void bookingMessageNotifiesWithDetailAndAsksForReload() {
        // First proves that the manifest delivers the messaging event action to this service
        // class, so the direct calls below exercise the same receiver the platform would use.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(event, 0).get(0).serviceInfo.name);
        service.onMessageReceived(message("tit", "Nueva reserva", "bod", "Marta, 12:00", "type", "booking-detail", "url", "13"));

        // Both bookings post under id 1, so the notification is read back by that id.
        Notification notification = notifications.getNotification(1);
        assertEquals("Nueva reserva", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Marta, 12:00", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The saved intent is what the notification's PendingIntent would launch on tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NuevaReservaGestor.class.getName(), tap.getComponent().getClassName());
        assertEquals("13", tap.getStringExtra(NuevaReservaGestor.NUEVA_RESERVA));
        // A message of type booking-detail must also send the reload_notification broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "reload_notification".equals(i.getAction())));

        // The second booking reuses id 1, and its tap intent must carry 14, not the 13 from the
        // first message.
        service.onMessageReceived(message("tit", "Nueva reserva", "bod", "Jon, 13:00", "type", "booking-detail", "url", "14"));
        tap = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        assertEquals("14", tap.getStringExtra(NuevaReservaGestor.NUEVA_RESERVA));
    }

    @Test
    public void plainMessageOpensSplashAndEmptyTitleNotifiesNothing() {
        // A message with an empty title posts nothing at all.
        service.onMessageReceived(message("tit", "", "bod", "Texto"));
        assertEquals(0, notifications.size());

        // Without a type, the url value is ignored: the tap opens the splash screen and no reload
        // broadcast is sent.
        service.onMessageReceived(message("tit", "Aviso", "bod", "Texto", "url", "13"));
        Intent tap = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void newTokenIsStoredAndRegisteredForTheClientSession() throws Exception {
        logIn(false);
        service.onNewToken("fcm-client");

        // The token is read straight after the call, so it is stored synchronously. Registration
        // with the backend is asynchronous, hence the wait.
        assertEquals("fcm-client", preferences.getSharedPreference(SharedPreferencesName.tokenFCM, ""));
        waitFor(() -> "fcm-client".equals(backend.deviceToken(CLIENT)));
    }

    @Test
    public void newTokenGoesThroughTheStaffApiOrNowhereWithoutSession() throws Exception {
        // With no session, nothing may reach the backend. A negative result cannot be polled for,
        // so the main looper and a background thread each get 300 ms before the check.
        service.onNewToken("fcm-none");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        assertNull(backend.deviceToken(CLIENT));

        logIn(true);
        service.onNewToken("fcm-staff");
        waitFor(() -> "fcm-staff".equals(backend.deviceToken(STAFF)));
        // A staff registration must not touch the client account.
        assertNull(backend.deviceToken(CLIENT));
    }
}
