/*
 * Holds the shared plumbing for every test here, as well as the property-driven run. broadcast
 * wires SecPhoneService's binder in, sends the intent and drains the loopers. It then builds
 * PhoneErrService itself with the intent the receiver asked to start, because Robolectric only
 * records service starts and never runs them. settle, runDelayed and reboots are the three ways
 * time moves: idle every live looper, advance the main clock ten minutes, or sleep for threads no
 * looper drives. report reads Robolectric's records, so what it prints is cumulative, except for
 * started activities, which it consumes.
 */
package com.sec.app.RilErrorNotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.Button;

import com.sec.phone.SecPhoneService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, which does the host's part: -Daction (with -Dextras) is broadcast
 * to the app, -Dscreen=crash starts the crash screen with -Dextras instead. -Dprops sets system
 * properties, -Dairplane=1 airplane mode, -Dpress=ok presses the shown dialog's positive button.
 * Extras and properties are comma-separated name=value pairs; extras true and false are booleans.
 * Prints what the app showed at once, then after its delayed messages have run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Component that the service binds to when it talks to the phone service; tests also pass it
     * to declareComponentUnbindable to make that bind fail.
     */
    static final ComponentName SEC_PHONE =
            new ComponentName("com.sec.phone", "com.sec.phone.SecPhoneService");
    /**
     * Each hand-run start command gets the next id (1, 2, 3, ...), so no two starts in one JVM
     * share an id.
     */
    private static int sStartId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Broadcasts the intent to the app, then runs the service start that the receiver asked for. */
    static void broadcast(Intent intent) {
        // Registered before the broadcast, so any bindService to SEC_PHONE during the handling
        // connects to a freshly set up SecPhoneService's Messenger binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(SEC_PHONE,
                Robolectric.setupService(SecPhoneService.class).onBind(null));
        app().sendBroadcast(intent);
        settle();
        // Only the earliest recorded start is taken and run; if the receiver asked for more than
        // one, the rest stay queued for the next call.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(PhoneErrService.class, started).create()
                    .startCommand(0, ++sStartId);
            // The service's onStartCommand may post work to its own thread or the main looper, so
            // those are drained again before returning.
            settle();
        }
    }

    /** Runs the main looper and the service thread until neither has work left. */
    static void settle() {
        // Idling one looper can post work onto another, for example a service thread posting back
        // to the main thread, so five passes let such hand-offs finish; a chain longer than five
        // hops stays pending. Loopers whose threads have ended are skipped.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Runs the delayed messages: the reboot delays and the crash screen's ten minutes. */
    static void runDelayed() {
        // Advances the main looper's clock by ten minutes and runs every message due within it;
        // anything posted for later still waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        settle();
    }

    /** The reboots asked for, once the threads that ask have had time to run. */
    static List<String> reboots() throws InterruptedException {
        // A fixed wait rather than a join: a reboot asked for more than 200 ms later is missed.
        // The list holds every reason recorded so far, which is why tests compare whole lists.
        Thread.sleep(200);
        return shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .getRebootReasons();
    }

    /**
     * For example "modem=IMS,needrestart=true" gives the string extra modem="IMS" and the boolean
     * needrestart=true. Numbers stay strings, the split limit keeps a later '=' inside the value
     * ("a=b=c" puts "b=c" under a), and pieces without '=' are skipped, including the single empty
     * piece that an empty string gives.
     */
    static void putExtras(Intent intent, String pairs) {
        for (String pair : pairs.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            if (kv[1].equals("true") || kv[1].equals("false")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // An empty or missing -Dprops splits to one empty entry, which has no '=' and sets
        // nothing.
        for (String pair : System.getProperty("props", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) SystemProperties.set(kv[0], kv[1]);
        }
        // A non-numeric -Dairplane throws NumberFormatException before anything runs.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                Integer.parseInt(System.getProperty("airplane", "0")));
        Intent intent = new Intent(System.getProperty("action"));
        putExtras(intent, System.getProperty("extras", ""));
        // setup() runs the activity through create, start and resume, so the crash screen reads
        // the extras directly and the receiver and service are not involved.
        if ("crash".equals(System.getProperty("screen"))) {
            Robolectric.buildActivity(PhoneCrashNotifier.class, intent).setup();
            settle();
        } else {
            broadcast(intent);
        }
        // The cast also holds for the crash screen, because ProgressDialog extends AlertDialog.
        if ("ok".equals(System.getProperty("press")) && ShadowDialog.getLatestDialog() != null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            settle();
        }
        report("at once");
        // The second report repeats everything from the first, because toasts, dialogs,
        // notifications, reboots and logs accumulate; only started activities are consumed by the
        // first report.
        runDelayed();
        report("after the delayed messages");
    }

    private static void report(String when) throws InterruptedException {
        System.out.println("== " + when);
        // Only the latest toast is printed, even if several were shown.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            // Dismissed dialogs are still listed and marked, and the button part appears only when
            // the positive button exists and has text.
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | "
                    + shadowOf((AlertDialog) dialog).getMessage()
                    + (ok != null && ok.getText().length() > 0 ? " | button " + ok.getText() : "")
                    + (dialog.isShowing() ? "" : " (dismissed)"));
        }
        NotificationManager nm =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.tickerText + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        // Each call waits another 200 ms first.
        for (String reason : reboots()) {
            System.out.println("reboot asked: " + reason);
        }
        // getNextStartedActivity removes each activity it returns, so an activity printed here
        // won't appear in a later report.
        while (shadowOf(app()).peekNextStartedActivity() != null) {
            System.out.println("activity started: " + shadowOf(app()).getNextStartedActivity());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SecPhoneService")) {
            System.out.println("phone service: " + item.msg);
        }
        // Only the most recently created wake lock is checked.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        System.out.println("wake lock held: " + (lock != null && lock.isHeld()));
    }
}
