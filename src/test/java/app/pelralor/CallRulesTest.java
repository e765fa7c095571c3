/*
 * Robolectric tests of the score store, the local list and the lookup parser, each starting from
 * Device.resetStatics. The entry helper builds rows with a fixed comment count of 4 and caller
 * type "3". The find helper stores block_score, searches the local list and checks isBlocked
 * against the expected flag.
 */
package app.pelralor;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import app.database.CallScoreStore;
import app.pelralor.loader.LocalScoreList;
import app.pelralor.loader.NumberLookupTask;
import model.CallerInfo;
import model.LookupRequest;
import premium.PremiumActivator;
import stubs.LookupServer;

/** The rules that call and SMS handling rest on: local blocking, local finds, the lookup's parser. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        Device.resetStatics();
    }

    private LookupRequest entry(String number, int score) {
        LookupRequest e = new LookupRequest();
        e.number = number;
        e.score = score;
        e.comments = 4;
        e.callertype = "3";
        return e;
    }

    private CallerInfo find(String number, String blockScore, boolean blocked) {
        // Written with commit, so the setting is stored before the list below is built and asked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("block_score", blockScore).commit();
        LocalScoreList list = new LocalScoreList(app);
        LookupRequest request = new LookupRequest();
        request.number = number;
        // A miss yields null, and isBlocked(null) must then be false, as the last check of the
        // blocking test shows.
        CallerInfo found = list.findLocal(request);
        assertEquals(blocked, list.isBlocked(found));
        return found;
    }

    @Test
    public void blockingFollowsBlockScoreAndTheUsersOwnRatings() {
        CallScoreStore store = new CallScoreStore(app);
        store.insertLocalEntry(entry("+491", 7));
        store.insertLocalEntry(entry("+492", 6));
        // A far-off expiry makes the user premium, which the next test shows score list rows need
        // before they are found.
        new PremiumActivator(app).applyExpiry("2999-01-01");
        store.replaceScoreList(List.of(entry("+493", 9), entry("+494", 8)));
        // With block_score "0", only own ratings block: +491 at 7 is blocked, +492 at 6 is not,
        // and list row +493 is not. With "9", list row +493 at 9 is blocked and +494 at 8 is not.
        // With "8", the own 7 no longer blocks.
        find("+491", "0", true);
        find("+492", "0", false);
        find("+493", "0", false);
        find("+493", "9", true);
        find("+494", "9", false);
        find("+491", "8", false);
        assertNull(find("+499", "8", false));
    }

    @Test
    public void scoreListEntriesAreFoundOnlyForPremiumUsers() {
        CallScoreStore store = new CallScoreStore(app);
        store.replaceScoreList(List.of(entry("+493", 9)));
        store.insertLocalEntry(entry("+491", 2));
        // With false, findByNumber skips score list rows, so +493 is missing while local +491
        // comes back with localEntry 1. With true, the list row returns with localEntry 0.
        assertNull(store.findByNumber("+493", false));
        assertEquals(1, store.findByNumber("+491", false).localEntry);
        assertEquals(0, store.findByNumber("+493", true).localEntry);
        assertNull(find("+493", "8", false));

        new PremiumActivator(app).applyExpiry("2999-01-01");
        CallerInfo listed = find("+493", "8", true);
        assertEquals("4", listed.getCommentCount());
        assertEquals("3", listed.getCategoryId());
    }

    private StandIn.Recorder lookupFrom(LookupServer server, String number) throws Exception {
        // The finally stops the server even when the task throws, so no lookup server stays
        // running into the next test.
        try {
            LookupRequest request = new LookupRequest();
            request.number = number;
            StandIn.Recorder r = new StandIn.Recorder();
            return r.run(new NumberLookupTask(request, r, false, app));
        } finally {
            server.stop();
        }
    }

    private static Path data(String... lines) throws Exception {
        Path data = Files.createTempFile("lookup", ".txt");
        Files.write(data, List.of(lines));
        return data;
    }

    @Test
    public void lookupNeedsScoreElementsButNotTheOptionalOnes() throws Exception {
        // Only number, score and name are filled; the empty fields must come back as null rather
        // than as empty strings.
        LookupServer plain = new LookupServer(data("number|+491|4|Bakery||||||||")).start();
        CallerInfo info = (CallerInfo) lookupFrom(plain, "+491").last().obj;
        assertNull(info.getCountry());
        assertNull(info.getLocation());
        assertEquals("Bakery", info.getName());
        assertNull(info.getCallerType());

        LookupServer noScorePath = new LookupServer(data("number|+491|4|Bakery||||||||")) {
            @Override
            protected synchronized String answer(String path, Map<String, String> q) {
                // Removing every scorePath element from the answer makes the parse fail with arg1
                // 2, whereas the empty optional fields above did not.
                return super.answer(path, q).replaceAll("<scorePath>[^<]*</scorePath>", "");
            }
        }.start();
        assertEquals(2, lookupFrom(noScorePath, "+491").last().arg1);
    }
}
