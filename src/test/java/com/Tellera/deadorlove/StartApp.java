/*
 * Drives the app's first launch and prints what a player would see. It queues a push message dated
 * tomorrow on GameServer, starts the main activity, and waits for an alarm to be scheduled. It
 * then runs the SessionCtrl start command and follows the activities it opens until the login
 * dialog appears. Finally it prints every shown dialog's texts and every notification, and saves
 * the login dialog as a PNG.
 */
package com.Tellera.deadorlove;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.cyribex.mujin.sb.emiq_mujin;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/** The start example (README): the app's first screen, as a player sees it. Run with -Dtest=StartApp. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.reset();
        // 86,400,000 ms is 24 hours, so the yyyyMMdd date below is always the next calendar day
        // and the push lies in the future.
        Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
        GameServer.pushes.put(new JSONObject().put("date", new SimpleDateFormat("yyyyMMdd").format(tomorrow))
                .put("datetime", "2000").put("message", "今晚的約會別遲到喔！"));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.INTERNET, permission.ACCESS_NETWORK_STATE,
                permission.ACCESS_WIFI_STATE, permission.READ_PHONE_STATE, permission.WAKE_LOCK, permission.GET_ACCOUNTS);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        emiq_mujin main = Host.start(emiq_mujin.class, null);
        // Waits until the app has scheduled at least one alarm; getNextScheduledAlarm below would
        // return null before that.
        Host.waitFor(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        System.out.println("page loaded: " + shadowOf(main.appView).getLastLoadedUrl());
        System.out.println("alarms: " + shadowOf(alarms).getScheduledAlarms().size() + ", next at "
                + new Date(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime));

        CallbackContext start = main.appView.pluginManager.exec("SessionCtrl", "start", "SessionCtrl1", "[]");
        // The session start asks for two activities in turn; each is started before the next one
        // is asked for.
        Host.startNext();
        Host.startNext();
        Dialog login = Host.dialogWith("box_privacy");
        System.out.println("SessionCtrl.start answered: " + start.isFinished());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) print(d.getWindow().getDecorView(), "dialog: ");
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

        View top = login.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, which a dialog not yet laid out
        // would give; Math.max keeps each side at least 1 pixel.
        Bitmap png = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("top window: target/start.png");
    }

    /**
     * Depth-first walk that prints a TextView's non-empty text, or otherwise a view's content
     * description in brackets, so image-only buttons still show up.
     */
    private static void print(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(prefix + ((TextView) v).getText());
        else if (v.getContentDescription() != null)
            System.out.println(prefix + "[" + v.getContentDescription() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), prefix);
    }
}
