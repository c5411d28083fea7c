package com.zallavio.plugins;

import static com.Tellera.deadorlove.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.Tellera.deadorlove.AppTestRunner;

import java.util.GregorianCalendar;
import java.util.List;

import jp.cyribex.mujin.sb.emiq_mujin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.GameServer;

@RunWith(AppTestRunner.class)
public class PluginsMainTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Waits for a showing alert, accepts it, then polls for the activity it starts; the
     * one-element array lets the lambda hand the intent back, because a lambda cannot assign a
     * local variable.
     */
    private Intent clickAlert() throws Exception {
        waitFor(() -> alert() != null && alert().isShowing());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(ctx).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void newerVersionAsksToUpdateInTheBrowserOrStore() throws Exception {
        GameServer.version = "1.1";
        start(emiq_mujin.class, null);
        assertEquals(GameServer.UPDATE_URL, clickAlert().getDataString());
        assertTrue(GameServer.versionCheckedOverHttps);
        // Calling showUpdateAlert directly with false and null gives the store link instead of the
        // server's URL.
        PluginsMain.showUpdateAlert(false, null);
        assertEquals("market://details?id=com.Tellera.deadorlove", clickAlert().getDataString());
    }

    @Test
    public void maintenanceLeadsToTheNewsPage() throws Exception {
        GameServer.maintenance = true;
        start(emiq_mujin.class, null);
        Intent news = clickAlert();
        assertEquals("com.ZallaVio.ISGameSDK.ISGWebviewActivity", news.getComponent().getClassName());
        assertEquals("news", news.getStringExtra("page"));
    }

    private List<ScheduledAlarm> startWithPushes(String... dateTimeMessage) throws Exception {
        GameServer.pushes = new JSONArray();
        for (int i = 0; i < dateTimeMessage.length; i += 3)
            GameServer.pushes.put(new JSONObject().put("date", dateTimeMessage[i])
                    .put("datetime", dateTimeMessage[i + 1]).put("message", dateTimeMessage[i + 2]));
        start(emiq_mujin.class, null);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> !shadowOf(am).getScheduledAlarms().isEmpty());
        return shadowOf(am).getScheduledAlarms();
    }

    @Test
    public void serverPushBecomesAlarmAndNotification() throws Exception {
        ScheduledAlarm alarm = startWithPushes("20300102", "0930", "hi").get(0);
        // Both times are divided by 1000, so the alarm and the local-time calendar value only need
        // to agree to the second.
        assertEquals(new GregorianCalendar(2030, 0, 2, 9, 30).getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        // The alarm's PendingIntent holds the intent that is then passed to LocalPusher by hand.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalPusher.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(LocalPusher.class, intent).create().get().onHandleIntent(intent);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by LocalPusher's NOTIFICATION_ID, and its android.text
        // extra must hold the push message.
        assertEquals("hi", shadowOf(nm).getNotification(LocalPusher.NOTIFICATION_ID).extras.getString("android.text"));
    }

    @Test
    public void everyPushKeepsItsAlarm() throws Exception {
        // Two pushes must leave two alarms, rather than the second replacing the first.
        assertEquals(2, startWithPushes("20300102", "0930", "a", "20300103", "0930", "b").size());
    }
}
