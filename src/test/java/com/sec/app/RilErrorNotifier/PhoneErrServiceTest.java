/*
 * Sends each action through the real receiver and service path by way of Launch.broadcast, then
 * checks what the user sees. That covers toasts, dialog titles and texts, and reboots that follow
 * a button press or a delay. It also covers the shutdown path that binds SecPhoneService and
 * actions that show nothing. Outcomes are steered by system properties, airplane mode and a
 * carrier-feature file, all set inside each test before the broadcast. show counts shown dialogs
 * before and after, so it returns only a dialog the latest broadcast produced. press and reboots
 * together make sure delayed reboot messages and reboot threads have run before a test asserts.
 */
package com.sec.app.RilErrorNotifier;

import static com.sec.app.RilErrorNotifier.Launch.app;
import static com.sec.app.RilErrorNotifier.Launch.broadcast;
import static com.sec.app.RilErrorNotifier.Launch.reboots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneErrServiceTest {
    private static final String ACTION = "com.samsung.intent.action.";

    /**
     * Gives each test a new folder for its feature file and deletes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Broadcasts the action to the app and returns the dialog that this showed, or null. */
    private static AlertDialog show(Intent intent) {
        // getShownDialogs keeps every dialog from earlier in the test, so only a larger count
        // means this broadcast showed one; if it showed several, only the last is returned.
        int before = ShadowDialog.getShownDialogs().size();
        broadcast(intent);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.size() > before ? (AlertDialog) shown.get(shown.size() - 1) : null;
    }

    private static AlertDialog show(String action) {
        return show(new Intent(action));
    }

    private static void assertDialog(String title, String message, AlertDialog dialog) {
        // toString because the title and message are CharSequences, and comparing a String with
        // another CharSequence type through equals fails even when the text matches.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /**
     * Runs the delayed messages after the click, so a reboot the button schedules has been asked
     * for before reboots() is read.
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.runDelayed();
    }

    private static boolean lockHeld() {
        // The receiver's static wake lock; once it is released, the service has reported its start
        // as done.
        return PhoneErrorReceiver.mStartingService.isHeld();
    }

    @Test
    public void errorsShowTheirToasts() {
        String[][] toasts = {{"SMS_FDN_RESTRICTED", app().getString(R.string.sms_fdn_restricted)},
                {"SIM_NOT_INSERTED", app().getString(R.string.sim_not_inserted)},
                {"SDCARD_COPY_ERROR", app().getString(R.string.sdcard_copy_err)},
                {"DATA_COPY_ERROR", app().getString(R.string.data_copy_err)}};
        for (String[] toast : toasts) {
            broadcast(new Intent(ACTION + toast[0]));
            // Each broadcast is checked against the latest toast right away, because later toasts
            // replace it.
            assertEquals(toast[1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(lockHeld());
    }

    @Test
    public void simInitCrashShowsTheSimCrashDialog() {
        assertDialog(app().getString(R.string.sim_crash_title), app().getString(R.string.sim_crash_text),
                show(ACTION + "SIM_INIT_CRASH"));
    }

    @Test
    public void rildResetNamesItsReasonAndLog() {
        // The reason extra fills the title, followed by "!!!", and it also fills the message
        // together with a log path built from the same reason.
        assertDialog("RILD_CRASH!!!", "RILD_CRASH\nPlease get ril log /data/log/dumpstate_RILD_CRASH_date.log",
                show(new Intent(ACTION + "RILD_RESET_ACTION").putExtra("reason", "RILD_CRASH")));
    }

    @Test
    public void phoneAppReset() {
        assertEquals("Phone app reset", shadowOf(show(ACTION + "PHONEAPP_RESET_ACTION")).getTitle());
    }

    @Test
    public void rilTimeoutTellsTheImsModemApart() {
        // Without a modem extra the title is the generic IPC one; modem=IMS switches it.
        assertEquals("IPC communication error", shadowOf(show(ACTION + "RIL_TIMEOUT_ACTION")).getTitle());
        assertEquals("IMS-IPC not responding", shadowOf(
                show(new Intent(ACTION + "RIL_TIMEOUT_ACTION").putExtra("modem", "IMS"))).getTitle());
    }

    @Test
    public void noSimShowsSimRemoved() {
        assertDialog(app().getString(R.string.sim_removed_title), app().getString(R.string.sim_removed_text),
                show(ACTION + "NO_SIM_NOTY"));
    }

    @Test
    public void noSimFollowsCountryShutdownAndPinMode() {
        SystemProperties.set("ro.csc.country_code", "KOREA");
        // The country code KOREA switches to the USIM strings.
        assertDialog(app().getString(R.string.usim_removed_title), app().getString(R.string.usim_removed_text),
                show(ACTION + "NO_SIM_NOTY"));
        SystemProperties.set("sys.deviceOffReq", "1");
        // sys.deviceOffReq=1 suppresses the dialog; after it is reset to 0, ril.pin_mode=4 also
        // suppresses it.
        assertNull(show(ACTION + "NO_SIM_NOTY"));
        SystemProperties.set("sys.deviceOffReq", "0");
        SystemProperties.set("ril.pin_mode", "4");
        assertNull(show(ACTION + "NO_SIM_NOTY"));
    }

    @Test
    public void dataRouterDisplayShowsItsExtras() {
        // The index extra becomes the title, and msg1 and msg2 are joined by a newline.
        assertDialog("3", "first\nsecond", show(new Intent(ACTION + "DATA_ROUTER_DISPLAY")
                .putExtra("index", "3").putExtra("msg1", "first").putExtra("msg2", "second")));
    }

    @Test
    public void persoBlockedAsksARebootWhereTheFeatureIsOn() throws Exception {
        // With no feature file, CscFeature reports the feature off, so no dialog appears.
        assertNull(show(ACTION + "RIL_PERSO_BLOCKED"));
        File features = folder.newFile();
        Files.writeString(features.toPath(), "CscFeature_RIL_NetworkLockRebootDialog=true\n");
        SystemProperties.set("csc.feature.file", features.getPath());
        AlertDialog dialog = show(ACTION + "RIL_PERSO_BLOCKED");
        assertDialog(app().getString(R.string.perso_blocked_title),
                app().getString(R.string.perso_blocked_text_maxtimes), dialog);
        press(dialog);
        // The OK press leads to a reboot with the reason "NO SIM".
        assertEquals(List.of("NO SIM"), reboots());
    }

    @Test
    public void modemRfsError() {
        assertEquals("MODEM RFS error", shadowOf(show(ACTION + "MODEM_RFS_ERROR")).getTitle());
    }

    @Test
    public void simRefreshRebootsThreeSecondsLater() throws Exception {
        // REFRESH_SIM_RESET shows no dialog but still schedules a reboot, as the two reasons after
        // runDelayed show.
        assertNull(show(ACTION + "REFRESH_SIM_RESET"));
        assertDialog(app().getString(R.string.sim_refresh_title), app().getString(R.string.sim_refresh_text),
                show(ACTION + "REFRESH_RESET_FAIL"));
        // Before the delayed messages run, neither action has rebooted.
        assertTrue(reboots().isEmpty());
        Launch.runDelayed();
        assertEquals(List.of("NO SIM", "NO SIM"), reboots());
    }

    @Test
    public void notKddiCardShowsNetworkLock() {
        assertDialog(app().getString(R.string.network_lock_title), app().getString(R.string.network_lock_text),
                show("android.intent.action.BOOT_NOT_KDDI_CARD_NOTY"));
    }

    @Test
    public void imeiCertFailRebootsOnlyWhenARestartIsNeeded() throws Exception {
        AlertDialog dialog = show(new Intent(ACTION + "IMEI_CERT_FAIL").putExtra("needrestart", false));
        assertEquals("Security Error", shadowOf(dialog).getTitle());
        // The button reads "Reboot" even when needrestart is false, yet pressing it then asks for
        // no reboot.
        assertEquals("Reboot", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        press(dialog);
        assertTrue(reboots().isEmpty());
        press(show(new Intent(ACTION + "IMEI_CERT_FAIL").putExtra("needrestart", true)));
        // One reason only, because the first press added none.
        assertEquals(List.of("NO SIM"), reboots());
    }

    @Test
    public void secureLockRebootsOnOk() throws Exception {
        AlertDialog dialog = show(ACTION + "SECURE_LOCK_REBOOT");
        assertDialog(app().getString(R.string.secure_lock_not_reboot_title),
                app().getString(R.string.secure_lock_text), dialog);
        press(dialog);
        assertEquals(List.of("NO SIM"), reboots());
    }

    @Test
    public void secureLockDoesNotRebootOn310260() throws Exception {
        // With this operator numeric, the message switches to the secure_lock_title string and OK
        // asks for no reboot.
        SystemProperties.set("gsm.sim.operator.numeric", "310260");
        AlertDialog dialog = show(ACTION + "SECURE_LOCK_REBOOT");
        assertDialog(app().getString(R.string.secure_lock_not_reboot_title),
                app().getString(R.string.secure_lock_title), dialog);
        press(dialog);
        assertTrue(reboots().isEmpty());
    }

    @Test
    public void shutdownInAirplaneModeTurnsTheModemOffThroughThePhoneService() {
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        SystemProperties.set("ro.baseband", "mdm");
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // With airplane mode on and the baseband property set to "mdm", shutdown binds
        // SecPhoneService and sends one request, whose bytes it logs. The one unbound connection
        // shows the service let go of the bind afterwards.
        assertEquals("request [17, 96, 0, 4]", ShadowLog.getLogsForTag("SecPhoneService").get(0).msg);
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
        assertFalse(lockHeld());
    }

    @Test
    public void shutdownFinishesAtOnceWhenThePhoneServiceCannotBeBound() {
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        SystemProperties.set("ro.baseband", "apq");
        shadowOf(app()).declareComponentUnbindable(Launch.SEC_PHONE);
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // When the bind fails, no request is sent, and the lock is released anyway.
        assertTrue(ShadowLog.getLogsForTag("SecPhoneService").isEmpty());
        assertFalse(lockHeld());
    }

    @Test
    public void quietActionsShowNothingAndFinish() {
        // Neither action shows a dialog or a toast, and the start is still reported done each
        // time.
        for (String action : new String[] {ACTION + "RIL_PERM_BLOCKED", Intent.ACTION_TIME_CHANGED}) {
            assertNull(show(action));
            assertFalse(lockHeld());
        }
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
