/*
 * End-to-end Robolectric tests of the premium screen opened from Anrufliste, with the app talking
 * to a LookupServer that StandIn.start loads with one user record and two coupon records. Before
 * each test the rating dialog is suppressed so it cannot cover the premium dialogs, and after each
 * test the server is stopped. openPremium clicks the premium button and takes the fragment from
 * the container, row forces a layout so the RecyclerView creates its holders, and redeem types a
 * code into the coupon row and presses its button. Results that come back on other threads are
 * awaited with CallScreenTest.waitFor before being asserted.
 */
package app.pelralor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import app.pelralor.activities.Anrufliste;
import app.resources.IdRes;
import app.resources.StringIds;
import premium.PremiumActivator;
import purchase.PremiumFragment;
import stubs.LookupServer;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LookupServer server;

    @Before
    public void start() throws Exception {
        Device.resetStatics();
        app.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", true).commit();
        // One user record for id 7 with its auth value, coupon FREE30 with value 30 and coupon
        // GONE with value −3.
        server = StandIn.start("user|7|auth7|anna@example.org|anna", "coupon|FREE30|30", "coupon|GONE|-3");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PremiumFragment openPremium(boolean rotated) {
        ActivityController<Anrufliste> controller = Robolectric.buildActivity(Anrufliste.class).setup();
        controller.get().findViewById(IdRes.premiumButton).performClick();
        idle();
        // Recreating after the screen is open makes the test work with the fragment restored by
        // the rebuilt activity.
        if (rotated) controller.recreate();
        return (PremiumFragment) controller.get().getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
    }

    private static View row(PremiumFragment screen, int position) {
        RecyclerView list = screen.getView().findViewById(IdRes.premiumList);
        // RecyclerView creates view holders only during layout; an exact 480 × 2000 size makes
        // room for every row so findViewHolderForAdapterPosition finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void redeem(PremiumFragment screen, String code) throws Exception {
        // Position 1 is the coupon row and position 2 the referral row.
        View coupon = row(screen, 1);
        ((EditText) coupon.findViewById(IdRes.couponCode)).setText(code);
        coupon.findViewById(IdRes.buyButton).performClick();
    }

    @Test
    public void couponKnownToTheStandInTurnsPremiumOnFromThePremiumScreen() throws Exception {
        Prefs.putString(app, "__USERID__", "7");
        Prefs.putString(app, "__USERAUTH__", "auth7");
        PremiumFragment screen = openPremium(true);
        assertEquals(3, ((RecyclerView) screen.getView().findViewById(IdRes.premiumList)).getAdapter().getItemCount());
        redeem(screen, "FREE30");
        // The progress bar is visible while the coupon request runs and is hidden once the result
        // dialog appears.
        assertEquals(View.VISIBLE, screen.getView().findViewById(IdRes.progress).getVisibility());
        CallScreenTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(StringIds.couponActivatedTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, screen.getView().findViewById(IdRes.progress).getVisibility());
        // OK reaches Anrufliste also in the premium screen restored after a rotation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(new PremiumActivator(app).isPremium());
        // FREE30's value of 30 sets the stored expiry to today plus 30 days.
        assertEquals(LocalDate.now().plusDays(30).toString(), Prefs.getString(app, "__PREMIUM_UNTIL__", ""));
        // The server logs the purchase with user id and code; it is waited for because it may
        // arrive after the dialog.
        CallScreenTest.waitFor(() -> server.records.contains("couponpurchase 7 FREE30"));
        assertTrue(server.records.contains("couponpurchase 7 FREE30"));

        // Starting a subscription purchase here leaves "__PREMIUM_SKU__" empty.
        screen.launchPurchase("pelralor_yearly_subscription", null);
        assertEquals("", Prefs.getString(app, "__PREMIUM_SKU__", ""));
    }

    @Test
    public void expiredUnknownAndAnonymousCouponsLeaveTheUserUnpaid() throws Exception {
        PremiumFragment screen = openPremium(false);
        redeem(screen, "FREE30");
        // With no user id, redeeming shows the login-required toast.
        assertEquals(app.getString(StringIds.loginRequired), ShadowToast.getTextOfLatestToast());

        Prefs.putString(app, "__USERID__", "7");
        // With a user id, GONE (value −3) gets the not-activated toast, while NOPE, which the
        // server does not know, gets the check-failed toast.
        redeem(screen, "GONE");
        CallScreenTest.waitFor(() -> app.getString(StringIds.couponNotActivated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(StringIds.couponNotActivated), ShadowToast.getTextOfLatestToast());
        redeem(screen, "NOPE");
        CallScreenTest.waitFor(() -> app.getString(StringIds.couponCheckFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(StringIds.couponCheckFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(new PremiumActivator(app).isPremium());
    }

    @Test
    public void referralRowShowsTheStandInsCountAndSharesTheInvitation() throws Exception {
        Prefs.putString(app, "__USERID__", "7");
        Prefs.putString(app, "__USERAUTH__", "auth7");
        // ReferralSaver runs synchronously twice for user 7 with keys "a" and "b", so the server
        // counts two referrals before the screen opens.
        for (String key : new String[]{"a", "b"}) new app.pelralor.loader.ReferralSaver(new StandIn.Recorder(), app, "7", key).run();
        PremiumFragment screen = openPremium(false);
        View referral = row(screen, 2);
        CallScreenTest.waitFor(() -> ((TextView) referral.findViewById(IdRes.summary)).getText().toString().contains("2 friends"));
        assertTrue(((TextView) referral.findViewById(IdRes.summary)).getText().toString().endsWith("2 friends joined."));
        referral.findViewById(IdRes.buyButton).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share button starts a chooser whose wrapped intent's text contains the user id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("7"));
    }
}
