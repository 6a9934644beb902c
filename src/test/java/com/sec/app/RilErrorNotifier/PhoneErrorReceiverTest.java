/*
 * Checks the receiver without running the service on its own. An action it forwards reaches
 * PhoneErrService with its action, its extras and the ordered broadcast's result code. The
 * receiver's static wake lock stays held until that service start actually runs. FACTORYRESET is
 * not forwarded: it starts an activity in another package, or logs ActivityNotFoundException when
 * none resolves.
 */
package com.sec.app.RilErrorNotifier;

import static com.sec.app.RilErrorNotifier.Launch.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneErrorReceiverTest {
    @Test
    public void forwardsToTheServiceUnderAWakeLockUntilTheStartIsDone() {
        if (PhoneErrorReceiver.mStartingService != null) {
            PhoneErrorReceiver.mStartingService.release(); // the lock is static: drop one left held before
        }
        Intent intent = new Intent("com.samsung.intent.action.RIL_TIMEOUT_ACTION").putExtra("modem", "IMS");
        // The initial result code 7 is what arrives in the service intent as the "result" extra.
        app().sendOrderedBroadcast(intent, null, null, null, 7, null, null);
        Launch.settle();

        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(new ComponentName(app(), PhoneErrService.class), started.getComponent());
        assertEquals(intent.getAction(), started.getAction());
        assertEquals("IMS", started.getStringExtra("modem"));
        assertEquals(7, started.getIntExtra("result", 0));
        // Still held because only the start was recorded and the service has not run yet.
        assertTrue(PhoneErrorReceiver.mStartingService.isHeld());

        // Running the start command is what releases the lock.
        Robolectric.buildService(PhoneErrService.class, started).create().startCommand(0, 1);
        Launch.settle();
        assertFalse(PhoneErrorReceiver.mStartingService.isHeld());
    }

    @Test
    public void factoryResetStartsTheFactoryAppOrLogsThatItIsMissing() throws Exception {
        ComponentName factoryReset =
                new ComponentName("com.sec.factory", "com.sec.factory.sysdump.FactoryReset");
        // Makes startActivity throw ActivityNotFoundException when nothing resolves, which the
        // receiver catches and logs under its tag.
        shadowOf(app()).checkActivities(true);
        app().sendBroadcast(new Intent("com.samsung.intent.action.FACTORYRESET"));
        Launch.settle();
        assertTrue(ShadowLog.getLogsForTag("PhoneErrorReceiver").stream()
                .anyMatch(log -> log.msg.startsWith("ActivityNotFoundException")));

        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // Adding the component with a MAIN filter lets the same broadcast resolve and start it.
        pm.addActivityIfNotPresent(factoryReset);
        pm.addIntentFilterForActivity(factoryReset, new IntentFilter(Intent.ACTION_MAIN));
        app().sendBroadcast(new Intent("com.samsung.intent.action.FACTORYRESET"));
        Launch.settle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(factoryReset, started.getComponent());
        // The new-task flag is needed because the activity is started from a receiver context
        // rather than from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // FACTORYRESET is handled in the receiver, so no service start is recorded.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
