/*
 * Checks the crash screen activity: the dialog and notification it builds from the title and
 * message extras, and the wake lock that is held until the ten-minute timer dismisses the dialog.
 * It also checks that a CP_CRASH broadcast rewrites the dialog that is showing rather than opening
 * a new one. Finally, it checks that a DeviceReset message asks for a reboot unless the sender is
 * not allowed to. start builds a new activity each time and hands back whatever dialog was shown
 * last.
 */
package com.sec.app.RilErrorNotifier;

import static com.sec.app.RilErrorNotifier.Launch.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneCrashNotifierTest {
    /**
     * Returns null if the activity showed no dialog; settle runs any work the activity posted
     * while starting.
     */
    private static ProgressDialog start(String title, String message) {
        Robolectric.buildActivity(PhoneCrashNotifier.class, new Intent(app(), PhoneCrashNotifier.class)
                .putExtra("title", title).putExtra("message", message)).setup();
        Launch.settle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void modemCrashNotifiesAndShowsTheRamDumpForTenMinutes() {
        // The title "cpcrash" becomes "MODEM CRASH!!", and the message is appended after the fixed
        // RAM-dump text.
        ProgressDialog dialog = start("cpcrash", "abort in rrc");
        Notification notification = shadowOf((NotificationManager)
                app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("MODEM CRASH!!", notification.tickerText);
        assertEquals("MODEM CRASH!!", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("abort in rrc", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.ic_settings_warning, notification.getSmallIcon().getResId());
        assertEquals("MODEM CRASH!!", shadowOf(dialog).getTitle());
        assertEquals("Doing Modem RAM Dump! \n Do not touch anything for 10 minutes. \nabort in rrc",
                shadowOf(dialog).getMessage());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(dialog.isShowing());
        // Ten minutes of delayed messages dismiss the dialog and release the lock, which was held
        // while the dialog showed.
        Launch.runDelayed();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aNewCrashReplacesTheDialog() {
        // "hsiccrash" maps to "HSIC CRASH!!".
        ProgressDialog dialog = start("hsiccrash", "link lost");
        assertEquals("HSIC CRASH!!", shadowOf(dialog).getTitle());
        app().sendBroadcast(new Intent("android.intent.action.CP_CRASH")
                .putExtra("title", "trtbcpcrash").putExtra("message", "abort in rrc"));
        // The broadcast reaches the running activity. The same dialog object stays showing but
        // takes the new title, since "trtbcpcrash" also maps to "MODEM CRASH!!", and it switches
        // to the "Done" wording with the crash reason.
        Launch.settle();
        assertTrue(dialog.isShowing());
        assertEquals("MODEM CRASH!!", shadowOf(dialog).getTitle());
        assertEquals("Modem RAM Dump Done! \n Crash reason :abort in rrc", shadowOf(dialog).getMessage());
    }

    @Test
    public void deviceResetRebootsAndMarksEngBuilds() throws Exception {
        // With no title and the default build type, the reboot reason is empty and
        // persist.sys.shutdown is left unset.
        start(null, "DeviceReset");
        assertEquals(List.of(""), Launch.reboots());
        assertEquals("", SystemProperties.get("persist.sys.shutdown"));
        ShadowBuild.setType("eng");
        start(null, "DeviceReset");
        // Only on the eng build type is "PCNF" written before the reboot; reboots now lists two,
        // because the list keeps every reason from this test.
        assertEquals("PCNF", SystemProperties.get("persist.sys.shutdown"));
        assertEquals(List.of("", ""), Launch.reboots());
        // An app that may not reboot sends the reset: nothing happens.
        PackageInfo outsider = new PackageInfo();
        outsider.packageName = "com.outsider";
        shadowOf(app().getPackageManager()).installPackage(outsider);
        app().createPackageContext("com.outsider", 0).sendBroadcast(
                new Intent("android.intent.action.CP_CRASH").putExtra("message", "DeviceReset"));
        Launch.settle();
        // The list still holds the two earlier reasons and nothing new.
        assertEquals(List.of("", ""), Launch.reboots());
    }
}
