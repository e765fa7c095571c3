/*
 * Robolectric tests for the rules behind premium: how PremiumActivator accepts or rejects expiry
 * dates, which subscription SKUs UiDelegatesFactory offers, what text ProductAdapter binds for
 * each offer, and which message PremiumDialogFragment shows. The tests share state only through
 * preferences: the expiry that PremiumActivator stores and the "__PREMIUM_SKU__" key set through
 * Prefs. A new PremiumActivator or PremiumFragment is built after each change, so each one reads
 * the state as it stands at that point.
 */
package app.pelralor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.List;

import app.billing.ui.Product;
import app.billing.ui.ProductAdapter;
import app.billing.ui.ProductViewHolder;
import app.billing.ui.UiDelegatesFactory;
import app.dialogs.PremiumDialogFragment;
import app.resources.StringIds;
import premium.PremiumActivator;
import purchase.PremiumFragment;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class PremiumRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        Device.resetStatics();
    }

    @Test
    public void onlyAFutureExpiryGrantsPremiumAndAPastOneEndsIt() {
        PremiumActivator activator = new PremiumActivator(app);
        // An empty date is rejected and grants nothing, and today counts as not yet expired.
        assertFalse(activator.applyExpiry(""));
        assertFalse(activator.isPremium());
        assertTrue(activator.applyExpiry(LocalDate.now().toString()));
        assertTrue(activator.isPremium());
        // An impossible date returns false but leaves the premium state from the earlier date in
        // place.
        assertFalse(activator.applyExpiry("2026-13-45"));
        assertTrue(activator.isPremium());
        activator.applyExpiry("2999-01-01");
        // Yesterday, applied after a far-future date, returns false and ends premium, so a later
        // past date replaces an earlier future one.
        assertFalse(activator.applyExpiry(LocalDate.now().minusDays(1).toString()));
        assertFalse(activator.isPremium());
        // On its next start Anrufliste re-applies the stored date: the later past one still counts.
        activator.applyStoredExpiry();
        assertFalse(activator.isPremium());
        // activate(null) does not grant premium.
        activator.activate(null);
        assertFalse(activator.isPremium());
    }

    private PremiumFragment screen() {
        // A fresh activity and fragment for each call, so a factory built on it sees the
        // preferences as they are at that moment.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PremiumFragment screen = new PremiumFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        return screen;
    }

    @Test
    public void subscriptionDelegateFollowsTheSavedSkuElseThePremiumState() {
        // Without premium the month-free SKU is offered, with premium the yearly one, and a saved
        // SKU replaces both; an unrecognised saved SKU yields no subscription at all, while
        // "inapp" always lists two.
        assertEquals(List.of("pelralor_month_free_yearly_subscription"), new UiDelegatesFactory(screen()).getSkusByType("subs"));
        new PremiumActivator(app).applyExpiry("2999-01-01");
        assertEquals(List.of("pelralor_yearly_subscription"), new UiDelegatesFactory(screen()).getSkusByType("subs"));
        Prefs.putString(app, "__PREMIUM_SKU__", "pelralor_premium_yearly_subscription");
        assertEquals(List.of("pelralor_premium_yearly_subscription"), new UiDelegatesFactory(screen()).getSkusByType("subs"));
        Prefs.putString(app, "__PREMIUM_SKU__", "other");
        assertEquals(List.of(), new UiDelegatesFactory(screen()).getSkusByType("subs"));
        assertEquals(2, new UiDelegatesFactory(screen()).getSkusByType("inapp").size());
    }

    private ProductViewHolder bound(String sku) throws Exception {
        PremiumFragment screen = screen();
        ProductAdapter adapter = new ProductAdapter(screen, screen);
        // The holder is made with view type 1 and bound to a Product built from SkuDetails JSON
        // priced "29,99 €", which the subtitles below embed.
        ProductViewHolder holder = adapter.makeViewHolder(new FrameLayout(app), 1);
        Product product = new Product(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"29,99 €\",\"title\":\"Premium\",\"description\":\"One year\"}"), 1, null);
        adapter.bindProduct(product, holder);
        return holder;
    }

    @Test
    public void subscriptionRowsTellPriceAndStateOfEachOffer() throws Exception {
        ProductViewHolder monthFree = bound("pelralor_month_free_yearly_subscription");
        // Without premium the month-free offer shows its free month before the price and a
        // subscribe action.
        assertEquals("Renews every year. First month free, then 29,99 € a year.", monthFree.subtitle.getText().toString());
        assertEquals(app.getString(StringIds.subscribe), monthFree.actionButton.getText().toString());
        assertEquals("One year", monthFree.summary.getText().toString());

        new PremiumActivator(app).applyExpiry("2999-01-01");
        ProductViewHolder yearly = bound("pelralor_yearly_subscription");
        assertEquals("Renews every year. 29,99 € a year.", yearly.subtitle.getText().toString());
        // With premium the yearly offer omits the free month, and its action becomes manage
        // subscription.
        assertEquals(app.getString(StringIds.manageSubscription), yearly.actionButton.getText().toString());

        Prefs.putString(app, "__PREMIUM_SKU__", "pelralor_premium_yearly_subscription");
        assertEquals("Renews every year. Premium for a year.", bound("pelralor_premium_yearly_subscription").subtitle.getText().toString());
    }

    @Test
    public void premiumDialogShowsThePairThatWithCancelableChooses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new PremiumDialogFragment().withCancelable(true).show(activity.getSupportFragmentManager(), PremiumDialogFragment.TAG);
        // show() commits its transaction later; executing pending transactions creates the dialog
        // before it is read.
        activity.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(StringIds.premiumMessageCancelable), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());

        new PremiumDialogFragment().withCancelable(false).show(activity.getSupportFragmentManager(), "plain");
        activity.getSupportFragmentManager().executePendingTransactions();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(StringIds.premiumMessage), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
