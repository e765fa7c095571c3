/*
 * Builds one fixed demo LookupRequest, taking its name and location from string resources, and
 * writes it into the history through CallScoreStore.insertScore.
 */
package lookup;

import android.content.Context;

import java.util.Date;

import app.database.CallScoreStore;
import app.resources.StringIds;
import model.LookupRequest;

/**
 * Puts one demo call in the history, so a new user sees how a reported number looks. Its +979424
 * prefix makes the call list highlight it.
 */
public class DemoNumberHelper {

    /**
     * timestamp: the demo call's time in epoch milliseconds, 0 for now. Without the call log an old
     * time is given, so that a later sync still imports every call newer than it.
     */
    public void createDemoNumber(Context context, CallScoreStore store, long timestamp) {
        LookupRequest demo = new LookupRequest();
        demo.number = "+97942412345";
        demo.name = context.getString(StringIds.demoName);
        demo.location = context.getString(StringIds.demoLocation);
        demo.score = 9;
        demo.comments = 12;
        demo.calltype = 3;
        // A timestamp of 0 means now; any other value is used as given, so 1000 becomes a Date one
        // second after the epoch.
        demo.timestamp = new Date(timestamp == 0 ? System.currentTimeMillis() : timestamp);
        store.insertScore(demo);
    }
}
