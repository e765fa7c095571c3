/*
 * Robolectric tests that rate a number through CommentActivity and sign in through SignInActivity,
 * talking over HTTPS to a LookupServer rebuilt for each test from one number line and one user
 * line. open() launches CommentActivity with a CallerInfo under the extra key
 * "app.pelralor.entry". fill() sets both spinners and the text fields before a test clicks submit.
 * Outcomes are read from the activity's result, from Prefs, from CallScoreStore and from a second
 * NumberLookupTask run through StandIn.Recorder.
 */
package app.pelralor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

import app.database.CallScoreStore;
import app.pelralor.activities.Anrufliste;
import app.pelralor.activities.CommentActivity;
import app.pelralor.activities.SignInActivity;
import app.pelralor.loader.NumberLookupTask;
import app.resources.IdRes;
import app.resources.StringIds;
import model.CallerInfo;
import model.LookupRequest;
import stubs.LookupServer;
import util.Prefs;

/** Rating a number (CommentActivity) and signing in (SignInActivity). */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LookupServer server;

    @Before
    public void start() throws Exception {
        Device.resetStatics();
        // Set before any activity is built, so this static holds the current test's application
        // and not one left from an earlier test.
        Anrufliste.appContext = app;
        // +4930111 gets a listed score of 5 and caller type 1, with street, zip code and
        // description empty. The user line maps auth token "auth7" to user id 7, whose email and
        // name follow.
        server = StandIn.start("number|+4930111|5|Bakery|Berlin|DE|1|Shop|||", "user|7|auth7|anna@example.org|anna");
    }

    @After
    public void stop() {
        // Every test binds a new server to the same port, so the old one must be stopped here or
        // the next start cannot bind.
        server.stop();
    }

    private ActivityController<CommentActivity> open() {
        CallerInfo entry = new CallerInfo();
        entry.setNumber("+4930111");
        entry.setName("Bakery");
        Intent intent = new Intent(app, CommentActivity.class).putExtra("app.pelralor.entry", entry);
        return Robolectric.buildActivity(CommentActivity.class, intent).setup();
    }

    private static void fill(Activity a, int category, int reason, String comment, String caller) {
        ((Spinner) a.findViewById(1)).setSelection(category);
        ((Spinner) a.findViewById(2)).setSelection(reason);
        // Spinner selection callbacks are posted to the main looper, and idling runs them before
        // the text fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(IdRes.comment)).setText(comment);
        ((EditText) a.findViewById(IdRes.phoneNumber)).setText(caller);
        ((EditText) a.findViewById(IdRes.nickname)).setText("annie");
    }

    @Test
    public void postedRatingReachesTheStandInAndComesBackAsTheUpdatedEntry() throws Exception {
        CommentActivity a = open().get();
        fill(a, 3, 2, "Rings at night", "");
        a.findViewById(IdRes.submitButton).performClick();
        // Submitting does not finish the activity at once, so the result is read only after
        // waitFor sees it finishing.
        CallScreenTest.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        CallerInfo updated = (CallerInfo) shadowOf(a).getResultIntent().getSerializableExtra("app.pelralor.entry");
        assertEquals("1", updated.getCommentCount());
        // LookupServer.ratingScore maps a rating of 3 to 1 + (3 - 1) * 9 / 2 = 10. Averaged with
        // the listed 5 that gives 7.5, which Math.round lifts to 8.
        assertEquals(String.valueOf(Math.round((5 + 10) / 2f)), updated.getScore());
        LookupRequest request = new LookupRequest();
        request.number = "+4930111";
        StandIn.Recorder next = new StandIn.Recorder();
        // A fresh lookup proves the comment reached the server. run() waits for the task's thread
        // and delivers its messages, and last().obj holds the looked-up CallerInfo.
        next.run(new NumberLookupTask(request, next, true, app));
        assertEquals("Rings at night", ((CallerInfo) next.last().obj).getComments().get(0).getText());
        assertEquals("annie", Prefs.getString(app, "__NICKNAME__", ""));
        // The rating is also kept on the device, with the local score 3 matching the selected
        // category.
        LookupRequest local = new CallScoreStore(app).findByNumber("+4930111", false);
        assertEquals(3, (int) local.score);
        Cursor history = new CallScoreStore(app).queryScores(null, true);
        assertEquals(1, history.getCount());
    }

    @Test
    public void checksRefuseThePromptRowsShortCommentsAndShortCallerNumbers() {
        CommentActivity a = open().get();
        // Each pass breaks one rule while the others hold: category on its prompt row 0, reason on
        // row 0, a one-character comment, and a seven-digit caller number. Ten digits pass in the
        // failed-post test.
        fill(a, 0, 2, "Fine text", "");
        a.findViewById(IdRes.submitButton).performClick();
        assertEquals(a.getString(StringIds.selectionRequired), ((TextView) ((Spinner) a.findViewById(1)).getSelectedView()).getError().toString());
        fill(a, 2, 0, "Fine text", "");
        a.findViewById(IdRes.submitButton).performClick();
        assertNotNull(((TextView) ((Spinner) a.findViewById(2)).getSelectedView()).getError());
        fill(a, 2, 1, "x", "");
        a.findViewById(IdRes.submitButton).performClick();
        assertNotNull(((EditText) a.findViewById(IdRes.comment)).getError());
        fill(a, 2, 1, "Fine text", "0301234");
        a.findViewById(IdRes.submitButton).performClick();
        assertNotNull(((EditText) a.findViewById(IdRes.phoneNumber)).getError());
        // Refused input leaves submit enabled, unlike a sent post, which disables it until the
        // post ends.
        assertTrue(a.findViewById(IdRes.submitButton).isEnabled());
    }

    @Test
    public void failedPostShowsTheErrorAndEnablesSubmitAgainAndBackCancels() throws Exception {
        // With the server stopped, the post cannot connect and fails.
        server.stop();
        CommentActivity a = open().get();
        fill(a, 2, 1, "Fine text", "0301234567");
        a.findViewById(IdRes.submitButton).performClick();
        // Submit is disabled as soon as the post starts, and is enabled again only once it has
        // failed, which the wait below relies on.
        assertFalse(a.findViewById(IdRes.submitButton).isEnabled());
        CallScreenTest.waitFor(() -> a.findViewById(IdRes.submitButton).isEnabled());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(StringIds.errorMessage), shadowOf(error).getMessage().toString());
        a.findViewById(R.id.backButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // A server with no data is started again so that stop() in the teardown has a running
        // server to stop.
        server = StandIn.start();
    }

    @Test
    public void loginOpensSignInForResultAndShowsItsOutcome() {
        ActivityController<CommentActivity> controller = open();
        CommentActivity a = controller.get();
        a.findViewById(R.id.loginButton).performClick();
        // The login button must start SignInActivity for a result, or this lookup gives null.
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // The user's email, name and id are written as a completed sign-in would leave them,
        // before RESULT_OK is delivered.
        Prefs.putString(app, "__USEREMAIL__", "anna@example.org");
        Prefs.putString(app, "__USERNAME__", "anna");
        Prefs.putString(app, "__USERID__", "7");
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals(a.getString(StringIds.loggedInStatus), ((TextView) a.findViewById(IdRes.opStatus)).getText().toString());
        assertEquals("anna", ((EditText) a.findViewById(IdRes.nickname)).getText().toString());
        assertEquals(a.getString(StringIds.loginSuccessTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void signInLinkStoresTheUserAndItsPremiumWhileALinkWithoutAuthStoresNothing() {
        String until = LocalDate.now().plusDays(10).toString();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pelralor://login?username=anna&useremail=anna@example.org&userid=7&userauth=auth7&premiumuntil=" + until));
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, link).create().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("7", Prefs.getString(app, "__USERID__", ""));
        assertEquals("auth7", Prefs.getString(app, "__USERAUTH__", ""));
        assertEquals("true", Prefs.getString(app, "__PREMIUM__", ""));

        Prefs.putString(app, "__USERID__", "0");
        // A link without userauth stores nothing: the id set to "0" just before stays, and the
        // name is still the one from the first link.
        Intent noAuth = new Intent(Intent.ACTION_VIEW, Uri.parse("pelralor://login?username=ben&useremail=ben@example.org&userid=8"));
        Robolectric.buildActivity(SignInActivity.class, noAuth).create();
        assertEquals("0", Prefs.getString(app, "__USERID__", ""));
        assertEquals("anna", Prefs.getString(app, "__USERNAME__", ""));
    }

    @Test
    public void signInWithoutLinkOpensTheLoginPage() {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).create().get();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.lookup.example/login?redirect=androidapp", browser.getDataString());
    }
}
