/*
 * Asks LocalScoreSync to schedule a score-list sync, passing false, whenever any broadcast reaches
 * this receiver.
 */
package app.pelralor.services;

import sync.LocalScoreSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScorelistSynchronizerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LocalScoreSync.schedule(context, false);
    }
}
