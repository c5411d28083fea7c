package com.Tellera.deadorlove;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ZallaVio.ISGameSDK.ISGame;
import com.ZallaVio.ISGameSDK.ISGameListener;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Servers;

/** The tests' host: starts the stand-in servers and activities, waits for async work, reads dialogs. */
public final class Host {
    /** Starts the servers with fresh state and clears the app's singletons left by an earlier test. */
    public static void reset() throws Exception {
        settle(); // an earlier test's AsyncTasks end before this test begins
        Servers.start();
        set("com.ZallaVio.ISGameSDK.ISGame", "mThisInstance", null);
        set("com.ZallaVio.ISGameSDK.ISGame", "mCurActivity", null);
        set("com.ZallaVio.ISGameSDK.ISGame", "mListener", null);
        set("com.ZallaVio.ISGameSDK.ISGame", "isFullscreen", false);
        set("com.ZallaVio.ISGameSDK.Constants", "ORIENTATION", 0);
        set("com.zallavio.plugins.PluginsMain", "instance", null);
        set("jp.cyribex.pluginUtils.PrefManager", "suffix_setted", false);
        // isLoaded is an instance field of the PrefManager singleton held in "single", so it is
        // reset through that object.
        Class<?> prefs = Class.forName("jp.cyribex.pluginUtils.PrefManager");
        Field single = prefs.getDeclaredField("single");
        single.setAccessible(true);
        prefs.getField("isLoaded").set(single.get(null), false);
        set("com.facebook.AccessToken", "current", null);
        // Drops Graph responses registered by an earlier test.
        com.facebook.GraphRequest.GRAPH.clear();
    }

    /** Waits until the AsyncTasks started so far, and those that their results start, have ended. */
    public static void settle() throws Exception {
        // Each round runs queued AsyncTasks, then main-looper callbacks that may queue more; three
        // rounds cover chains up to that depth.
        for (int i = 0; i < 3; i++) {
            FutureTask<Object> marker = new FutureTask<>(() -> null);
            // The serial executor runs tasks in order, so the marker ends only after every task
            // queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(20, TimeUnit.SECONDS);
            // Exceptions from app callbacks on the looper are ignored so that settle itself does
            // not fail.
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** ISGame on a plain activity, its listener keeping each callback's last arguments (one argument as it is). */
    public static ISGame game(Map<String, Object> got) {
        ISGame game = ISGame.getInstance(start(Activity.class, null));
        // One argument is stored as is and several as a list, e.g. autoSharingCallback(true, "")
        // is stored as [true, ""].
        game.setListener((ISGameListener) Proxy.newProxyInstance(ISGameListener.class.getClassLoader(),
                new Class<?>[] {ISGameListener.class}, (p, m, a) -> got.put(m.getName(), a.length == 1 ? a[0] : Arrays.asList(a))));
        return game;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the app asked for last; fails when there is none. */
    @SuppressWarnings("unchecked")
    public static Activity startNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents with no component, such as implicit view intents, are skipped because start
        // needs a class.
        while (intent != null && intent.getComponent() == null)
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Runs the main looper until the condition holds, while background work goes on; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The pause lets background threads make progress between looper runs.
            Thread.sleep(20);
        }
    }

    /** Waits until a dialog holding the view with this id name shows, and returns it. */
    public static Dialog dialogWith(String idName) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            // If several showing dialogs hold the view, the last one found is returned.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d.findViewById(id(idName)) != null) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    public static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of an AlertDialog. */
    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Clicks the view of the dialog's layout that has this resource id name. */
    public static void click(Dialog dialog, String idName) {
        View v = dialog.findViewById(id(idName));
        assertTrue(idName + " not shown", v != null);
        v.performClick();
    }

    public static String text(Dialog dialog, String idName) {
        return ((TextView) dialog.findViewById(id(idName))).getText().toString();
    }

    public static int id(String name) {
        // An unknown name gives 0, and findViewById then returns null.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.Tellera.deadorlove");
    }
}
