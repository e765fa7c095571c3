/*
 * Gathers layout resource ids from R under short field names, so code such as ProductAdapter reads
 * them from one place.
 */
package app.resources;

import app.pelralor.R;

/**
 * Holds the layout resource ids in mutable static fields, set once when the class loads;
 * mainLayout keeps the fixed id that res/values/public.xml gives Anrufliste's layout.
 */
public abstract class LayoutIds {

    public static int mainLayout;
    /**
     * Each field copies its R.layout id when the class loads. The fields are not final, so a
     * reassignment changes what every later reader inflates.
     */
    public static int bottom_notification = R.layout.bottom_notification;
    public static int call_item = R.layout.call_item;
    public static int callerInfo = R.layout.caller_info;
    public static int commentActivity = R.layout.comment_activity;
    /**
     * couponItem, headerItem, referralItem and subscriptionItem are the layouts
     * ProductAdapter.makeViewHolder inflates for view types 2, 0, 3 and all other types.
     */
    public static int couponItem = R.layout.coupon_item;
    public static int credits = R.layout.credits;
    public static int fragment_welcome_permissions = R.layout.fragment_welcome_permissions;
    public static int headerItem = R.layout.header_item;
    public static int incoming_call_layout = R.layout.incoming_call_layout;
    public static int notification = R.layout.notification;
    public static int onboarding_layout = R.layout.onboarding_layout;
    public static int popup = R.layout.popup;
    public static int premiumFragment = R.layout.premium_fragment;
    public static int referralItem = R.layout.referral_item;
    public static int subscriptionItem = R.layout.subscription_item;
    public static int tutorial_agb_text = R.layout.tutorial_agb_text;
    public static int tutorial_impressum_text = R.layout.tutorial_impressum_text;
    public static int tutorial_page0 = R.layout.tutorial_page0;
    public static int tutorial_page1 = R.layout.tutorial_page1;
    public static int tutorial_page2 = R.layout.tutorial_page2;
    public static int tutorial_permission_text = R.layout.tutorial_permission_text;
    public static int tutorial_privacy_text = R.layout.tutorial_privacy_text;
    public static int uselessactivity = R.layout.uselessactivity;

    static {
        mainLayout = 2130968906;
    }

}
