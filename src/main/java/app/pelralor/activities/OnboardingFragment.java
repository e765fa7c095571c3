/*
 * Runs a paged onboarding flow inside one container. currentPage decides which layout showPage
 * inflates and which of the four shared buttons updateButtons shows; onClick changes currentPage
 * and then calls both again, in that order. Pages 0 to 2 are the info, how-to and donation steps,
 * and pages 3 to 5 are text pages reached from buttons on page 0. Page 6 is the permission request
 * and page 7 (MAXPAGES) the credits page. Until the stored permission flag reads "true" the
 * fragment opens on page 6, and only that page's accept button stores the flag; the host learns
 * the flow has ended through OnboardingCallback.
 */
package app.pelralor.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import util.Prefs;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.StringIds;

public class OnboardingFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key under which the current page survives recreation.
     */
    final private String pageKey = "currentPage";
    private View rootView;
    /**
     * Stays null unless setCallback is called. In that case the done and accept buttons end their
     * branch without notifying anyone.
     */
    OnboardingFragment.OnboardingCallback callback;
    /**
     * Page index from 0 to MAXPAGES; pressing next on MAXPAGES wraps it back to 0.
     */
    private int currentPage = 0;

    public OnboardingFragment(){ }

    private void updateButtons() {

        TextView pageText = (TextView) rootView.findViewById(IdRes.onboarding_layout_page_text);

        // Looks up a string resource named pelralor_about_page_ followed by the page number. The
        // result is only used for pages 0 to 2.
        int resourceId = getResources().getIdentifier("pelralor_about_page_"
                + currentPage, "string", requireActivity().getPackageName());
        // Pages 0 to 2 show a caption; higher pages hide it and clear its text.
        if (currentPage < 3) {
            pageText.setText(getResources().getString(resourceId));
            pageText.setVisibility(View.VISIBLE);
        } else {
            pageText.setVisibility(View.GONE);
            pageText.setText("");
        }

        //Standard buttons
        Button closeButton = (Button) rootView.findViewById(IdRes.onboarding_layout_special_button);
        Button previousButton = (Button) rootView.findViewById(IdRes.onboarding_layout_back_button);
        Button nextButton = (Button) rootView.findViewById(IdRes.onboarding_layout_next_button);
        Button finalButton = (Button) rootView.findViewById(IdRes.onboarding_layout_done_button);

        // Every button is first reset to its default text and visibility, and the page checks
        // below then override that, so nothing is left over from the previous page.
        finalButton.setText(StringIds.onboarding_done);
        finalButton.setVisibility(View.VISIBLE);

        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(StringIds.onboarding_next);

        previousButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);

        //Donation screen
        if(currentPage == 2){
            nextButton.setVisibility(View.GONE);
        }

        //Info page
        if(currentPage == 0){
            previousButton.setVisibility(View.GONE);
        }

        //Impressum, AGB, Privacy Policy, Permission Request
        if(currentPage == 3 ||
                currentPage == 4 ||
                currentPage == 5 ||
                currentPage == 6){
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        }

        //Permission Request Button
        if(currentPage == 6){
            finalButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        }
        //Last tutorial page, Change appearance on the last page.
        if (currentPage == MAXPAGES) {
            finalButton.setText(StringIds.onboarding_last_done);
            finalButton.setVisibility(View.VISIBLE);

            nextButton.setText(StringIds.onboarding_last_next);
            nextButton.setVisibility(View.VISIBLE);

            previousButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Highest page index, the credits page; it is also a case label in showPage.
     */
    private final static int MAXPAGES = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIS) {
        rootView = inflater.inflate(LayoutIds.onboarding_layout, container, false);

        // Restores the page after recreation; without saved state the flow starts at page 0.
        if (savedIS != null) {
            currentPage = savedIS.getInt(pageKey, 0);
        }

        //Show the permission request until it has been granted
        if(!Boolean.valueOf(Prefs.getString(this.requireActivity(),
                "__PREFS_PRIVACY_PERMISSION_REQUEST_GRANTED__", ""))){
            currentPage = 6;
        }

        Button closeButton = (Button) rootView.findViewById(IdRes.onboarding_layout_special_button);
        closeButton.setOnClickListener(this);

        Button nextButton = (Button) rootView.findViewById(IdRes.onboarding_layout_next_button);
        nextButton.setOnClickListener(this);

        Button previousButton = (Button) rootView.findViewById(IdRes.onboarding_layout_back_button);
        previousButton.setOnClickListener(this);

        Button finalButton = (Button) rootView.findViewById(IdRes.onboarding_layout_done_button);
        finalButton.setOnClickListener(this);

        // Both calls read currentPage, so it must be settled before they run; the buttons are set
        // before the page content.
        updateButtons();
        showPage();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(pageKey, currentPage);
        super.onSaveInstanceState(outState);
    }

    public void setCallback(OnboardingFragment.OnboardingCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the container's content with the layout for currentPage and logs an analytics event
     * named after that page, with item category "screen".
     */
    private void showPage() {
        ViewGroup container = (ViewGroup) rootView.findViewById(IdRes.onboarding_layout_container);

        View pageView;

        // Removing the old page keeps exactly one page in the container, and scrolling to the top
        // makes each new page start at its beginning.
        container.removeAllViews();
        ScrollView view = (ScrollView) rootView.findViewById(IdRes.onboarding_layout_scroll);
        view.scrollTo(0, 0);

        FirebaseAnalytics mFirebaseAnalytics;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        String page = "Nopage";

        switch (currentPage) {
            case 0:
                pageView = getLayoutInflater().inflate(LayoutIds.tutorial_page0, null);
                // The region preference, default "de", is upper-cased and put in place of $COUNTRY
                // in the info text; "at", for example, becomes "AT".
                String region = PreferenceManager.getDefaultSharedPreferences(Anrufliste.
                        appContext).getString("region", "de");
                TextView infoText = (TextView) pageView.findViewById(IdRes.infopage_text);
                String infoPageText = infoText.getText().toString();
                infoPageText = infoPageText.replace("$COUNTRY", region.toUpperCase());
                infoText.setText(infoPageText);

                // LinkMovementMethod makes the links in the text clickable.
                infoText.setMovementMethod(LinkMovementMethod.getInstance());


                // These buttons and the license text live on the page itself, so their listeners
                // are attached each time page 0 is inflated, and their clicks go through onClick.
                Button buttonImpressum = (Button) pageView.findViewById(IdRes.onboarding_layout_impressum_button);
                buttonImpressum.setOnClickListener(this);

                Button buttonAgb = (Button) pageView.findViewById(IdRes.onboarding_layout_agb_button);
                buttonAgb.setOnClickListener(this);

                Button buttonPrivacy = (Button) pageView.findViewById(IdRes.onboarding_layout_privacy_button);
                buttonPrivacy.setOnClickListener(this);

                TextView buttonLicense = (TextView) pageView.findViewById(IdRes.infopage_license);
                buttonLicense.setOnClickListener(this);

                page = "Info_Page";

                break;
            case 1:
                pageView = getLayoutInflater().inflate(LayoutIds.tutorial_page1, null);
                page = "Howto_Page";
                break;
            case 2:
                pageView = getLayoutInflater().inflate(LayoutIds.tutorial_page2, null);
                page = "Donate_Page";
                break;
            case 3:
                pageView = getLayoutInflater().inflate(LayoutIds.tutorial_impressum_text, null);
                page = "Impressum_Page";
                break;
            case 4:
                pageView = getLayoutInflater().inflate(LayoutIds.tutorial_agb_text, null);
                page = "AGB_Page";
                break;
            case 5:
                pageView = getLayoutInflater().inflate(LayoutIds.tutorial_privacy_text, null);
                TextView privacyText = (TextView) pageView.findViewById(IdRes.privacy_text);

                // The privacy and permission pages render an HTML string resource and let its
                // links be followed.
                privacyText.setText(Html.fromHtml(getString(StringIds.privacy_policy_html)));
                privacyText.setMovementMethod(LinkMovementMethod.getInstance());
                page = "Privacy_Policy_Page";
                break;
            case 6:
                pageView = getLayoutInflater().inflate(LayoutIds.tutorial_permission_text, null);
                TextView permissionText = (TextView) pageView.findViewById(IdRes.permission_text);

                permissionText.setText(Html.fromHtml(getString(StringIds.permission_request_html)));
                permissionText.setMovementMethod(LinkMovementMethod.getInstance());
                page = "Permission_Page";
                break;
            case MAXPAGES:
                pageView = getLayoutInflater().inflate(LayoutIds.credits, null);
                page = "Welcome_Page";
                break;
            default:
                pageView = null;
                break;
        }
        // Logged on every redraw, including going back, so repeated visits produce repeated
        // events.
        mFirebaseAnalytics.logEvent(page, bundle);
        container.addView(pageView);
    }

    @Override
    public void onClick(View view) {
        // Each branch either moves currentPage and falls through to the redraw, or ends the flow
        // through the callback.
        if (null == view) return;
        int id = view.getId();
        if (id == IdRes.onboarding_layout_next_button) {
            // Next on the credits page wraps around to the info page; on any other page it
            // advances by one, for example from 1 to 2.
            if (currentPage == MAXPAGES) {
                currentPage = 0;
            }else{
                currentPage += 1;
            }
        } else if (id == IdRes.onboarding_layout_back_button) {
            // Back is only visible on pages 1 and 2, so this step lands on 0 or 1.
            currentPage -= 1;
        } else if(id == IdRes.onboarding_layout_done_button) {
            // Done on the credits page also stores the coachmark flag as "false". After onComplete
            // returns, control falls through and the same page is redrawn.
            if(currentPage == MAXPAGES){
                Prefs.putString(Anrufliste.appContext, "__PREFS_COACHMARK_SHOWN__", "false");
            }
            if (null == callback) {
                return;
            }
            callback.onComplete();
        } else if(id == IdRes.onboarding_layout_impressum_button){
            currentPage = 3;
        }else if(id == IdRes.onboarding_layout_agb_button){
            currentPage = 4;
        }else if(id == IdRes.onboarding_layout_privacy_button){
            currentPage = 5;
        }else if(id == IdRes.onboarding_layout_special_button){
            //Permission request accepted
            Prefs.putString(this.requireActivity(),
                    "__PREFS_PRIVACY_PERMISSION_REQUEST_GRANTED__", "true");
            Prefs.putLong(this.requireActivity(), "__PREFS_LAST_PERMISSION_CHECK__", 0L);
            Prefs.putInt(this.requireActivity(), "__PREFS_COUNT_PERMISSION_CHECKS__", 0);
            if (null == callback) {
                return;
            }
            callback.onComplete();
            return;
        }else if (id == IdRes.infopage_license){
            // The license text on page 0 jumps to the credits page.
            currentPage = MAXPAGES;
        }
        updateButtons();
        showPage();
    }

    /**
     * Implemented by the host to continue once done is pressed or the permission is accepted.
     */
    public interface OnboardingCallback {
        void onComplete();
    }
}
