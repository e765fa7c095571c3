/*
 * Displays a caller's stored details on a small screen. The CallerInfo passed under the extra key
 * "app.pelralor.entry" is read in onCreate and again in onResume. After each read the layout is
 * set and populateViews fills each text view, or hides it when its value is null. onNewIntent only
 * replaces the activity's intent, so a newer entry sent to a running instance is shown by the
 * following onResume. The details button hands the same entry on to Anrufliste and closes this
 * screen; the close icon and any touch the views do not consume also close it.
 */
package app.pelralor.activities;

import model.CallerInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import util.ContextLocalizer;

import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.PluralIds;

/**
 * Shows the stored details of a caller. Touching the screen closes it.
 */
public class IncomingCall extends Activity {
    /**
     * Entry on screen. If no intent has carried one it stays null, the first getter call in
     * populateViews throws after the listeners are set, and the catch leaves the fields unfilled.
     */
    private CallerInfo callEntry;

    /**
     * Sets up both buttons, then copies each CallerInfo field into its view. A view is shown when
     * its value is non-null and hidden otherwise, so only null counts as missing and an empty
     * string is shown as an empty view.
     */
    private void populateViews() {
        try {
            Button details = (Button) findViewById(IdRes.intentDetails);
            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the same entry under the same key, so Anrufliste receives exactly
                    // what this screen displayed.
                    Intent intent = new Intent(v.getContext(), Anrufliste.class);
                    intent.putExtra("app.pelralor.entry", callEntry);
                    v.getContext().startActivity(intent);
                    // The details screen takes over, so this one finishes right after starting it.
                    finish();
                    finishActivity(0);
                }
            });
            ImageView close = (ImageView) findViewById(IdRes.intentClose);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    finishActivity(0);
                }
            });
            TextView score = (TextView) findViewById(IdRes.intent_score);
            // Without a score, only the label view intent_scoretext is hidden; intent_score keeps
            // the visibility the layout gives it.
            if (callEntry.getScore() != null) {
                score.setText(callEntry.getScore());
                score.setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(IdRes.intent_scoretext)).setVisibility(View.GONE);
            }
            TextView area = (TextView) findViewById(IdRes.intent_area);
            if (callEntry.getArea() != null) {
                area.setText(callEntry.getArea());
                area.setVisibility(View.VISIBLE);
            } else {
                area.setVisibility(View.GONE);
            }
            TextView city = (TextView) findViewById(IdRes.intent_city);
            if (callEntry.getCity() != null) {
                city.setText(callEntry.getCity());
                city.setVisibility(View.VISIBLE);
            } else {
                city.setVisibility(View.GONE);
            }
            TextView country = (TextView) findViewById(IdRes.intent_country);
            if (callEntry.getCountry() != null) {
                country.setVisibility(View.VISIBLE);
                country.setText(callEntry.getCountry());
            } else {
                country.setVisibility(View.GONE);
            }
            TextView instantSearch = (TextView) findViewById(IdRes.intent_searches);
            if (callEntry.getSearches() != null) {
                instantSearch.setText(callEntry.getSearches());
                instantSearch.setVisibility(View.VISIBLE);
            } else {
                instantSearch.setVisibility(View.GONE);
            }
            TextView callerName = (TextView) findViewById(IdRes.intent_callername);
            if (callEntry.getCallerName() != null) {
                callerName.setText(callEntry.getCallerName());
                callerName.setVisibility(View.VISIBLE);
            } else {
                callerName.setVisibility(View.GONE);
            }
            TextView provider = (TextView) findViewById(IdRes.intent_provider);
            if (callEntry.getProvider() != null) {
                provider.setVisibility(View.VISIBLE);
                provider.setText(callEntry.getProvider());
            } else {
                provider.setVisibility(View.GONE);
            }
            TextView comments = (TextView) findViewById(IdRes.intent_comment);
            // The comment count both picks the plural form and fills the format argument. In
            // English, for example, a count of 3 selects the "other" form and shows 3.
            comments.setText(getResources().getQuantityString(PluralIds.entryCount,
                    Integer.valueOf(callEntry.getCommentCount()), Integer.valueOf(callEntry.getCommentCount())));
        } catch (Exception e) {
            // Errors while filling the views are ignored
        }
    }

    @Override
    protected void attachBaseContext(final Context base) {
        // Wrapping the base context before onCreate makes every resource lookup here, such as the
        // plural string, go through the context ContextLocalizer.wrap returns.
        super.attachBaseContext(ContextLocalizer.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extras are missing or lack the key, callEntry keeps its previous value.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("app.pelralor.entry")) {
                callEntry = (CallerInfo) extras.getSerializable("app.pelralor.entry");
            }
        }
        setContentView(LayoutIds.incoming_call_layout);
        populateViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the intent is swapped here; onResume, which follows, reads the entry from it and
        // rebuilds the screen.
        if (intent != null) setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the entry again and re-inflates the layout, so an intent set by onNewIntent
        // replaces the displayed details and new listeners are attached.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("app.pelralor.entry")) {
                callEntry = (CallerInfo) extras.getSerializable("app.pelralor.entry");
            }
        }
        setContentView(LayoutIds.incoming_call_layout);
        populateViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a touch down closes the screen, and the event is still passed on to the default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
            finishActivity(0);
        }
        return super.onTouchEvent(event);
    }
}
