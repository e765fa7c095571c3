/*
 * Builds the premium list and connects to the store's billing service. onCreateView fills rows
 * with a null header, the coupon row and the referral row, then calls connectBilling. Once setup
 * succeeds, querySubscriptions asks for the subs skus that ProductAdapter's delegates name and
 * inserts one row per answer after the header. launchPurchase finds the chosen sku among those
 * answers, and the purchase listener stores a completed purchase and tells the listener. rows
 * feeds both the RecyclerView adapter and getProduct.
 */
package purchase;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import app.billing.ui.Product;
import app.billing.ui.ProductAdapter;
import app.billing.ui.ProductViewHolder;
import app.billing.ui.SkuProvider;
import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import premium.PremiumActivator;
import util.Prefs;

/**
 * The premium screen: a header, one row per subscription that the store offers, the coupon row
 * and the referral row. Subscriptions are bought through the billing library.
 */
public class PremiumFragment extends Fragment implements BillingHost, SkuProvider {
    private static final String TAG = "PremiumFragment";

    /** Told when a coupon, a referral or a purchase changed the premium state. */
    public interface PremiumListener {
        void onPremiumChanged();

        void onPremiumExtended(String validUntil);
    }

    /** Shows that a request is running. */
    public class Progress {
        public void setVisible(boolean visible) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set by Anrufliste when the fragment attaches; it may be null, so every call checks it first.
     */
    public PremiumListener listener;
    /**
     * Position 0 holds null for the header; subscriptions follow, then the coupon and referral
     * rows.
     */
    private final List<Product> rows = new ArrayList<Product>();
    /**
     * Holds only skus that the store returned, so launchPurchase can start flows only for them.
     */
    private final List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
    private final Progress progress = new Progress();
    private View progressView;
    private ProductAdapter productAdapter;
    private RecyclerView.Adapter<ProductViewHolder> listAdapter;
    private BillingClient billingClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.premiumFragment, container, false);
        progressView = root.findViewById(IdRes.progress);
        productAdapter = new ProductAdapter(this, this);
        // null marks the header row; getItemViewType maps it to view type 0.
        rows.add(null);
        rows.add(new Product(getString(StringIds.couponTitle), getString(StringIds.couponDescription)));
        rows.add(new Product(getString(StringIds.referralTitle)));
        // A plain adapter over rows that leaves view creation and binding to ProductAdapter.
        listAdapter = new RecyclerView.Adapter<ProductViewHolder>() {
            @NonNull
            @Override
            public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return productAdapter.makeViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
                productAdapter.bindProduct(rows.get(position), holder);
            }

            @Override
            public int getItemViewType(int position) {
                return rows.get(position) == null ? 0 : rows.get(position).getKind();
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        RecyclerView list = (RecyclerView) root.findViewById(IdRes.premiumList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(listAdapter);
        // Billing starts after the list has its adapter, because the query results call
        // notifyDataSetChanged on it.
        connectBilling();
        return root;
    }

    private void connectBilling() {
        billingClient = BillingClient.newBuilder(requireContext()).enablePendingPurchases()
                .setListener((result, purchases) -> {
                    // Cancelled, failed or empty updates do nothing.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                        return;
                    }
                    for (Purchase purchase : purchases) {
                        // Pending purchases are skipped; only a finished one changes the stored
                        // premium data.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Only the first sku of a purchase is kept. With several purchases,
                            // the last one's sku and token remain, and the listener is told once
                            // per purchase.
                            Prefs.putString(requireContext(), "__PREMIUM_SKU__", purchase.getSkus().get(0));
                            Prefs.putString(requireContext(), "__PREMIUM_PURCHASE_TOKEN__", purchase.getPurchaseToken());
                            if (listener != null) {
                                listener.onPremiumChanged();
                            }
                        }
                    }
                }).build();
        // Connecting is asynchronous; the sku query waits for a successful setup.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                Log.d(TAG, "billing setup: " + result.getResponseCode());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySubscriptions();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "billing service disconnected");
            }
        });
    }

    private void querySubscriptions() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productAdapter.getDelegates().getSkusByType("subs")).setType("subs").build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
                return;
            }
            // Rows and adapter are changed on the UI thread, where RecyclerView expects its
            // changes.
            requireActivity().runOnUiThread(() -> {
                for (SkuDetails detail : details) {
                    skuDetails.add(detail);
                    // Each sku goes in at position 1, so the answers end up reversed: details A, B
                    // give rows header, B, A, coupon, referral.
                    rows.add(1, new Product(detail, 1, null));
                }
                listAdapter.notifyDataSetChanged();
            });
        });
    }

    /** Starts the store's purchase flow for a subscription that the store offered. */
    public void launchPurchase(String sku, String payload) {
        // An sku the store has not returned, including any asked for before the query finished,
        // starts no flow.
        for (SkuDetails detail : skuDetails) {
            if (detail.getSku().equals(sku)) {
                billingClient.launchBillingFlow(requireActivity(),
                        BillingFlowParams.newBuilder().setSkuDetails(detail).build());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // billingClient is null if the view was never created.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public PremiumFragment getScreen() {
        return this;
    }

    @Override
    public boolean isPremium() {
        // Reads the flag from Prefs on every call, so it follows changes made while the screen is
        // open.
        return new PremiumActivator(requireContext()).isPremium();
    }

    @Override
    public Progress getProgress() {
        return progress;
    }

    @Override
    public Product getProduct(int position) {
        // Returns null for position 0, the header; the position must lie within rows.
        return rows.get(position);
    }
}
