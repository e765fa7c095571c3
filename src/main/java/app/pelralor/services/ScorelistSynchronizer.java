/*
 * Runs as a background job that refreshes the local scorelist when the user is premium, has the
 * local scorelist enabled, and the last update has expired; the job finishes synchronously within
 * onStartJob.
 */
package app.pelralor.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.pelralor.scorelist.LocalScorelist;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.Date;

public class ScorelistSynchronizer extends JobService {
    private static final String logTag = "ScorelistSynchronizer";

    @Override
    public boolean onStartJob(JobParameters params) {
        syncScorelist(params);
        // True tells the dispatcher the work is still ongoing, though syncScorelist has already
        // called jobFinished before this returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the dispatcher not to retry the job when it is stopped.
        return false;
    }

    public void syncScorelist(JobParameters params) {
        Context context = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Boolean.valueOf yields true only for the string "true", ignoring case, so a missing
        // value counts as not premium.
        boolean isPremium = Boolean.valueOf(AppPreferences.getString(context, "__PREMIUM__", ""));
        if (isPremium && prefs.getBoolean("use_local_scorelist", false)) {
            LocalScorelist localScorelist = new LocalScorelist(context);

            // Refresh the local scorelist once its last update is older than the interval
            Date expireDate = new Date(localScorelist.getLastUpdate() + 166400000L);
            // compareTo returns -1 only when expireDate lies before now, meaning the interval has
            // passed.
            if (expireDate.compareTo(new Date()) == -1) {
                Log.d(logTag, "Update local Scorelist in Background");
                localScorelist.update(false);
            }
        }

        // Called on every path, whether or not an update ran; false means no reschedule.
        jobFinished(params, false);
    }
}
