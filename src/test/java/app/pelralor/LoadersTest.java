/*
 * Runs each loader against a lookup server that StandIn.start seeds with one number and its
 * comment and sub-comment, a user, a coupon, a reward and three messages. Tasks report to a
 * StandIn.Recorder, whose messages carry a status in arg1 and a result in obj. The tests read 1 as
 * success, 2 as failure, and 0 as an invalid coupon or an earlier step. Effects on the server side
 * are checked in server.records.
 */
package app.pelralor;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

import app.database.CallScoreStore;
import app.pelralor.activities.Anrufliste;
import app.pelralor.loader.CommentPoster;
import app.pelralor.loader.CouponPurchaseSaver;
import app.pelralor.loader.CouponValidator;
import app.pelralor.loader.MessageLoader;
import app.pelralor.loader.NumberLookupTask;
import app.pelralor.loader.ReferralLoader;
import app.pelralor.loader.ReferralSaver;
import app.pelralor.loader.SaveEventTask;
import app.pelralor.loader.ScoreListLoader;
import app.pelralor.loader.TokenUploader;
import model.CallerInfo;
import model.CallerResult;
import model.Comment;
import model.CouponResult;
import model.LookupRequest;
import stubs.LookupServer;
import util.Prefs;

/** Each loader against the lookup stand-in, with data that the test puts there. */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LookupServer server;

    @Before
    public void start() throws Exception {
        Device.resetStatics();
        // resetStatics leaves Anrufliste.appContext alone, so each test sets it to the Robolectric
        // application.
        Anrufliste.appContext = context;
        server = StandIn.start(
                "number|+4930111|9|Spam Ltd|Berlin|DE|3|Cold caller|Main St 1|10115|Ads",
                "comment|+4930111|3|2|7|anna|Spam|Calls daily",
                "subcomment|+4930111|0|8|Me too",
                "user|7|auth7|anna@example.org|anna",
                "coupon|FREE30|30", "reward|3|30",
                "message|1|Old news", "message|3|Newest news", "message|2|Middle news");
    }

    @After
    public void stop() {
        server.stop();
    }

    private CallerInfo lookup(String number, boolean withComments) throws Exception {
        LookupRequest request = new LookupRequest();
        request.number = number;
        StandIn.Recorder r = new StandIn.Recorder();
        r.run(new NumberLookupTask(request, r, withComments, context));
        // A successful lookup must end with arg1 1; the result is the obj of that last message.
        assertEquals(1, r.last().arg1);
        return (CallerInfo) r.last().obj;
    }

    @Test
    public void lookupCountsSearchesAndReturnsCommentsWhenAsked() throws Exception {
        Prefs.putString(context, "__USERID__", "7");
        CallerInfo plain = lookup("+4930111", false);
        assertEquals("+4930111", plain.getNumber());
        assertEquals("Spam Ltd", plain.getName());
        assertEquals("Berlin", plain.getLocation());
        assertEquals("Main St 1", plain.getAddress());
        assertEquals("Cold caller", plain.getCallerType());
        assertEquals("1", plain.getCommentCount());
        // Searches count this number's lookups across the test: 1 here, and 2 on the next lookup.
        assertEquals("1", plain.getSearches());
        // Math.round((9 + 10) / 2f) = Math.round(9.5) = 10; the 2f keeps the division in float,
        // where integer division would give 9.
        assertEquals(Math.round((9 + 10) / 2f), Integer.parseInt(plain.getScore()));
        assertTrue(plain.getComments().isEmpty());

        CallerInfo full = lookup("+4930111", true);
        assertEquals("2", full.getSearches());
        Comment comment = full.getComments().get(0);
        assertEquals("Calls daily", comment.getText());
        // With __USERID__ set to "7" above, the comment counts as own, while its sub-comment does
        // not.
        assertTrue(comment.isOwnComment());
        assertEquals(1, comment.getSubComments().size());
        assertFalse(comment.getSubComments().get(0).isOwnComment());
    }

    @Test
    public void unknownNumberIsNeutralAndLookupFailsWhileStandInIsDown() throws Exception {
        CallerInfo unknown = lookup("+4940999", false);
        assertEquals("5", unknown.getScore());
        assertEquals("0", unknown.getCommentCount());
        assertNull(unknown.getName());

        // With the server stopped, the task must report arg1 2; a new one is started so @After has
        // a server to stop.
        server.stop();
        LookupRequest request = new LookupRequest();
        request.number = "+4930111";
        StandIn.Recorder r = new StandIn.Recorder();
        r.run(new NumberLookupTask(request, r, false, context));
        assertEquals(2, r.last().arg1);
        server = StandIn.start();
    }

    private Comment rating(String userScore) {
        Comment c = new Comment();
        c.setText("Wants money");
        c.setCallerName("Prize line");
        c.setComplainTypeId("3");
        c.setUserScore(userScore);
        c.setUserName("ben");
        return c;
    }

    @Test
    public void postedCommentChangesTheNextLookupAndARefusedOneDoesNot() throws Exception {
        StandIn.Recorder r = new StandIn.Recorder();
        // The recorder receives an earlier message with arg1 0 before the final 1.
        r.run(new CommentPoster(rating("1"), "+4930111", r, context, "tok1"));
        assertEquals(0, r.messages.get(0).arg1);
        assertEquals(1, r.last().arg1);
        CallerInfo after = lookup("+4930111", true);
        assertEquals("2", after.getCommentCount());
        // The posted user score 1 joins the mean: Math.round(20 / 3f) = Math.round(6.67) = 7, and
        // the new comment comes second.
        assertEquals(Math.round((9 + 10 + 1) / 3f), Integer.parseInt(after.getScore()));
        assertEquals("Wants money", after.getComments().get(1).getText());
        // A push token given to the poster reaches the server as "pushtoken tok1".
        assertTrue(server.records.contains("pushtoken tok1"));

        // User score "0" without a token is refused with arg1 2, and the comment count stays at 2.
        r.run(new CommentPoster(rating("0"), "+4930111", r, context, null));
        assertEquals(2, r.last().arg1);
        assertEquals("2", lookup("+4930111", false).getCommentCount());
    }

    @Test
    public void couponIsValidOnlyWhenKnownAndItsPurchaseIsRecorded() throws Exception {
        StandIn.Recorder r = new StandIn.Recorder();
        r.run(new CouponValidator(r, context, "FREE30"));
        assertEquals(1, r.last().arg1);
        // A known coupon runs until today plus 30 days in ISO form; an unknown one gets arg1 0 and
        // an empty date.
        assertEquals(LocalDate.now().plusDays(30).toString(), ((CouponResult) r.last().obj).validUntil);

        r.run(new CouponValidator(r, context, "NOPE"));
        assertEquals(0, r.last().arg1);
        assertEquals("", ((CouponResult) r.last().obj).validUntil);

        Prefs.putString(context, "__USERAUTH__", "auth7");
        // __USERAUTH__ is set before saving, and the record names user 7, the id the server data
        // pairs with auth7.
        new CouponPurchaseSaver(context, "FREE30").run();
        assertTrue(server.records.contains("couponpurchase 7 FREE30"));
    }

    @Test
    public void referralsCountTowardsPremium() throws Exception {
        Prefs.putString(context, "__USERAUTH__", "auth7");
        StandIn.Recorder r = new StandIn.Recorder();
        // Key b is sent twice and still succeeds each time, yet only distinct keys count: a, b and
        // c give 3.
        for (String key : new String[]{"a", "b", "b", "c"}) {
            r.run(new ReferralSaver(r, context, "7", key));
            assertEquals(1, r.last().arg1);
        }
        r.run(new ReferralLoader(r, context));
        CouponResult result = (CouponResult) r.last().obj;
        assertEquals(1, r.last().arg1);
        assertEquals(3, result.invitedCount);
        assertEquals(LocalDate.now().plusDays(30).toString(), result.validUntil);
    }

    @Test
    public void eventsAndTokensAreRecorded() throws Exception {
        StandIn.Recorder r = new StandIn.Recorder();
        r.run(new SaveEventTask(r, context, "+4930111", 7));
        assertEquals(1, r.last().arg1);
        r.run(new TokenUploader(r, context, "tok9", true));
        assertEquals(1, r.last().arg1);
        // Records keep the order of arrival, so the event comes before the token.
        assertEquals(List.of("event +4930111 7", "token tok9 true"), server.records);
    }

    @Test
    public void messageLoaderGetsTheNewestOnceADay() throws Exception {
        // lastMessageId 1 in the "messages" preferences marks message 1 as seen; of ids 2 and 3,
        // only the highest is delivered, whatever the listing order.
        context.getSharedPreferences("messages", 0).edit().putInt("lastMessageId", 1).commit();
        StandIn.Recorder r = new StandIn.Recorder();
        r.run(new MessageLoader(r, context, false));
        assertEquals(1, r.last().arg1);
        assertEquals("Newest news", ((CallerResult) r.last().obj).getText());
        assertEquals(3, ((CallerResult) r.last().obj).getId());

        StandIn.Recorder again = new StandIn.Recorder();
        // A second run on the same day sends no message at all, not even a failure.
        again.run(new MessageLoader(again, context, false));
        assertTrue(again.messages.isEmpty());
    }

    /**
     * Score list data: a low-scoring +495 without comments, then numbers +491 to +49N, each with
     * score 10 and three comments.
     */
    private static String[] listed(int rows) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("number|+495|2|E|V|DE|1|Ok|||");
        for (int n = 1; n <= rows; n++) {
            lines.add("number|+49" + n + "|10|N" + n + "|City" + n + "|DE|3|Spam|||d" + n);
            for (int c = 0; c < 3; c++) lines.add("comment|+49" + n + "|3|1|0|u||");
        }
        return lines.toArray(new String[0]);
    }

    @Test
    public void scoreListKeepsQualifyingNumbersAndNeedsFourRows() throws Exception {
        server.stop();
        // Three qualifying rows are too few: loadScoreList returns false and stores nothing.
        server = StandIn.start(listed(3));
        ScoreListLoader loader = new ScoreListLoader(context);
        assertFalse(loader.loadScoreList());
        assertNull(new CallScoreStore(context).findByNumber("+491", true));

        server.stop();
        server = StandIn.start(listed(4));
        assertTrue(loader.loadScoreList());
        // Four rows load, and +495, with score 2 and no comments, is left out.
        assertEquals(4, loader.count);
        LookupRequest listed = new CallScoreStore(context).findByNumber("+491", true);
        assertEquals(10, (int) listed.score);
        assertEquals(3, (int) listed.comments);
        assertEquals("3", listed.callertype);
        assertEquals("City1", listed.location);
        assertNull(new CallScoreStore(context).findByNumber("+495", true));
    }
}
