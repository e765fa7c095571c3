/*
 * Runs a one-shot call-log sync each time the service is created. A worker thread opens a
 * CallScoreStore and runs syncWithCallLog with this service's handler. It then closes the store,
 * sends ACTION_SYNCED as a local broadcast and stops the service. The handler only logs the arg1
 * of each message it receives, and binding returns null.
 */
package app.pelralor.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.CallScoreStore;

public class CallLogSynchronizer extends Service {
    private static final String TAG = CallLogSynchronizer.class.getSimpleName();
    /** Sent when a sync has finished, so that the call list shows the new rows. */
    public static final String ACTION_SYNCED = "app.pelralor.CALLLOG_SYNCED";

    /**
     * The no-arg Handler binds to the looper of the thread that builds the service, so messages
     * sent by syncWithCallLog from the worker thread are logged there.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "message :" + msg.arg1);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "create.");
        // The sync runs on its own thread so onCreate returns at once.
        Thread scanTask = new Thread(new SyncTask());
        scanTask.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy.");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private class SyncTask implements Runnable {
        @Override
        public void run() {
            CallScoreStore callDb = new CallScoreStore(CallLogSynchronizer.this);
            callDb.syncWithCallLog(messageHandler);
            // Close errors are swallowed so that the broadcast and stopSelf below still run.
            try {
                callDb.close();
            } catch (Exception ee) {
                // donothing
            }
            // Sent only after the store has been closed.
            LocalBroadcastManager.getInstance(CallLogSynchronizer.this).sendBroadcast(new Intent(ACTION_SYNCED));
            stopSelf();
        }
    }
}
