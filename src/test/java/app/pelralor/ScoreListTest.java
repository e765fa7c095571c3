/*
 * Tests the premium local score list. ScorelistSynchronizerWorker, scheduled by the boot receiver,
 * by the main screen or by LocalScoreSync.schedule, downloads LookupServer's score list into
 * CallScoreStore, and LocalScoreList reads it to find and block numbers. premiumWithList sets the
 * premium grant and the list setting, and finished() waits for a finished run whose "updatecount"
 * output says how many rows it loaded. pruneWork between schedules drops earlier finished runs, so
 * finished() sees only the new one.
 */
package app.pelralor;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.database.CallScoreStore;
import app.pelralor.activities.Anrufliste;
import app.pelralor.activities.SettingsActivity;
import app.pelralor.loader.LocalScoreList;
import app.pelralor.loader.ScoreListLoader;
import app.pelralor.services.ScorelistSynchronizerReceiver;
import app.pelralor.services.ScorelistSynchronizerWorker;
import app.resources.IdRes;
import model.CallerInfo;
import model.LookupRequest;
import premium.PremiumActivator;
import stubs.LookupServer;
import sync.LocalScoreSync;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class ScoreListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LookupServer server;

    @Before
    public void start() throws Exception {
        Device.resetStatics();
        List<String> lines = new ArrayList<>();
        for (int n = 1; n <= 5; n++) {
            // Number n gets listed score 5 + n and three ratings of 3, each worth 10, so it is
            // served with round((5 + n + 30) / 4). That gives 9 for +49301 and +49302, and 10 for
            // +49303 (9.5 rounds up), +49304 and +49305.
            lines.add("number|+4930" + n + "|" + (5 + n) + "|Caller " + n + "|Berlin|DE|3|Spam|||");
            for (int c = 0; c < 3; c++) lines.add("comment|+4930" + n + "|3|1|0|u||");
        }
        server = StandIn.start(lines.toArray(new String[0]));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void premiumWithList(boolean premium, boolean useList) {
        if (premium) new PremiumActivator(app).applyExpiry("2999-01-01");
        // commit() writes synchronously, so the worker reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_local_scorelist", useList).commit();
    }

    /**
     * Polls 100 times at 100 ms, about ten seconds. An empty list after that makes the callers'
     * get(0) throw, which fails the test.
     */
    private List<WorkInfo> finished() throws Exception {
        List<WorkInfo> done = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            done.clear();
            // WorkManager tags each request with its worker's class name, so this tag finds every
            // sync run.
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(ScorelistSynchronizerWorker.class.getName()).get()) {
                if (info.getState().isFinished()) done.add(info);
            }
            if (!done.isEmpty()) return done;
            Thread.sleep(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return done;
    }

    @Test
    public void bootLoadsTheStandInsListForAPremiumUserAndListedCallsAreBlocked() throws Exception {
        premiumWithList(true, true);
        new ScorelistSynchronizerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast starts the sync, and the test waits until the last served number is
        // stored locally.
        CallScreenTest.waitFor(() -> new CallScoreStore(app).findByNumber("+49305", true) != null);
        assertEquals("5", new LocalScoreList(app).getSize());
        LocalScoreList list = new LocalScoreList(app);
        LookupRequest call = new LookupRequest();
        call.number = "+49305";
        CallerInfo listed = list.findLocal(call);
        assertEquals("Caller 5", listed.getName());
        // +49305 scores 10, which the default threshold of 8 blocks. With the threshold raised to
        // 10, +49301's score of 9 is no longer blocked.
        assertTrue(list.isBlocked(listed));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("block_score", "10").commit();
        list = new LocalScoreList(app);
        call.number = "+49301";
        assertFalse(list.isBlocked(list.findLocal(call)));
    }

    @Test
    public void settingsScreenTurnsTheScoreListOnForAPremiumUser() throws Exception {
        new PremiumActivator(app).applyExpiry("2999-01-01");
        Anrufliste main = Robolectric.buildActivity(Anrufliste.class).setup().get();
        // Premium alone, with the list setting off by default, makes the run started with the main
        // screen load 0 rows.
        assertEquals(0, finished().get(0).getOutputData().getInt("updatecount", -1));
        main.findViewById(IdRes.settingsButton).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("8", ((ListPreference) settings.findPreference("block_score")).getValue());
        assertEquals("de", ((EditTextPreference) settings.findPreference("region")).getText());
        CheckBoxPreference useList = (CheckBoxPreference) settings.findPreference("use_local_scorelist");
        assertFalse(useList.isChecked());
        // Clicks the checkbox row at position getOrder(), which works only while its order matches
        // its row in the list.
        settings.getListView().performItemClick(null, useList.getOrder(), 0);
        assertTrue(useList.isChecked());
        WorkManager.getInstance(app).pruneWork();
        // After pruning, a schedule with the setting on loads all five served rows.
        LocalScoreSync.schedule(app, true);
        assertEquals(5, finished().get(0).getOutputData().getInt("updatecount", -1));
    }

    @Test
    public void workerLoadsNothingWithoutPremiumOrTheSettingOrWhenFresh() throws Exception {
        premiumWithList(false, true);
        LocalScoreSync.schedule(app, true);
        // Without premium nothing is loaded, and +49305 is absent locally.
        assertEquals(0, finished().get(0).getOutputData().getInt("updatecount", -1));
        assertNull(new CallScoreStore(app).findByNumber("+49305", true));

        premiumWithList(true, false);
        WorkManager.getInstance(app).pruneWork();
        LocalScoreSync.schedule(app, true);
        assertEquals(0, finished().get(0).getOutputData().getInt("updatecount", -1));

        premiumWithList(true, true);
        Prefs.putString(app, "__PREFS_SCORELIST_LAST_UPDATETIME__", String.valueOf(System.currentTimeMillis() - 60000));
        WorkManager.getInstance(app).pruneWork();
        LocalScoreSync.schedule(app, true);
        // A last update one minute ago counts as fresh, while four minutes ago does not. The
        // freshness limit therefore lies between one and four minutes.
        assertEquals(0, finished().get(0).getOutputData().getInt("updatecount", -1));

        Prefs.putString(app, "__PREFS_SCORELIST_LAST_UPDATETIME__", String.valueOf(System.currentTimeMillis() - 240000));
        WorkManager.getInstance(app).pruneWork();
        LocalScoreSync.schedule(app, true);
        assertEquals(5, finished().get(0).getOutputData().getInt("updatecount", -1));

        // A granted date that has passed, with the flag still left on: no blocking, no loading.
        Prefs.putString(app, "__PREMIUM__", "true");
        Prefs.putString(app, "__PREMIUM_UNTIL__", LocalDate.now().minusDays(5).toString());
        LocalScoreList list = new LocalScoreList(app);
        LookupRequest call = new LookupRequest();
        call.number = "+49305";
        assertFalse(list.isBlocked(list.findLocal(call)));
        // The flag is set again so that the refusal below rests on the passed date alone, whatever
        // the check above did to it.
        Prefs.putString(app, "__PREMIUM__", "true");
        // A last update at time 0 rules out freshness as the reason for loading nothing.
        Prefs.putString(app, "__PREFS_SCORELIST_LAST_UPDATETIME__", "0");
        WorkManager.getInstance(app).pruneWork();
        LocalScoreSync.schedule(app, true);
        assertEquals(0, finished().get(0).getOutputData().getInt("updatecount", -1));
    }

    @Test
    public void loaderSkipsTheHeaderAndRowsItCannotRead() throws Exception {
        server.stop();
        // The temp file is empty, so the constructor reads no data, and the overridden answer()
        // serves this fixed CSV for every path.
        Path data = Files.createTempFile("lookup", ".txt");
        server = new LookupServer(data) {
            @Override
            protected synchronized String answer(String path, Map<String, String> q) {
                return "number;score;comments;category;;;location;name;description\n"
                        + "+491;9;3;3;;;Berlin;A;d\n+492;x;3;3;;;Berlin;B;\n+493;9;3;3;;;Berlin;C\n"
                        + "+494;8;4;;;;Bonn;D;\n+495;7;3;2;;;Köln;E;\n+496;10;5;1;;;Ulm;F;\n";
            }
        }.start();
        ScoreListLoader loader = new ScoreListLoader(app);
        assertTrue(loader.loadScoreList());
        // Four rows load: +491, +494, +495 and +496. The header is skipped, +492's score is "x",
        // and +493 lacks the description column.
        assertEquals(4, loader.count);
        CallScoreStore store = new CallScoreStore(app);
        assertNull(store.findByNumber("+492", true));
        assertNull(store.findByNumber("+493", true));
        // +494's empty category stores no caller type, while +495 keeps "2".
        assertNull(store.findByNumber("+494", true).callertype);
        assertEquals("2", store.findByNumber("+495", true).callertype);
    }
}
