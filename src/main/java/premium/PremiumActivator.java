/*
 * Reads and writes the premium keys in Prefs. applyExpiry turns a date string into the __PREMIUM__
 * flag and stores the date, and applyStoredExpiry repeats this at each launch. isPremium and
 * getPremiumSku read the flag back.
 */
package premium;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.pelralor.loader.CouponPurchaseSaver;
import app.resources.StringIds;
import util.Prefs;

/**
 * Keeps the premium state. Premium ("__PREMIUM__" = "true") is granted only by an expiry date
 * that lies ahead; a date that has passed ends it.
 */
public class PremiumActivator {
    private final Context context;

    public PremiumActivator(Context context) {
        // Keeps the application context, so an activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    /** Takes the premiumuntil date that the sign-in link carries. */
    public void activate(String premiumUntil) {
        if (premiumUntil != null) {
            applyExpiry(premiumUntil);
        }
    }

    /**
     * Applies an expiry date (yyyy-MM-dd, valid through that day) and stores it, so the date most
     * recently received counts. Returns true only when it grants premium; a past date ends premium,
     * an empty or impossible one changes nothing.
     */
    public boolean applyExpiry(String validUntil) {
        Date until;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing rejects impossible values such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            until = format.parse(validUntil);
        } catch (ParseException | NullPointerException e) {
            return false;
        }
        // The date parses to local midnight. Adding 86400000 ms, one day, keeps premium for that
        // whole day and ends it at the next midnight.
        boolean granted = until.getTime() + 86400000L > System.currentTimeMillis();
        Prefs.putString(context, "__PREMIUM__", Boolean.toString(granted));
        // The date is stored even when it grants nothing.
        Prefs.putString(context, "__PREMIUM_UNTIL__", validUntil);
        return granted;
    }

    /** Re-applies the stored expiry date, so a date that has passed ends premium. */
    public void applyStoredExpiry() {
        // With nothing stored, the empty default fails to parse and premium is left unchanged.
        applyExpiry(Prefs.getString(context, "__PREMIUM_UNTIL__", ""));
    }

    /** Remembers the redeemed coupon and reports its purchase to the service. */
    public void saveCoupon(String code) {
        Prefs.putString(context, "__COUPON__", code);
        // The coupon is stored first; CouponPurchaseSaver then runs on its own thread.
        new Thread(new CouponPurchaseSaver(context, code)).start();
    }

    /** The subscription offered: the free month only to users who are not premium. */
    public String getPremiumSku() {
        return isPremium() ? "pelralor_yearly_subscription" : "pelralor_month_free_yearly_subscription";
    }

    /** The invitation a signed-in user shares; empty without a user. */
    public String getReferralText() {
        // The default 0 means that no user id is stored.
        String userId = Prefs.getString(context, "__USERID__", "0");
        if (userId.equals("0")) {
            return "";
        }
        // String.replace swaps every literal $USERID, without a regex.
        return context.getString(StringIds.referralShareText).replace("$USERID", userId);
    }

    public boolean isPremium() {
        return Boolean.valueOf(Prefs.getString(context, "__PREMIUM__", ""));
    }
}
