/*
 * Stand-in for the phone service of another program on the device, which hands OEM requests on to
 * the modem and is not here. Its binder logs each request's bytes and acknowledges the request on
 * the message's replyTo.
 */
package com.sec.phone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;

public class SecPhoneService extends Service {
    private final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("SecPhoneService", "request " + Arrays.toString(msg.getData().getByteArray("request")));
            try {
                msg.replyTo.send(Message.obtain(msg));
            } catch (RemoteException e) {
                Log.e("SecPhoneService", "reply failed", e);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
