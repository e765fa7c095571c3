package app.pelralor.services;

import app.pelralor.loader.LocalScoreList;
import app.pelralor.loader.ScoreListLoader;

import premium.PremiumActivator;
import util.Prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

/**
 * Refreshes the local score list for premium users who enabled it. The loaded entry count is
 * returned as "updatecount".
 */
public class ScorelistSynchronizerWorker extends Worker {
    private static final String TAG = ScorelistSynchronizerWorker.class.getSimpleName();

    public ScorelistSynchronizerWorker(Context myContext, WorkerParameters params) {
        super(myContext, params);
    }

    @Override
    public Result doWork() {
        try {
            // background is 1 for background runs, which is also the default when the key is
            // absent, and 0 for foreground runs.
            int background = getInputData().getBoolean("background", true) ? 1 : 0;
            int result = 0;
            Context myContext = getApplicationContext();

            final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(myContext);
            // Boolean.valueOf is true only for "true" in any case, so the empty default means not
            // premium.
            new PremiumActivator(myContext).applyStoredExpiry();
            boolean mPremium = Boolean.valueOf(Prefs.getString(myContext, "__PREMIUM__", ""));

            Log.d(TAG, "ScorelistSynchronizer running with Premium " + Prefs.getString(myContext, "__PREMIUM__", "") + " and use Scorelist " + mPrefs.getBoolean("use_local_scorelist", false));
            if (mPremium && mPrefs.getBoolean("use_local_scorelist", false)) {
                // compareTo == -1 means the deadline lies before now. 166400000 ms is 46 h 13 min
                // 20 s. A foreground run (background == 0) already updates 3 minutes after the last
                // update.
                LocalScoreList localScorelist = new LocalScoreList(myContext);
                //SyncScorelist if the last Update is older than 166400000 milliseconds (about 46 hours), or older than 180000 milliseconds = 3 minutes when not running in the background.
                if (new Date(localScorelist.getLastUpdateTime() + 166400000L).compareTo(new Date()) == -1 || (background==0 && new Date(localScorelist.getLastUpdateTime() + 1000 * 60 * 3).compareTo(new Date()) == -1)) {
                    // The timestamp is set before loading, so a failed load is not retried until
                    // the interval passes again.
                    localScorelist.setLastUpdateTime();
                    Log.d(TAG, "Update local Scorelist in Background");
                    ScoreListLoader scorelist = new ScoreListLoader(myContext);
                    scorelist.loadScoreList();
                    result = scorelist.count;
                    localScorelist.setSize(result);

                    FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(myContext);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "99");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Scorelist Update");
                    // background ^ 1 turns 1 (background) into 0 and 0 into 1, so the flag means
                    // foreground.
                    bundle.putInt("update_foreground", background ^ 1);
                    firebase.logEvent("scorelist_update", bundle);
                }
            }
            // updatecount stays 0 when no update ran.
            Data outputData = new Data.Builder().putInt("updatecount", result).build();
            return Result.success(outputData);
        } catch (Exception e) {
            Log.d(TAG, "ScorelistSynchronizerWorker Error");
            e.printStackTrace();
            return Result.failure();
        }
    }

    @Override
    public void onStopped() {
    }
}
