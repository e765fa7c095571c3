/*
 * Shows the referral row. Every bind starts a ReferralLoader thread, and its result updates the
 * row's summary with the invited count and premium validity. A non-empty validUntil is applied
 * through a new PremiumActivator. An extended result then shows a dialog; otherwise a change in
 * the stored premium SKU notifies the screen's listener. Clicking the row shares the stored
 * referral text through a chooser.
 */
package app.billing.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.widget.Toast;

import model.CouponResult;
import premium.PremiumActivator;
import app.pelralor.loader.ReferralLoader;
import util.Prefs;
import app.resources.StringIds;
import purchase.BillingHost;

public class ReferralDelegate extends BaseProductDelegate {
    /**
     * Last bound view holder. The handler writes the loaded summary into it and skips the update
     * while it is null.
     */
    private ProductViewHolder holder;
    private Context context;
    private PremiumActivator store;

    /**
     * arg1 0 shows an error toast, and 1 carries a CouponResult in obj; other values do nothing.
     * Unlike the coupon check, no progress indicator is shown or hidden.
     */
    final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.arg1) {
                case 0:
                    Toast.makeText(context.getApplicationContext(), "Unknown Error! Code could not be verified - please try again later.", Toast.LENGTH_LONG).show();
                    return;
                case 1:
                    CouponResult result = (CouponResult) message.obj;
                    int numInvited = result.invitedCount;

                    try {
                        // The summary is updated only when a holder exists and a non-zero user id
                        // is stored. Any exception inside, including parseInt on a non-numeric id,
                        // skips the update.
                        if (holder != null && Integer.parseInt(Prefs.getString(context.getApplicationContext(), "__USERID__", "0")) != 0) {
                            String text = context.getString(StringIds.referralDescription) + " ";
                            // For example, an invitedCount of 3 replaces $INVITED with "3", placed
                            // after the description and a space.
                            text = text + context.getString(StringIds.referralInvited).replace("$INVITED", Integer.toString(numInvited));
                            if (result.validUntil.compareTo("") != 0) {
                                text = text + " " + context.getString(StringIds.referralValidUntil).replace("$UNTIL", result.validUntil);
                                // Replaces the store field, so a later onPurchaseClick reads the
                                // referral text from this new instance.
                                store = new PremiumActivator(host.getScreen().getActivity());
                                // Takes the premium SKU before applyExpiry so it can be compared
                                // afterwards to detect a change.
                                String currentExpiryDate = store.getPremiumSku();
                                store.applyExpiry(result.validUntil);
                                if (result.extended) {
                                    AlertDialog create = new AlertDialog.Builder(host.getScreen().getActivity()).create();
                                    create.setTitle(host.getScreen().getActivity().getApplicationContext().getString(StringIds.premiumExtendedTitle));
                                    // Both strings are joined before substitution, so $INVITED and
                                    // $DATE are replaced wherever either one appears.
                                    create.setMessage((host.getScreen().getActivity().getApplicationContext().getString(StringIds.referralReward) + " " + host.getScreen().getActivity().getApplicationContext().getString(StringIds.premiumValidUntil)).replace("$INVITED", Integer.toString(numInvited)).replace("$DATE", DateUtils.formatDateTime(host.getScreen().getActivity(), result.expiryTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL)));
                                    create.setButton(host.getScreen().getActivity().getResources().getText(StringIds.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    create.show();
                                } else if (currentExpiryDate.compareTo(store.getPremiumSku()) != 0) {
                                    host.getScreen().listener.onPremiumChanged();
                                }
                            }
                            holder.summary.setText(text);
                            break;
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    public ReferralDelegate(BillingHost host) {
        super(host);
        this.store = new PremiumActivator(host.getScreen().getContext());
        // Uses the activity itself as context, whereas CouponDelegate keeps the application
        // context.
        this.context = host.getScreen().getActivity();
    }

    @Override
    public String getType() {
        return "inapp";
    }

    @Override
    public void bind(Product product, ProductViewHolder viewHolder) {
        super.bind(product, viewHolder);
        String summary = context.getString(StringIds.referralDescription);
        // Logged-in users see X in place of the invited count until the load finishes.
        if (Integer.parseInt(Prefs.getString(context.getApplicationContext(), "__USERID__", "0")) != 0) {
            summary = summary + " " + context.getString(StringIds.referralInvited).replace("$INVITED", "X");
        }
        viewHolder.summary.setText(summary);
        holder = viewHolder;
        // Each bind starts another load thread, so rebinding the row repeats the request.
        startReferralLoad();
    }

    @Override
    public void onPurchaseClick(Product product) {
        String referralText = this.store.getReferralText();
        // Nothing is shared when the stored referral text is empty.
        if (referralText.compareTo("") != 0) {
            shareText(referralText);
        }
    }

    private void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getText(StringIds.shareSubject));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        host.getScreen().getContext().startActivity(Intent.createChooser(intent, context.getResources().getText(StringIds.shareChooserTitle)));
    }

    public void startReferralLoad() {
        new Thread(new ReferralLoader(resultHandler, context.getApplicationContext())).start();
    }
}
