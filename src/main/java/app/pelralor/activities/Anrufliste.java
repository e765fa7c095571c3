/*
 * Runs the app's main screen: a call list fed from CallScoreStore, with a fragment container laid
 * over it for the consent, info, permission and premium screens. On a fresh start it shows the
 * consent fragment, tagged CONSENT, unless the stored privacy flag is already true. Each
 * onComplete then moves one step on, and onPermissionsChecked removes the last fragment and shows
 * the list. The list is re-queried after a sync broadcast, after a rating returns RESULT_OK and
 * after the permissions step. Fragments reach this activity only through the callbacks that the
 * attach listener hands them.
 */
package app.pelralor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.calllog.CallLogAdapter;
import app.database.CallScoreStore;
import app.dialogs.AppRater;
import app.dialogs.MessageDialog;
import app.pelralor.loader.MessageLoader;
import app.pelralor.services.CallLogSynchronizer;
import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.StyleIds;
import model.CallerResult;
import premium.PremiumActivator;
import purchase.PremiumFragment;
import sync.LocalScoreSync;
import util.Prefs;

/**
 * The launcher: onboarding until the privacy request is accepted, then the permissions, then the
 * call list. Started with an entry (app.pelralor.entry) it opens the rating screen for it.
 */
public class Anrufliste extends FragmentActivity implements OnboardingFragment.OnboardingCallback,
        PermissionFragment.PermissionListener, PremiumFragment.PremiumListener {
    /**
     * Static application context, null until the first onCreate runs; it holds the application
     * context rather than this activity.
     */
    public static Context appContext;
    private static final int REQUEST_COMMENT = 20;
    private static final String CONSENT = "consent";

    private CallScoreStore store;
    private CallLogAdapter adapter;

    /**
     * Bound to the main looper, so the dialog is built on the UI thread although the handler is
     * given to MessageLoader on a worker thread. Only messages with arg1 1 show a dialog, and
     * their obj must be a CallerResult or the cast throws.
     */
    final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // No dialog is opened once the activity is finishing.
            if (msg.arg1 == 1 && !isFinishing()) {
                MessageDialog.showMessageDialog(Anrufliste.this, (CallerResult) msg.obj);
            }
        }
    };

    /**
     * Refreshes the list each time ACTION_SYNCED arrives; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(StyleIds.themeStyle);
        // Hands the callbacks also to the fragments that the FragmentManager restores.
        getSupportFragmentManager().addFragmentOnAttachListener((manager, fragment) -> {
            if (fragment instanceof OnboardingFragment) ((OnboardingFragment) fragment).setCallback(this);
            if (fragment instanceof PermissionFragment) ((PermissionFragment) fragment).setListener(this);
            if (fragment instanceof PremiumFragment) ((PremiumFragment) fragment).listener = this;
        });
        // Every push or pop of the back stack recomputes the container's visibility. It shows when
        // the premium screen is pushed and hides again when back leaves the container empty.
        getSupportFragmentManager().addOnBackStackChangedListener(this::showContainer);
        // super.onCreate restores saved fragments, so the attach and back-stack listeners above
        // must be added before it.
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(LayoutIds.mainLayout);
        // A stored expiry date that has passed ends premium.
        new PremiumActivator(this).applyStoredExpiry();
        store = new CallScoreStore(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver,
                new IntentFilter(CallLogSynchronizer.ACTION_SYNCED));
        // Starts with a cursor over the scores; refreshList later swaps in a fresh one from the
        // same query.
        adapter = new CallLogAdapter(this, store.queryScores(null, true));
        ((ListView) findViewById(IdRes.callList)).setAdapter(adapter);
        // Back from the premium screen returns to the screen under it.
        findViewById(IdRes.premiumButton).setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
                .replace(IdRes.fragmentContainer, new PremiumFragment()).addToBackStack(null).commit());
        findViewById(IdRes.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        // Only a fresh start chooses the first fragment; after a restore the FragmentManager has
        // already put back whatever was shown.
        if (savedInstanceState == null) {
            // Boolean.valueOf is true only for the text true, in any case, so a missing flag (the
            // empty default) leads to the consent screen.
            if (Boolean.valueOf(Prefs.getString(this, "__PREFS_PRIVACY_PERMISSION_REQUEST_GRANTED__", ""))) {
                // With the container still empty, onComplete finds no CONSENT fragment and goes
                // straight to the permissions.
                onComplete();
            } else {
                showFragment(new OnboardingFragment(), CONSENT);
            }
        } else {
            // Restored fragments are already attached, so only the container's visibility has to
            // follow them.
            showContainer();
        }
        AppRater.showIfNeeded(this);
        // MessageLoader runs on its own thread; messageHandler is what it is given to reach this
        // screen.
        new Thread(new MessageLoader(messageHandler, this, false)).start();
        LocalScoreSync.schedule(this, true);
        // An entry in the launching intent opens the rating screen at once, whichever fragment is
        // showing.
        openEntry(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent, the one whose entry extra
        // openEntry removes.
        setIntent(intent);
        openEntry(intent);
    }

    /** An entry handed over by an overlay or the caller details is opened for rating. */
    private void openEntry(Intent intent) {
        if (intent != null && intent.hasExtra("app.pelralor.entry")) {
            Intent comment = new Intent(this, CommentActivity.class);
            comment.putExtra("app.pelralor.entry", intent.getSerializableExtra("app.pelralor.entry"));
            // Removing the extra keeps a later openEntry on the same intent from opening the
            // rating screen a second time.
            intent.removeExtra("app.pelralor.entry");
            startActivityForResult(comment, REQUEST_COMMENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a rating that returns RESULT_OK changes the list; a cancelled one leaves the cursor
        // as it is.
        if (requestCode == REQUEST_COMMENT && resultCode == RESULT_OK) {
            refreshList();
        }
    }

    private void showFragment(Fragment fragment, String tag) {
        // The container is made visible before the replace, because showContainer runs only on
        // back-stack changes and this transaction adds none.
        findViewById(IdRes.fragmentContainer).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(IdRes.fragmentContainer, fragment, tag).commit();
    }

    /** The fragment container fills the screen while it holds a fragment; else the list does. */
    private void showContainer() {
        findViewById(IdRes.fragmentContainer).setVisibility(
                getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer) == null ? View.GONE : View.VISIBLE);
    }

    /** Accepting the consent leads to the onboarding's info pages; their Done to the permissions. */
    @Override
    public void onComplete() {
        // Only the consent fragment carries the CONSENT tag, and the info pages are shown with a
        // null tag, so their Done falls to the permission branch. Trace: consent (CONSENT) gives
        // info pages (null tag) on the first onComplete, and PermissionFragment on the next.
        Fragment current = getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
        showFragment(current != null && CONSENT.equals(current.getTag()) ? new OnboardingFragment() : new PermissionFragment(), null);
    }

    @Override
    public void onPermissionsChecked(boolean success) {
        Fragment current = getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
        // The fragment is removed whether success is true or false. commitAllowingStateLoss lets
        // the removal go ahead even after the state was saved, where commit would throw.
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
        findViewById(IdRes.fragmentContainer).setVisibility(View.GONE);
        refreshList();
        // Starts CallLogSynchronizer once the permissions step is over; when ACTION_SYNCED
        // arrives, syncReceiver refreshes the list again.
        startService(new Intent(this, CallLogSynchronizer.class));
    }

    private void refreshList() {
        // Re-runs the same query as onCreate and hands the new cursor to the adapter.
        adapter.changeCursor(store.queryScores(null, true));
    }

    /**
     * Both premium callbacks do the same thing: they reschedule LocalScoreSync.
     */
    @Override
    public void onPremiumChanged() {
        LocalScoreSync.schedule(this, true);
    }

    @Override
    public void onPremiumExtended(String validUntil) {
        LocalScoreSync.schedule(this, true);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
}
