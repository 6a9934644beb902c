/*
 * Turns radio and SIM error broadcasts into toasts, dialogs and delayed reboots, and sends a short
 * raw request to a bound service at shutdown. Each start intent is queued on a low-priority worker
 * thread, where ServiceHandler maps the action to an error number. handleSmsError then posts that
 * number to mToastHandler, which runs on the service's main thread and builds all the UI. Every
 * reboot is posted as message 200 after a delay and then runs on a RebootThread. Each start id is
 * released through PhoneErrorReceiver.finishStartingService, either right away or, for shutdown,
 * when the bind-request-reply exchange in handleShutdown ends.
 */
package com.sec.app.RilErrorNotifier;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.sec.android.app.CscFeature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PhoneErrService extends Service {
    /**
     * Looper of the worker HandlerThread; onDestroy quits it, which ends that thread.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private KeyguardManager mKeyguardManager;
    private SecPhoneServiceConnection mSecPhoneServiceConnection;
    private Context mContext = null;
    /**
     * Holds the last dialog from showAlertOncePanel so a second one is not stacked while the first
     * is still on screen.
     */
    private AlertDialog alertOnceDialog =  null;
    /**
     * Static, so once set it stays set for the life of the process, even across new service
     * instances; only the RIL_PERM_BLOCKED branch reads or writes it.
     */
    private static boolean SIM_BLOCKED_INTENT_RECEIVED = false;

    /**
     * mTitle and mString are written on the worker thread just before handleSmsError(6) or (10),
     * which copies them into the posted message.
     */
    private String mTitle;
    private String mString;
    /**
     * Read from the "result" extra, defaulting to 0, and only logged.
     */
    private int mResultCode;
    /**
     * Set from the IMEI_CERT_FAIL intent and read only when the IMEI dialog's button is clicked,
     * so the value from the latest intent wins.
     */
    private boolean mNeedRestartAfterWarning = false;

    @Override
    public void onCreate() {
        Log.v("PhoneErrService", "Creating SmsReceiverService");

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  It also needs to handle
        // time consuming tasks to prevent ANR (application not responding)
        HandlerThread thread = new HandlerThread("PhoneErrService",
                Process.THREAD_PRIORITY_LOWEST);
        // start() must come before getLooper(), which returns null for a thread that is not
        // running and otherwise waits until the looper exists.
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // The connection's response messenger wraps this same worker handler, so anything the
        // bound service sends back re-enters ServiceHandler.handleMessage.
        mSecPhoneServiceConnection = new SecPhoneServiceConnection(mServiceHandler);
        mKeyguardManager = (KeyguardManager)
                getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent is ignored: no message is queued and that startId is never passed to
        // finishStartingService.
        if (intent != null) {
            Log.v("PhoneErrService", "Starting #" + startId + ": " + intent.getExtras());

            mResultCode = intent.getIntExtra("result", 0);
            Log.i("PhoneErrService", "mResultCode: " + mResultCode);

            // obtainMessage() leaves what at 0, and the shutdown path depends on that because
            // handleShutdown treats what 0 as its first step.
            Message msg = mServiceHandler.obtainMessage();
            // The startId rides in arg1 so it can be handed back to finishStartingService,
            // including after the Message.obtain copies made in the shutdown steps.
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDestroy() {
        Log.v("PhoneErrService", "Destroying PhoneErrorReceiverService");

        // Messages still queued on the worker thread are dropped once its looper quits.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    /**
     * Runs on the worker thread and dispatches on the intent action only, never on msg.what; the
     * shutdown steps re-enter here with what 112 and 113 and still reach shutdownMDMModem through
     * the copied intent.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v("PhoneErrService", "Handling incoming message: " + msg);

            int serviceId = msg.arg1;
            Intent intent = (Intent)msg.obj;

            // Actions that match no branch post no UI but still reach the finishStartingService
            // call at the end.
            if ("com.samsung.intent.action.SMS_FDN_RESTRICTED".equals(intent.getAction())) {
                handleSmsError(1);
            }
            else if ("com.samsung.intent.action.SIM_NOT_INSERTED".equals(intent.getAction())) {
                handleSmsError(2);
            }
            else if ("com.samsung.intent.action.SDCARD_COPY_ERROR".equals(intent.getAction())) {
                handleSmsError(3);
            }
            else if ("com.samsung.intent.action.DATA_COPY_ERROR".equals(intent.getAction())) {
                handleSmsError(4);
            }
            else if ("com.samsung.intent.action.SIM_INIT_CRASH".equals(intent.getAction())) {
                handleSmsError(5);
                // The error is already posted when this check runs; the return only skips
                // finishStartingService when ril.pin_mode is "4".
                if("4".equals(SystemProperties.get("ril.pin_mode"))) return;
            }
            else if ("com.samsung.intent.action.RILD_RESET_ACTION".equals(intent.getAction())) {
                // String concatenation turns a missing "reason" extra into the text "null" in both
                // title and body.
                mTitle = intent.getStringExtra("reason") + "!!!" ;
                mString = intent.getStringExtra("reason")+ "\nPlease get ril log /data/log/dumpstate_"+intent.getStringExtra("reason")+"_date.log";
                handleSmsError(6);
            }
            else if ("com.samsung.intent.action.PHONEAPP_RESET_ACTION".equals(intent.getAction())) {
                handleSmsError(7);
            }
            else if ("com.samsung.intent.action.RIL_TIMEOUT_ACTION".equals(intent.getAction())) {
                String modem_type = intent.getStringExtra("modem");
                // Any modem value other than "IMS", including a missing extra, picks error 8.
                if("IMS".equals(modem_type)) {
                    handleSmsError(202);
                } else {
                    handleSmsError(8);
                }
            }
            else if ("com.samsung.intent.action.NO_SIM_NOTY".equals(intent.getAction())) {
                // Error 9 is posted only when ril.pin_mode is not "4" and sys.deviceOffReq is not
                // "1"; in the pin_mode case the start is also left unfinished here.
                String powerOff = SystemProperties.get("sys.deviceOffReq");
                if("4".equals(SystemProperties.get("ril.pin_mode"))) return;
                if(!powerOff.equals("1")) {
                    handleSmsError(9);
                }
            }
            else if ("com.samsung.intent.action.DATA_ROUTER_DISPLAY".equals(intent.getAction())) {
                Log.v("PhoneErrService", "DATA_ROUTER_DISPLAY_ACTION 1: " + intent.getStringExtra("msg1"));
                Log.v("PhoneErrService", "DATA_ROUTER_DISPLAY_ACTION 2: " + intent.getStringExtra("msg2"));
                Log.v("PhoneErrService", "DATA_ROUTER_DISPLAY_ACTION 3: " + intent.getStringExtra("index"));

                // The "index" extra becomes the title, and msg1 and msg2 are joined by a newline
                // as the body.
                mTitle = intent.getStringExtra("index");
                mString = intent.getStringExtra("msg1") + "\n" + intent.getStringExtra("msg2");
                handleSmsError(10);
            }
            else if ("com.samsung.intent.action.RIL_PERM_BLOCKED".equals(intent.getAction())) {
                // The static flag lets this action post message 99 at most once per process.
                if(!SIM_BLOCKED_INTENT_RECEIVED) {
                    SIM_BLOCKED_INTENT_RECEIVED = true;
                    mToastHandler.sendEmptyMessage(99);
                }
            }
            else if ("com.samsung.intent.action.RIL_PERSO_BLOCKED".equals(intent.getAction())) {
                    // Posted on every such intent; the handler shows the reboot dialog only when a
                    // CSC feature flag is enabled.
                    mToastHandler.sendEmptyMessage(98);
            }
            else if ("com.samsung.intent.action.MODEM_RFS_ERROR".equals(intent.getAction())) {
                handleSmsError(11);
            }
            else if ("com.samsung.intent.action.REFRESH_SIM_RESET".equals(intent.getAction())) {
                handleSmsError(110);
            }
            else if ("com.samsung.intent.action.REFRESHRESET".equals(intent.getAction()) ||
                       "com.samsung.intent.action.REFRESH_RESET_FAIL".equals(intent.getAction())) {
                handleSmsError(111);
            }
            else if ("android.intent.action.BOOT_NOT_KDDI_CARD_NOTY".equals(intent.getAction())) {
                handleSmsError(120);
            }
            else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            }
            else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                // The return leaves the start id to handleShutdown, which calls
                // finishStartingService once the exchange ends.
                shutdownMDMModem(msg);
                return;
            }
            else if ("com.samsung.intent.action.IMEI_CERT_FAIL".equals(intent.getAction())) {
                // Defaults to false when the extra is missing.
                mNeedRestartAfterWarning = intent.getBooleanExtra("needrestart",false);
                mToastHandler.sendEmptyMessage(114);
            }
            else if ("com.samsung.intent.action.SECURE_LOCK_REBOOT".equals(intent.getAction())) {
                // The return skips finishStartingService for this start.
                mToastHandler.sendEmptyMessage(201);
                return;
            }

            PhoneErrorReceiver.finishStartingService(PhoneErrService.this, serviceId);
        }
    }


    /**
     * Hops from the worker thread to the main thread by posting the error number as the same what
     * value; numbers with no case post nothing.
     */
    private void handleSmsError(int errorNo) {
        switch (errorNo) {
        case 1:  // non-FDN number not allowed
            mToastHandler.sendEmptyMessage(1);
            break;
        case 2: //Sim not inserted
            mToastHandler.sendEmptyMessage(2);
            break;
        case 3: //Log copy failed
            mToastHandler.sendEmptyMessage(3);
            break;
        case 4: // Data Copy failed
            mToastHandler.sendEmptyMessage(4);
            break;
        case 5:
            mToastHandler.sendEmptyMessage(5);
            break;
        case 6: // the texts go with the message, as the next start may set new ones first
            mToastHandler.obtainMessage(6, new String[] {mTitle, mString}).sendToTarget();
            break;
        case 7:
            mToastHandler.sendEmptyMessage(7);
            break;
        case 8:
            mToastHandler.sendEmptyMessage(8);
            break;
        case 9:
            mToastHandler.sendEmptyMessage(9);
            break;
        case 10: // the texts go with the message, as the next start may set new ones first
            mToastHandler.obtainMessage(10, new String[] {mTitle, mString}).sendToTarget();
            break;
        case 11:
            mToastHandler.sendEmptyMessage(11);
            break;
        case 110:
            mToastHandler.sendEmptyMessage(110);
            break;
        case 111:
            mToastHandler.sendEmptyMessage(111);
            break;
        case 120:
            mToastHandler.sendEmptyMessage(120);
            break;
        case 202:
            mToastHandler.sendEmptyMessage(202);
            break;
        default:
            break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * for a service is the main thread, so every toast and dialog below is built there.
     */
    public Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Besides the numbers from handleSmsError, 98, 99, 114, 200 and 201 are posted
            // directly; any other what shows the unknown-error toast.
            switch(msg.what) {
            case 1: // non-FDN number not allowed
                Toast.makeText(PhoneErrService.this, getString(R.string.sms_fdn_restricted),
                        Toast.LENGTH_LONG).show();
                break;
            case 2: //Sim not inserted
                Toast.makeText(PhoneErrService.this, getString(R.string.sim_not_inserted),
                        Toast.LENGTH_LONG).show();
                break;
            case 3: //Log copy failed
                Toast.makeText(PhoneErrService.this, getString(R.string.sdcard_copy_err),
                        Toast.LENGTH_LONG).show();
                break;
            case 4: // Data Copy failed
                Toast.makeText(PhoneErrService.this, getString(R.string.data_copy_err),
                        Toast.LENGTH_LONG).show();
                break;
            case 5:
                if("LGT".equals("EUR")) {
                    showAlertOncePanel(getApplicationContext(),
                        getString(R.string.sim_crash_title),
                        getString(R.string.sim_crash_text_lgt));
                } else if ("KTT".equals("EUR")) {
                	showAlertPanel(getApplicationContext(),
                            getString(R.string.sim_crash_title),
                            getString(R.string.sim_crash_text_ktt));
                }else {
                    showAlertPanel(getApplicationContext(),
                            getString(R.string.sim_crash_title),
                            getString(R.string.sim_crash_text));
                }
                break;
            case 6:
                showAlertPanel(getBaseContext(),
                        ((String[]) msg.obj)[0],
                        ((String[]) msg.obj)[1]);
                break;
            case 7:
                showAlertPanel(getBaseContext(),
                        "Phone app reset",
                        "PhoneApp is reset.please get platform log /data/log/dumpstate_phoneappreset_date.log");
                break;
            case 8:
                showAlertPanel(getBaseContext(),
                        "IPC communication error",
                        "IPC communication error. copy the dumpstate logs to sdcard with keystring *#9900#.");
                break;
            case 9:
                // A "KOREA" country code picks the USIM removal strings; every other value uses
                // the SIM ones.
                if ("KOREA".equals(SystemProperties.get("ro.csc.country_code"))) {
                    showAlertPanel(getBaseContext(),
                    getString(R.string.usim_removed_title),
                    getString(R.string.usim_removed_text));
                }else{
                    showAlertPanel(getBaseContext(),
                    getString(R.string.sim_removed_title),
                    getString(R.string.sim_removed_text));
                }
                break;
            case 10:
                showAlertPanel(getBaseContext(),
                        ((String[]) msg.obj)[0],
                        ((String[]) msg.obj)[1]);
                break;
            case 11:
                showAlertPanel(getBaseContext(),
                        "MODEM RFS error",
                        "RFS communication error. copy the CP logs to sdcard with keystring *#9900#.");
                break;
            case 98:
                // Without the feature flag, this message shows nothing.
                if (CscFeature.getInstance().getEnableStatus("CscFeature_RIL_NetworkLockRebootDialog"))
                    showAlertRebootPanel(getBaseContext(),
                        getString(R.string.perso_blocked_title),
                            getString(R.string.perso_blocked_text_maxtimes));
                break;
            case 99:
                break;
            case 110:
                Log.v("PhoneErrService","System reboot...");
                // Reboots with no dialog: message 200 fires 3000 ms later.
                systemRebootOnNoSimNoty(3000);
                break;
            case 111:
                showAlertPanel(getBaseContext(),
                        getString(R.string.sim_refresh_title),
                        getString(R.string.sim_refresh_text));
                // The dialog does not block, so the reboot is posted 3 s later whether or not the
                // user presses OK.
                systemRebootOnNoSimNoty(3000);
                break;
            case 114:
                showAlertImeiCertPanel(getApplicationContext());
                break;
            case 120:
                Log.v("PhoneErrService","This Card is not kddi card (Network Locked)...");
                showAlertPanel(getApplicationContext(),
                        getString(R.string.network_lock_title),
                        getString(R.string.network_lock_text));
                break;
            case 200:
                // The reboot call runs on its own thread, so the main looper is not held by it.
                RebootThread rebootThread = new RebootThread();
                rebootThread.start();
                break;
            case 201:
                // A matching operator numeric gets a plain dialog with no reboot; any other value
                // gets the reboot dialog.
                if("310260".equals(SystemProperties.get("gsm.sim.operator.numeric"))){
                     showAlertPanel(getBaseContext(),
                                getString(R.string.secure_lock_not_reboot_title),
                                getString(R.string.secure_lock_title));
                }else{
                    showAlertRebootPanel(getBaseContext(),
                                getString(R.string.secure_lock_not_reboot_title),
                                getString(R.string.secure_lock_text)); 
                }
                break;
            case 202:
                showAlertPanel(getBaseContext(),
                        "IMS-IPC not responding",
                        "IMS communication error. copy the dumpstate logs to sdcard with keystring *#9900#.");
                break;
            default:
                Toast.makeText(PhoneErrService.this, getString(R.string.unknown_err),
                    Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    /**
     * Builds a new dialog on every call, so repeated errors stack dialogs; OK just closes it
     * because the listener is null, and setCancelable(false) stops the back key from closing it.
     */
    static void showAlertPanel(Context context, String title, String message){

        AlertDialog alertDialog = new AlertDialog.Builder(context,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create();
        // The window type is set after create() and before show(), because it cannot change once
        // the window has been added.
        alertDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // FLAG_TURN_SCREEN_ON makes the screen turn on when the dialog is shown.
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        alertDialog.show();
    }

    void showAlertOncePanel(Context context, String title, String message){
        // A call made while the previous dialog is still showing is dropped, not queued.
        if (alertOnceDialog == null || !alertOnceDialog.isShowing()){

            alertOnceDialog = new AlertDialog.Builder(context,
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .create();
            alertOnceDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            alertOnceDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            alertOnceDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            alertOnceDialog.show();
        }
    }

    /**
     * OK is the only button and the dialog cannot be cancelled, so it closes only through OK,
     * which posts a reboot 1000 ms later; unlike the other panels it uses TYPE_SYSTEM_DIALOG and
     * the default theme.
     */
    void showAlertRebootPanel(Context context, String title, String message){
        android.content.DialogInterface.OnClickListener buttonListener;
        buttonListener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    systemRebootOnNoSimNoty(1000);
                }
           }
       };
        AlertDialog alertDialog = new AlertDialog.Builder( context )
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setCancelable(false)
            .create();
        alertDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        alertDialog.show();
    }

    /**
     * The button reads "Reboot", but it reboots only if mNeedRestartAfterWarning is true at click
     * time; otherwise the click just closes the dialog.
     */
    void showAlertImeiCertPanel(Context context) {
      android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              if (which == DialogInterface.BUTTON_POSITIVE) {
                  if (mNeedRestartAfterWarning) {
                      systemRebootOnNoSimNoty(1000);
                  }
              }
          }
      };

      AlertDialog alertDialog = new AlertDialog.Builder(context)
              .setTitle("Security Error")
              .setMessage("This phone has been flashed with unauthorized software & is locked.\nCall your mobile operator for additional support.\nPlease note that repair/return for this issue may have additional cost.")
              .setPositiveButton("Reboot", buttonListener)
              .setCancelable(false)
              .create();

      alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
      alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      alertDialog.show();
    }

    /**
     * Every reboot path ends here with the same reason string, "NO SIM".
     */
    private class RebootThread extends Thread {
        @Override
        public void run() {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                pm.reboot("NO SIM");
        }
    }

    /**
     * Runs handleShutdown only when airplane mode is on and ro.baseband is one of three values;
     * each shutdown step re-enters through ServiceHandler, so these conditions are checked again
     * at every step.
     */
    private void shutdownMDMModem(Message msg) {
        boolean isAirplaneModeOn = Settings.Global.getInt(getBaseContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        if (isAirplaneModeOn && ("mdm".equals(SystemProperties.get("ro.baseband")) ||
            "mdm2".equals(SystemProperties.get("ro.baseband")) ||
            "apq".equals(SystemProperties.get("ro.baseband")))) {
                handleShutdown(msg);
        }
    }

    /**
     * The only sender of message 200; with delayMillis 3000, the RebootThread starts about 3 s
     * after this call.
     */
    private void systemRebootOnNoSimNoty(long delayMillis) {
        mToastHandler.sendEmptyMessageDelayed(200, delayMillis);
    }

    /**
     * Counts nested connect calls and binds to the com.sec.phone service class by name; requests
     * go out through a messenger made from the returned binder, and replies come back to the
     * handler given to the constructor.
     */
    class SecPhoneServiceConnection implements ServiceConnection {
        /**
         * Held until onServiceConnected; a newer connect call that binds replaces it.
         */
        private Message msgToNotifyConnect = null;
        private Messenger mSecPhoneRspMessenger = null;
        private Messenger mSecPhoneReqMessenger = null;

        /**
         * Becomes false after a failed bindService, and nothing sets it back, so every later
         * connect returns false without trying.
         */
        private boolean canBind = true;
        private int mConnectionCnt = 0;

        public SecPhoneServiceConnection(Handler h) {
            mSecPhoneRspMessenger = new Messenger(h);
        }

        public void onServiceConnected(ComponentName className, IBinder secPhone) {
            Log.d("PhoneErrService_Conn", "onServiceConnected() - msg " + msgToNotifyConnect + " / " + this);
            mSecPhoneReqMessenger = new Messenger(secPhone);
            if (msgToNotifyConnect != null) {
                Log.d("PhoneErrService_Conn", "notifying " + msgToNotifyConnect);
                // The message goes to its own target handler, not to the remote service, which
                // starts the caller's next step.
                msgToNotifyConnect.sendToTarget();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("PhoneErrService_Conn", "onServiceDisconnected()");
            // While this is null, invokeOemRilRequestRaw logs and drops requests.
            mSecPhoneReqMessenger = null;
        }

        public boolean connect(Message msg) {
            boolean bound = false;
            Log.i("PhoneErrService_Conn", "Connecting To SecPhone service / connCnt " + mConnectionCnt +
                    " / msg " + msg + " / " + this);

            if(!canBind) {
                Log.i("PhoneErrService_Conn", "Cannot bind");
                bound = false;
            } else {
                // A count pushed below zero by extra disconnect calls is reset before this call is
                // counted.
                if (mConnectionCnt < 0) {
                    mConnectionCnt = 0;
                }
                mConnectionCnt++;

                // Example: the first connect makes the count 1 and binds even if a messenger is
                // still set; a second connect with the messenger set makes it 2 and sends msg at
                // once without binding.
                if (mConnectionCnt > 1 && mSecPhoneReqMessenger != null) {
                    Log.i("PhoneErrService_Conn", "Already connected");
                    if (msg != null) {
                        msg.sendToTarget();
                    }
                    bound = true;
                } else {
                    Intent intent = new Intent();
                    intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");

                    msgToNotifyConnect = msg;

                    canBind = bindService(intent, this, Context.BIND_AUTO_CREATE);

                    if (!canBind) {
                        mConnectionCnt = 0;
                        // When binding fails, the count goes back to 0 and the connection is still
                        // unbound.
                        unbindService(this);
                    }
                    bound = canBind;
                }
            }
            return bound;
        }

        public void disconnect() {
            // Unbinds only when the count reaches exactly 0; two connects need two disconnects,
            // and the second one unbinds.
            mConnectionCnt--;

            if (mConnectionCnt == 0) {
                unbindService(this);
            }
        }

        /**
         * Stores data under "request" in the response message's Bundle and sets replyTo so the
         * remote side can answer through mSecPhoneRspMessenger; the message keeps its own what,
         * which marks the next step.
         */
        public void invokeOemRilRequestRaw(byte[] data, Message response) {
            Bundle bundle = response.getData();
            bundle.putByteArray("request", data);
            response.setData(bundle);
            response.replyTo = mSecPhoneRspMessenger;

            try {
                // If the service is not connected, the request is logged and dropped; a
                // RemoteException also drops it without a log.
                if (mSecPhoneReqMessenger != null) {
                    mSecPhoneReqMessenger.send(response);
                } else {
                    Log.d("PhoneErrService_Conn", "mSecPhoneReqMessenger is null. Do nothing.");
                }
            } catch (RemoteException exception) {
            }
        }
    }

    /**
     * Three-step exchange keyed on msg.what: 0 binds, 112 sends the request and 113 ends. Each
     * step copies the previous message with Message.obtain, so the startId in arg1 and the intent
     * in obj travel along.
     */
    private void handleShutdown(Message msg) {
        boolean isFinish = false;

        switch (msg.what) {
            case 0:
                // To invoke QUALCOMM Proprietary OEM_HOOK command,
                // first of all, You should bind specific service ---> binding
                Message binding = Message.obtain(msg);
                // Sent back to the worker handler once the bind completes, or at once if already
                // connected; it re-enters through ServiceHandler and shutdownMDMModem to reach
                // case 112.
                binding.what = 112;

                // If binding fails, the exchange ends at once.
                if (!mSecPhoneServiceConnection.connect(binding)) {
                        isFinish = true;
                }
                break;

            case 112:
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                try {
                    // DataOutputStream writes big-endian, so the payload is 4 bytes: one byte, one
                    // byte, then the short 4 as 0x00 0x04.
                    dos.writeByte(17); /* Token ID */
                    dos.writeByte(96);   /* Message ID */
                    dos.writeShort(4); /* Message Length - fixed */

                    Message oem_hook = Message.obtain(msg);
                        // The what value 113 travels with the request, and the exchange ends when
                        // a message with what 113 reaches the worker handler.
                        oem_hook.what = 113;

                        mSecPhoneServiceConnection.invokeOemRilRequestRaw(bos.toByteArray(),
                                oem_hook);
                } catch (IOException e) {
                        // A write failure ends the exchange at once.
                        isFinish = true;
                } finally {
                    try {
                        dos.close();
                        bos.close();
                    } catch (IOException e) {
                        Log.i("PhoneErrService",e.getMessage());
                    }
                }
                break;

            case 113:
                isFinish = true;
                break;
            }

            // Ending drops one connection count and releases the startId carried in arg1.
            if (isFinish) {
                mSecPhoneServiceConnection.disconnect();
                PhoneErrorReceiver.finishStartingService(PhoneErrService.this, msg.arg1);
            }
    }
}
