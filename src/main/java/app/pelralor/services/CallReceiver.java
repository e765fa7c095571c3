/*
 * On each received broadcast below API level 29, re-registers a PhoneStateListener from
 * ListenerHolder for call-state changes.
 */
package app.pelralor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.calls.ListenerHolder;

public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // From API 29 this receiver does nothing; CallScreen acts only from that level, so the two
        // paths do not both run.
        if (Build.VERSION.SDK_INT >= 29) return;

        TelephonyManager mManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener pListener = ListenerHolder.getListener(context);
        // Clearing with LISTEN_NONE before asking for LISTEN_CALL_STATE resets the registration of
        // the same listener object on every broadcast.
        mManager.listen(pListener, PhoneStateListener.LISTEN_NONE);
        mManager.listen(pListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
