package com.ZallaVio.ISGameSDK;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Tellera.deadorlove.AppTestRunner;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.OauthServer;

@RunWith(AppTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ISGame game;

    @Before
    public void setUp() throws Exception {
        reset();
        game = game(new HashMap<>());
    }

    @Test
    public void registrationIdIsStoredAndSentAsPushId() throws Exception {
        game.startLogin("");
        startNext();
        startNext();
        // Waits until an activity start is queued; by then the registration id must already be in
        // the ISGCMRegistration preferences read next.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        String id = app.getSharedPreferences(ISGCMRegistration.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString("IS_Registration_ID", "");
        assertFalse(id.isEmpty());
        startNext();
        waitFor(() -> OauthServer.deviceInfos.stream().anyMatch(f -> id.equals(f.get("push_id"))));
    }

    private ShadowNotificationManager deliver(String type) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_content", "Event starts");
        if (type != null) message.putExtra("message_type", type);
        app.sendBroadcast(message);
        // Idling the main looper delivers the broadcast, so the receiver has queued the service
        // intent that is read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built and onHandleIntent is called directly with the same intent, so any
        // notification is posted before the manager is inspected.
        Robolectric.buildService(ISGCMIntentService.class, started).create().get().onHandleIntent(started);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void gcmMessageBecomesANotification() {
        // The notification manager keeps what earlier calls posted, so two sizes of zero show that
        // neither error type posted anything before the plain message does.
        assertEquals(0, deliver("send_error").size());
        assertEquals(0, deliver("deleted_messages").size());
        Notification n = deliver(null).getAllNotifications().get(0);
        assertEquals("Event starts", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
