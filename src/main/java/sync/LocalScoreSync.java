/*
 * Queues ScorelistSynchronizerWorker with WorkManager and passes it a "background" flag that is
 * the opposite of the foreground argument. A foreground call enqueues one immediate run. Any other
 * call registers a single periodic run every 12 hours, so the worker sees background=true only on
 * periodic runs.
 */
package sync;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.pelralor.services.ScorelistSynchronizerWorker;

/**
 * Schedules the score list update: a periodic background run (after boot), or one run at once
 * when the app is in the foreground.
 */
public abstract class LocalScoreSync {

    public static void schedule(Context context, boolean foreground) {
        Data input = new Data.Builder().putBoolean("background", !foreground).build();
        WorkManager workManager = workManager(context.getApplicationContext());
        if (foreground) {
            workManager.enqueue(new OneTimeWorkRequest.Builder(ScorelistSynchronizerWorker.class)
                    .setInputData(input).build());
        } else {
            // The unique name "scorelist" with KEEP leaves an already queued periodic request
            // untouched, so calling this at every boot neither stacks copies nor restarts the
            // 12-hour interval.
            workManager.enqueueUniquePeriodicWork("scorelist", ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(ScorelistSynchronizerWorker.class, 12, TimeUnit.HOURS)
                            .setInputData(input).build());
        }
    }

    /** The library's own start-up initializer is not merged here, so the app initialises it. */
    private static WorkManager workManager(Context context) {
        try {
            // getInstance throws IllegalStateException while WorkManager is not yet initialised;
            // the catch initialises it with a default configuration and then asks once more.
            return WorkManager.getInstance(context);
        } catch (IllegalStateException notInitialised) {
            WorkManager.initialize(context, new Configuration.Builder().build());
            return WorkManager.getInstance(context);
        }
    }
}
