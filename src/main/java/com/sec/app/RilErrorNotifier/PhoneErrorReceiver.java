/*
 * Receives phone-error, shutdown and factory-reset broadcasts and forwards most of them to
 * PhoneErrService while holding a partial wake lock, so the device stays awake until the service
 * runs. Factory-reset intents launch an activity in the factory app instead. beginStartingService
 * acquires the shared static wake lock before each service start, and finishStartingService
 * releases it when the service stops, so the two calls are meant to pair.
 */
package com.sec.app.RilErrorNotifier;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.sec.android.app.CscFeature;

public class PhoneErrorReceiver extends BroadcastReceiver {
    /**
     * Guards creation, acquisition and release of the shared wake lock across concurrent callers.
     */
    static final Object mStartingServiceSync = new Object();
    static PowerManager.WakeLock mStartingService;
      /**
       * Set once a shutdown broadcast arrives at this instance; after that, no-SIM notices are
       * dropped.
       */
      private boolean rebootStarted = false;
      private static boolean updateFlag = true;
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i("PhoneErrorReceiver", "onReceive");
       // Every branch below reads the action, so a missing intent or action ends handling here.
       if (intent == null || intent.getAction() == null) {
           Log.i("PhoneErrorReceiver", "onReceive - intent is null");
           return;
       }
      
      if(("SKT".equals("EUR")||"KTT".equals("EUR")||"LGU".equals("EUR"))){
         if(intent.getAction().equals("com.samsung.intent.action.NO_SIM_NOTY")){
          if("SKT".equals("EUR")||"KTT".equals("EUR")){
              return;
          }else if ("LGT".equals("EUR")) {
            if(!updateFlag) {
              return;
            } else {
                  updateFlag = false;
            }
           }
          }else if(intent.getAction().equals("com.samsung.intent.action.REFRESHRESET") || intent.getAction().equals("com.samsung.intent.action.REFRESH_RESET_FAIL")){
             if(CscFeature.getInstance().getEnableStatus("CscFeature_RIL_OTAUsimRegistration")) {
                return;
            }
         }
       }

       if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
           // Flag is set before forwarding so later no-SIM notices to this receiver are ignored.
           rebootStarted = true;
           onReceiveWithPrivilege(context, intent, false);
       } else if (!intent.getAction().equals("com.samsung.intent.action.NO_SIM_NOTY") && 
         !intent.getAction().equals("android.intent.action.BOOT_NO_SIM_NOTY") || !rebootStarted){
           // Reached for any action other than the two no-SIM notices, or for those notices while
           // no shutdown has been seen.
           if (intent.getAction().equals("com.samsung.intent.action.FACTORYRESET")) {
               // Hand the factory reset over to the factory app's FactoryReset activity
               Intent i = new Intent(Intent.ACTION_MAIN);
               i.setClassName("com.sec.factory", "com.sec.factory.sysdump.FactoryReset");
               i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
               try {
                    context.startActivity(i);
               } catch (ActivityNotFoundException e) {
                    Log.i("PhoneErrorReceiver", "ActivityNotFoundException " + e);
               }
           } else {
               onReceiveWithPrivilege(context, intent, false);
           }
       }
    }
    protected void onReceiveWithPrivilege(Context context, Intent intent, boolean privileged) {
      // Reuses the received intent, keeping its action and extras but retargeting it to the
      // service.
      intent.setClass(context, PhoneErrService.class);
      intent.putExtra("result", getResultCode());
      beginStartingService(context, intent);
  }
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (mStartingServiceSync) {
          Log.v("PhoneErrorReceiver", "beginStartingService");
            // Created lazily once and then shared by every later call.
            if (mStartingService == null) {
                PowerManager pm =
                    (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingAlertService");
                // Not reference-counted, so several acquires from overlapping broadcasts are
                // undone by a single release.
                mStartingService.setReferenceCounted(false);
            }
            // Acquired before startService so the device cannot sleep before the service begins.
            mStartingService.acquire();
            context.startService(intent);
        }
    }

    /**
     * Called back by the service when it has finished its work,
     * releasing the wake lock if the service is now stopping.
     */
    public static void finishStartingService(Service service,
            int startId) {
        synchronized (mStartingServiceSync) {
          Log.v("PhoneErrorReceiver", "finishStartingService");
            if (mStartingService != null) {
                // stopSelfResult is true only for the most recent start id; with starts 1 and 2,
                // finishing 1 keeps the lock and finishing 2 releases it.
                if (service.stopSelfResult(startId)) {
                    mStartingService.release();
                }
            }
        }
    }
}
