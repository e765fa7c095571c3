/*
 * Checks a typed coupon code on a background thread and reacts to the result on the handler's
 * thread: it hides the progress indicator, then shows a toast, a confirmation dialog or an expiry
 * dialog. onPurchaseClick starts the check only for a logged-in user. It reads the code from the
 * view holder kept by the latest bind, so bind must run before a click. selectedSku carries the
 * entered code from the click to the handler, which saves it once activation succeeds.
 */
package app.billing.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.widget.TextView;
import android.widget.Toast;

import model.CouponResult;
import premium.PremiumActivator;
import app.pelralor.loader.CouponValidator;
import util.Prefs;
import app.resources.IdRes;
import app.resources.StringIds;
import purchase.BillingHost;

public class CouponDelegate extends BaseProductDelegate {
    /**
     * Last view holder passed to bind; the click reads the coupon text field from it.
     */
    private ProductViewHolder holder;
    private Context context;
    private String selectedSku;
    private PremiumActivator store;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the delegate, so
     * the validator's messages are handled there. arg1 picks the outcome: 0 means the check
     * failed, 1 means a CouponResult is in obj, and 2 means an unknown error; other values do
     * nothing.
     */
    final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            host.getProgress().setVisible(false);
            switch (message.arg1) {
                case 0:
                    Toast.makeText(context, context.getResources().getText(StringIds.couponCheckFailed), Toast.LENGTH_LONG).show();
                    return;
                case 1:
                    CouponResult result = (CouponResult) message.obj;
                    String couponCode = result.validUntil;

                    // When applyExpiry returns true, one dialog appears and the code is saved: the
                    // expiry dialog if the result is extended, the confirmation dialog otherwise.
                    // dialog.show does not block, so the save happens before the user taps OK.
                    if (store.applyExpiry(couponCode)) {
                        if (result.extended) {
                            showExpiryDialog(DateUtils.formatDateTime(context, result.expiryTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
                        } else {
                            showConfirmDialog(couponCode);
                        }
                        store.saveCoupon(selectedSku);
                        return;
                    } else {
                        // Even when activation is refused, an extended result still shows the new
                        // expiry before the not-activated toast.
                        if (result.extended) {
                            showExpiryDialog(DateUtils.formatDateTime(context, result.expiryTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
                        }
                        Toast.makeText(context, context.getResources().getText(StringIds.couponNotActivated), Toast.LENGTH_LONG).show();
                        return;
                    }
                case 2:
                    Toast.makeText(context, "Unknown Error! Code could not be verified - please try again later.", Toast.LENGTH_LONG).show();
                    return;
                default:
                    return;
            }
        }
    };

    public CouponDelegate(BillingHost host) {
        super(host);
        this.store = new PremiumActivator(host.getScreen().getActivity());
        // The application context serves strings and toasts; dialogs are built on the activity
        // because an AlertDialog needs an activity window.
        this.context = host.getScreen().getActivity().getApplicationContext();
    }

    @Override
    public String getType() {
        return "inapp";
    }

    @Override
    public void bind(Product product, ProductViewHolder viewHolder) {
        super.bind(product, viewHolder);
        viewHolder.title.setText(this.context.getResources().getText(StringIds.couponTitle));
        this.holder = viewHolder;
    }

    @Override
    public void onPurchaseClick(Product product) {
        // A stored user id of 0, or no stored id, counts as not logged in and leads to the toast
        // below. A stored value that is not an integer makes parseInt throw.
        if (Integer.parseInt(Prefs.getString(this.context.getApplicationContext(), "__USERID__", "0")) != 0) {
            TextView textView = (TextView) this.holder.itemView.findViewById(IdRes.couponCode);
            host.getProgress().setVisible(true);
            this.selectedSku = textView.getText().toString();
            new Thread(new CouponValidator(this.resultHandler, this.context, this.selectedSku)).start();
            return;
        }
        Toast.makeText(host.getScreen().getActivity(), this.context.getResources().getText(StringIds.loginRequired), Toast.LENGTH_LONG).show();
    }

    public void showConfirmDialog(String code) {
        AlertDialog dialog = new AlertDialog.Builder(host.getScreen().getActivity()).create();
        dialog.setTitle(this.context.getResources().getText(StringIds.couponActivatedTitle));
        dialog.setMessage(this.context.getResources().getText(StringIds.couponActivatedMessage));
        dialog.setButton(this.context.getResources().getText(StringIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The screen's listener is notified only after the user dismisses the dialog.
                CouponDelegate.this.host.getScreen().listener.onPremiumChanged();
            }
        });
        dialog.show();
    }

    public void showExpiryDialog(String date) {
        AlertDialog dialog = new AlertDialog.Builder(host.getScreen().getActivity()).create();
        dialog.setTitle(host.getScreen().getActivity().getApplicationContext().getString(StringIds.premiumExtendedTitle));
        // The premiumValidUntil text holds a $DATE placeholder, which is replaced with the expiry
        // date formatted with year and abbreviated month.
        dialog.setMessage(host.getScreen().getActivity().getApplicationContext().getString(StringIds.premiumValidUntil).replace("$DATE", date));
        dialog.setButton(this.context.getResources().getText(StringIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                CouponDelegate.this.host.getScreen().listener.onPremiumExtended(null);
            }
        });
        dialog.show();
    }
}
