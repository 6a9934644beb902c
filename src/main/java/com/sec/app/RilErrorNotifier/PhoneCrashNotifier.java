/*
 * Shows a modem or HSIC crash alert and can reboot the device on request. A title and message
 * arrive either in the launching intent or in a later CP_CRASH broadcast. The title is mapped to a
 * handler message code, and the handler runs displayCrashInfo on the main thread. displayCrashInfo
 * posts a notification, shows an indeterminate progress dialog, holds a screen wake lock and
 * schedules a timed dismissal. Dismissing the dialog releases the lock. onCreate must build the
 * wake lock and dialog before any queued code is handled.
 */
package com.sec.app.RilErrorNotifier;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;

public class PhoneCrashNotifier extends Activity {
    /**
     * Crash kind that picks the handler code, such as "cpcrash".
     */
    String title;
    /**
     * Body text for the notification and dialog; the value "DeviceReset" triggers a reboot when no
     * title matches.
     */
    String errorInfo;
    private Message msg;
    private ProgressDialog progressDialog = null;
    private PowerManager.WakeLock mWakeLock;
    private IntentFilter mIntentFilter;
    /**
     * Static, so each onCreate overwrites it and DeviceReset uses the value stored last.
     */
    private static PowerManager mPowerManager;

    public void displayCrashInfo(int crashType) {
        String tickerText = "";
        Notification.Builder notiBuilder;
        NotificationManager notificationManager = null;
        // A fixed id, so each new crash replaces the previous notification rather than adding
        // another.
        int NOTIFY_ID = 1;
        String msgText = "Doing Modem RAM Dump! \n Do not touch anything for 10 minutes. \n";

        // Only 1004 changes the dialog prefix, to a "done" text; an unknown code leaves the ticker
        // and title empty.
        switch (crashType) {
            case 1001:
                tickerText = "MODEM CRASH!!";
                break;
            case 1002:
                tickerText = "HSIC CRASH!!";
                break;
            case 1003:
                tickerText = "MODEM CRASH WATCHDOG!!";
                break;
            case 1004:
                tickerText = "MODEM CRASH!!";
                msgText = "Modem RAM Dump Done! \n Crash reason :";
                break;
            default:
                break;
        }
        // errorInfo comes straight from an intent extra, so it may be null here.
        notiBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_settings_warning)
                .setTicker(tickerText)
                .setContentTitle(tickerText)
                .setContentText(errorInfo)
                .setAutoCancel(true);
        // The expanded view shows the whole errorInfo, which the one-line content text may cut
        // off.
        Notification.BigTextStyle notiStyle = new Notification.BigTextStyle();
        notiStyle.setSummaryText(tickerText);
        notiStyle.setBigContentTitle(tickerText);
        notiStyle.bigText(errorInfo);
        notiBuilder.setStyle(notiStyle);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, notiBuilder.build());
        progressDialog.setTitle(tickerText);
        // For example, code 1004 with errorInfo "X" gives "Modem RAM Dump Done! \n Crash reason
        // :X".
        progressDialog.setMessage(msgText + errorInfo);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        // dismiss the dialog after 10 minutes
        mHandler.sendEmptyMessageDelayed(1100, 600000L);
        // A wake lock is reference-counted by default, so a second acquire would need a second
        // release; the dismiss listener releases only once.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and ON_AFTER_RELEASE keeps it
        // on briefly after release.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Phone_crash");
        title = getIntent().getStringExtra("title");
        errorInfo = getIntent().getStringExtra("message");
        setContentView(R.layout.main);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.CP_CRASH");
        // Only a sender that may reboot the device can ask for a DeviceReset.
        registerReceiver(mReceiver, mIntentFilter, android.Manifest.permission.REBOOT, null);
        progressDialog = new ProgressDialog(PhoneCrashNotifier.this);
        // Runs on every dismissal, whether from the user, the 1100 timeout, a new broadcast or
        // onDestroy.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        });

        // Posting to the handler defers displayCrashInfo until after onCreate returns and the
        // dialog exists.
        if ("cpcrash".equals(title)) {
            msg = mHandler.obtainMessage(1001);
            msg.sendToTarget();
        } else if ("hsiccrash".equals(title)) {
            msg = mHandler.obtainMessage(1002);
            msg.sendToTarget();
        } else if ("cpcrashwatchdog".equals(title)) {
            msg = mHandler.obtainMessage(1003);
            msg.sendToTarget();
        } else if ("trtbcpcrash".equals(title)) {
            msg = mHandler.obtainMessage(1004);
            msg.sendToTarget();
        } else if ("DeviceReset".equals(errorInfo)) {
            DeviceReset();
        }

        Log.i("CrashNotifier", "onCreate");
    }

    public void DeviceReset() {
        // Only eng builds write this property before rebooting.
        if ("eng".equals(Build.TYPE)) {
            SystemProperties.set("persist.sys.shutdown", "PCNF");
        }
        // Runs the reboot off the main thread.
        Thread dialogThread = new Thread(new Runnable() {
            public void run() {
                Log.e("CrashNotifier", "reboot");
                mPowerManager.reboot("");
            }
        });
        dialogThread.start();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        // Drops queued crash and timeout messages, so none touches the dialog after destruction.
        mHandler.removeCallbacksAndMessages(null);
        progressDialog.dismiss();
        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.w("CrashNotifier", "receive CP CRASH Information");
                title = intent.getStringExtra("title");
                errorInfo = intent.getStringExtra("message");

                // Clears the old dialog and its pending timeout, so the new crash gets a full
                // wait; the listener releases the lock, and displayCrashInfo takes it again.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    mHandler.removeMessages(1100);
                }

                if ("cpcrash".equals(title)) {
                    msg = mHandler.obtainMessage(1001);
                    msg.sendToTarget();
                } else if ("hsiccrash".equals(title)) {
                    msg = mHandler.obtainMessage(1002);
                    msg.sendToTarget();
                } else if ("cpcrashwatchdog".equals(title)) {
                    msg = mHandler.obtainMessage(1003);
                    msg.sendToTarget();
                } else if ("trtbcpcrash".equals(title)) {
                    msg = mHandler.obtainMessage(1004);
                    msg.sendToTarget();
                } else if ("DeviceReset".equals(errorInfo)) {
                    DeviceReset();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created without a Looper on the main thread, so it binds to that thread's looper, where the
     * dialog calls must run.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    displayCrashInfo(1001);
                    break;
                case 1002:
                    displayCrashInfo(1002);
                    break;
                case 1003:
                    displayCrashInfo(1003);
                    break;
                case 1004:
                    displayCrashInfo(1004);
                    break;
                // The delayed timeout posted by displayCrashInfo; an IllegalArgumentException from
                // dismissing is caught and only logged.
                case 1100:
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
