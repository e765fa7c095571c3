/*
 * Robolectric tests that drive the call-list activity Anrufliste and the parts it relies on: the
 * onboarding and permission fragments, CallScoreStore's import from the call log, CallLogAdapter's
 * rows, the rating dialog and messages fetched from the LookupServer that StandIn.start returns.
 * Fragments are tested alone inside a bare FragmentActivity built by host, while the flow tests go
 * through the real activity. Work that runs on background threads is awaited by polling: sleep 100
 * ms, drain the main looper, check, up to 100 times (about ten seconds). Each test first calls
 * Device.resetStatics, and most tests set up calls, contacts and permissions through Device before
 * acting.
 */
package app.pelralor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import app.calllog.CallLogAdapter;
import app.database.CallScoreStore;
import app.dialogs.AppRater;
import app.pelralor.activities.Anrufliste;
import app.pelralor.activities.CommentActivity;
import app.pelralor.activities.OnboardingFragment;
import app.pelralor.activities.PermissionFragment;
import app.pelralor.services.CallLogSynchronizer;
import app.resources.ArrayIds;
import app.resources.ColorRes;
import app.resources.DrawableRes;
import app.resources.IdRes;
import model.CallerInfo;
import stubs.LookupServer;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance, so every call timestamp below is an offset from the same
     * instant and their relative order is fixed.
     */
    private final long now = System.currentTimeMillis();

    @org.junit.Before
    public void fresh() throws Exception {
        Device.resetStatics();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks that post fragment transactions or
        // callbacks have taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Anrufliste launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through create, start and resume, so its views exist and are
        // attached on return.
        return Robolectric.buildActivity(Anrufliste.class, launch).setup().get();
    }

    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh row each time, so rows
            // can be read without a layout pass; the view with the given id must be a TextView.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void launcherStartLeadsFromConsentThroughPermissionsToTheSyncedCallList() throws Exception {
        // Four calls for three numbers: one number is called twice and has a contact name, and the
        // call with third argument 2 is later absent from the list; grantAll lets both onboarding
        // and sync proceed.
        Device.create().call("+4930111", now - 60000, 1).call("+4989222", now - 120000, 3)
                .call("+4989222", now - 240000, 3).call("+4940333", now - 180000, 2)
                .contact("+4989222", "Erika").grantAll();
        ActivityController<Anrufliste> controller = Robolectric.buildActivity(Anrufliste.class).setup();
        // Recreating before accepting shows that the consent page and its button still work after
        // a configuration change.
        controller.recreate();
        Anrufliste activity = controller.get();
        Button accept = activity.findViewById(IdRes.onboarding_layout_special_button);
        assertTrue(accept.isShown());
        accept.performClick();
        idle();
        // Accepted (also after a rotation): the onboarding's info page, whose Done leads on.
        assertTrue(activity.findViewById(IdRes.onboarding_layout_impressum_button).isShown());
        activity.findViewById(IdRes.onboarding_layout_done_button).performClick();
        idle();

        ListView list = activity.findViewById(IdRes.callList);
        assertEquals(View.GONE, activity.findViewById(IdRes.fragmentContainer).getVisibility());
        // The activity only records a start request for CallLogSynchronizer here, so the test
        // checks the intent and then creates the service itself to run the sync.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(CallLogSynchronizer.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(CallLogSynchronizer.class, sync).create();
        // The sync fills the list from another thread; the loop polls until three rows appear or
        // about ten seconds pass.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
            Thread.sleep(100);
            idle();
        }
        // Three rows for four calls: the demo row comes first, the twice-called number collapses
        // into one row under its contact name, and +4940333 is not listed.
        assertEquals(List.of("Demo caller", "+4930111", "Erika"), rowTexts(list, IdRes.number));
        View caller = list.getAdapter().getView(1, null, list);
        // Row 1 is a real caller: its number is drawn in CallItemRed, the grey bar is hidden and
        // the type icon comes from DrawableRes.CallIn.
        assertEquals(app.getColor(ColorRes.CallItemRed), ((TextView) caller.findViewById(IdRes.number)).getCurrentTextColor());
        assertEquals(View.GONE, caller.findViewById(IdRes.call_item_type_greybar).getVisibility());
        assertEquals(DrawableRes.CallIn, shadowOf(((ImageView) caller.findViewById(IdRes.call_item_type_img)).getDrawable()).getCreatedFromResId());
        View demo = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, demo.findViewById(IdRes.call_item_type_greybar).getVisibility());
        // The demo row's number colour is parsed from entry 8 of the score_colors string array.
        assertEquals(Color.parseColor(app.getResources().getStringArray(ArrayIds.score_colors)[8]),
                ((TextView) demo.findViewById(IdRes.number)).getCurrentTextColor());
        // Some dialog has been shown by the time the list is filled.
        assertNotNull(ShadowDialog.getLatestDialog());

        activity.findViewById(IdRes.premiumButton).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.fragmentContainer).getVisibility());
        // Back first closes the premium screen shown in the fragment container; the activity
        // itself must not finish.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(IdRes.fragmentContainer).getVisibility());
    }

    @Test
    public void newMessageOfTheStandInShowsOnceInADialog() throws Exception {
        // The server answers the message check with a single message record whose id is 4.
        LookupServer server = StandIn.start("message|4|Hello users");
        try {
            // Marking the rater as never shown again keeps its dialog from being the latest
            // dialog, so only the message dialog can satisfy the loop below.
            app.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", true).commit();
            launch();
            Dialog shown = null;
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(100);
                idle();
                shown = ShadowDialog.getLatestDialog();
            }
            assertNotNull(shown);
            // The shown message's id is stored as lastMessageId, which is what keeps the second
            // launch silent.
            assertEquals(4, app.getSharedPreferences("messages", 0).getInt("lastMessageId", 0));
            ShadowDialog.reset();
            launch();
            // An absent dialog cannot be polled for, so the second launch gets a fixed 500 ms
            // before the check.
            Thread.sleep(500);
            idle();
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            server.stop();
        }
    }

    @Test
    public void startedWithAnEntryItOpensTheRatingScreenForIt() {
        CallerInfo entry = new CallerInfo();
        entry.setNumber("+4930111");
        Intent intent = new Intent(app, Anrufliste.class).putExtra("app.pelralor.entry", entry);
        Anrufliste activity = Robolectric.buildActivity(Anrufliste.class, intent).setup().get();
        // An entry passed under "app.pelralor.entry" makes the activity start CommentActivity for
        // a result, carrying the same number.
        Intent comment = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("+4930111", ((CallerInfo) comment.getSerializableExtra("app.pelralor.entry")).getNumber());
    }

    private static FragmentActivity host(androidx.fragment.app.Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found as soon as host
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void onboardingPagesFollowTheirButtonsAndAcceptCompletes() {
        // Both the preference and the static appContext are set before the fragment is created and
        // attached.
        Prefs.putString(app, "__PREFS_PRIVACY_PERMISSION_REQUEST_GRANTED__", "true");
        Anrufliste.appContext = app;
        OnboardingFragment onboarding = new OnboardingFragment();
        // A one-element array lets the callback lambda record that it ran.
        boolean[] completed = {false};
        onboarding.setCallback(() -> completed[0] = true);
        FragmentActivity a = host(onboarding);
        TextView page = a.findViewById(IdRes.onboarding_layout_page_text);
        // The first page's text is looked up by resource name, pelralor_about_page_0, through
        // getIdentifier.
        assertEquals(app.getString(app.getResources().getIdentifier("pelralor_about_page_0", "string", app.getPackageName())), page.getText().toString());
        assertFalse(a.findViewById(IdRes.onboarding_layout_back_button).isShown());
        assertTrue(((TextView) a.findViewById(IdRes.infopage_text)).getText().toString().contains("DE"));
        a.findViewById(IdRes.onboarding_layout_next_button).performClick();
        a.findViewById(IdRes.onboarding_layout_next_button).performClick();
        // Two Next clicks reach the last page, where Next is hidden, so the pager has three pages;
        // two Back clicks then return to the first.
        assertFalse(a.findViewById(IdRes.onboarding_layout_next_button).isShown());
        a.findViewById(IdRes.onboarding_layout_back_button).performClick();
        a.findViewById(IdRes.onboarding_layout_back_button).performClick();
        a.findViewById(IdRes.onboarding_layout_privacy_button).performClick();
        assertTrue(((TextView) a.findViewById(IdRes.privacy_text)).getText().toString().startsWith("Privacy policy"));
        // On the privacy page Back is hidden, and Done still completes the onboarding through the
        // callback.
        assertFalse(a.findViewById(IdRes.onboarding_layout_back_button).isShown());
        a.findViewById(IdRes.onboarding_layout_done_button).performClick();
        assertTrue(completed[0]);

        // Each pair holds a button id and the string it should show; every page gets a fresh
        // fragment, and its text becomes the container's first child while the page text is
        // hidden.
        for (int[] legalPage : new int[][]{{IdRes.onboarding_layout_impressum_button, R.string.impressum_text},
                {IdRes.onboarding_layout_agb_button, R.string.agb_text}}) {
            FragmentActivity legal = host(new OnboardingFragment());
            legal.findViewById(legalPage[0]).performClick();
            ViewGroup container = legal.findViewById(IdRes.onboarding_layout_container);
            assertEquals(app.getString(legalPage[1]), ((TextView) container.getChildAt(0)).getText().toString());
            assertFalse(legal.findViewById(IdRes.onboarding_layout_page_text).isShown());
        }
    }

    @Test
    public void permissionButtonsShowWhatIsGrantedAndContinueNeedsContacts() {
        Device device = Device.create();
        // The call screening role and overlay permission are granted through shadows, but no
        // runtime permissions are, so contacts starts out as missing.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        ShadowSettings.setCanDrawOverlays(true);
        PermissionFragment fragment = new PermissionFragment();
        Boolean[] reported = {null};
        fragment.setListener(success -> reported[0] = success);
        FragmentActivity a = host(fragment);
        Button contacts = a.findViewById(IdRes.btn_request_contacts);
        // mainColor marks a missing permission and white a granted one, as the assertions after
        // each check show.
        int missing = app.getColor(ColorRes.mainColor);
        assertEquals(missing, contacts.getCurrentTextColor());
        // Without contacts, Continue neither calls the listener nor proceeds; it shows a dialog
        // instead.
        a.findViewById(IdRes.btn_continue).performClick();
        assertNull(reported[0]);
        assertNotNull(ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        fragment.checkMissingPermissions();
        assertEquals(Color.WHITE, contacts.getCurrentTextColor());
        assertEquals(missing, ((Button) a.findViewById(IdRes.btn_request_call_log)).getCurrentTextColor());
        // With contacts but not the call log, Continue reports false to the listener.
        a.findViewById(IdRes.btn_continue).performClick();
        assertEquals(Boolean.FALSE, reported[0]);
        // From Android 10 on the role stands for the phone state: Continue keeps the call state check on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("check_callstate_pref", true));

        device.grantAll();
        // Once all are granted, checkMissingPermissions itself reports true without another
        // Continue click.
        fragment.checkMissingPermissions();
        assertEquals(Boolean.TRUE, reported[0]);
    }

    @Test
    public void syncImportsOnlyNewerOtherThanOutgoingCallsOncePerNumber() throws Exception {
        Device device = Device.create().call("+491", now - 5000, 1).call("+491", now - 9000, 3)
                .call("+492", now - 7000, 2).contact("+493", "Max").call("+493", now - 6000, 1);
        CallScoreStore store = new CallScoreStore(app);
        android.os.Handler handler = new StandIn.Recorder();
        // Without permissions the sync imports nothing, and the query returns a single row, which
        // the next list shows is the demo entry.
        store.syncWithCallLog(handler);
        assertEquals(1, store.queryScores(null, true).getCount());

        device.grantAll();
        store.syncWithCallLog(handler);
        android.database.Cursor rows = store.queryScores(null, true);
        List<String> numbers = new ArrayList<>();
        while (rows.moveToNext()) numbers.add(rows.getString(rows.getColumnIndex("telnummer")) + "/" + rows.getString(rows.getColumnIndex("name")));
        // Sorted newest first: +491 appears once despite two calls, +492 (third argument 2) is
        // skipped, +493 takes its contact name and the others read "Unknown number".
        assertEquals(List.of("+491/Unknown number", "+493/Max", "+97942412345/Demo caller"), numbers);
        // With false as the second argument the query returns two rows, one fewer than the three
        // above.
        assertEquals(1, store.queryScores(null, false).getCount() - 1);

        // +494 is older (now − 100000) than the newest call already imported (now − 5000) and is
        // skipped, while +495 at now + 1000 is imported, so the count goes from 3 to 4.
        device.call("+494", now - 100000, 1).call("+495", now + 1000, 3);
        store.syncWithCallLog(handler);
        assertEquals(4, store.queryScores(null, true).getCount());

        // With the score list on, a listed number's data stays on its own row.
        model.LookupRequest listed = new model.LookupRequest();
        listed.number = "+496";
        listed.name = "Listed";
        listed.location = "Berlin";
        listed.callertype = "2";
        listed.comments = 4;
        store.insertLocalEntry(listed);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_local_scorelist", true).commit();
        device.call("+496", now + 3000, 1).call("+497", now + 2000, 1);
        store.syncWithCallLog(handler);
        rows = store.queryScores(null, true);
        // +496 is newest (now + 3000), so it comes first and keeps the location from its local
        // entry, while +497 (now + 2000) has no local entry and so no location or caller type.
        rows.moveToFirst();
        assertEquals("Berlin", rows.getString(rows.getColumnIndex("location")));
        rows.moveToNext();
        assertEquals("+497", rows.getString(rows.getColumnIndex("telnummer")));
        assertNull(rows.getString(rows.getColumnIndex("location")));
        assertNull(rows.getString(rows.getColumnIndex("callertype")));
    }

    @Test
    public void rowsShowNameLocationCountsAndTypeOfTheStoredCall() {
        model.LookupRequest row = new model.LookupRequest();
        row.number = "+4930111";
        row.name = "Unknown number";
        row.score = 3;
        row.comments = 4;
        row.address = "1";
        row.calltype = 7;
        row.timestamp = new java.util.Date(now);
        CallScoreStore store = new CallScoreStore(app);
        // A single stored row with 4 comments and name "Unknown number", read back through the
        // adapter.
        store.insertScore(row);
        ListView list = new ListView(app);
        list.setAdapter(new CallLogAdapter(app, store.queryScores(null, true)));
        View view = list.getAdapter().getView(0, null, list);
        assertEquals("+4930111", ((TextView) view.findViewById(IdRes.number)).getText().toString());
        // The name "Unknown number" gives no sub-line; the locality falls back to "Unknown place"
        // and the comment count 4 is shown as text.
        assertEquals(View.GONE, view.findViewById(IdRes.number_sub).getVisibility());
        assertEquals("Unknown place", ((TextView) view.findViewById(IdRes.call_item_locality)).getText().toString());
        assertEquals("4", ((TextView) view.findViewById(IdRes.call_item_bills)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(IdRes.warn_ico).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(IdRes.call_item_type_img).getVisibility());
    }

    @Test
    public void rateDialogShowsOnTheFirstCountedStartThenEveryTenth() {
        int shown = 0;
        // Eleven starts, each with a fresh activity: the dialog appears on start 1 and again on
        // start 11, ten starts later.
        for (int start = 1; start <= 11; start++) {
            ShadowDialog.reset();
            AppRater.showIfNeeded(Robolectric.buildActivity(FragmentActivity.class).setup().get());
            if (ShadowDialog.getLatestDialog() != null) {
                shown++;
                assertTrue(start == 1 || start == 11);
            }
        }
        assertEquals(2, shown);
        app.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", true).commit();
        ShadowDialog.reset();
        // Once dontshowagain is set, no dialog appears, even when an application context is passed
        // instead of an activity.
        AppRater.showIfNeeded(app);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
