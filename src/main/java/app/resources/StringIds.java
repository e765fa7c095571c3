/*
 * Copies each string resource id from R into a static, non-final field that screens and helpers
 * outside the resource package read. Each field refers to its R.string entry by name, so a string
 * removed from the resources breaks compilation here until its field goes as well.
 */
package app.resources;

import app.pelralor.R;

/**
 * Holds the app's string resource ids.
 */
public abstract class StringIds {

    public static int appName = R.string.appName;
    public static int categoryPrompt = R.string.categoryPrompt;
    public static int close = R.string.close;
    public static int commentTooShort = R.string.commentTooShort;
    public static int couponActivatedMessage = R.string.couponActivatedMessage;
    public static int couponActivatedTitle = R.string.couponActivatedTitle;
    public static int couponCheckFailed = R.string.couponCheckFailed;
    /**
     * couponDescription and couponTitle label the coupon row that PremiumFragment adds to its
     * list.
     */
    public static int couponDescription = R.string.couponDescription;
    public static int couponNotActivated = R.string.couponNotActivated;
    public static int couponTitle = R.string.couponTitle;
    public static int defaultCallerName = R.string.defaultCallerName;
    /**
     * demoLocation and demoName fill the demo call that DemoNumberHelper writes into the history.
     */
    public static int demoLocation = R.string.demoLocation;
    public static int demoName = R.string.demoName;
    public static int emailLabel = R.string.emailLabel;
    public static int error_report_entry = R.string.error_report_entry;
    public static int errorMessage = R.string.errorMessage;
    public static int errorTitle = R.string.errorTitle;
    public static int loggedInStatus = R.string.loggedInStatus;
    public static int loginRequired = R.string.loginRequired;
    public static int loginSuccessMessage = R.string.loginSuccessMessage;
    public static int loginSuccessTitle = R.string.loginSuccessTitle;
    public static int lookupFinished = R.string.lookupFinished;
    public static int manageSubscription = R.string.manageSubscription;
    public static int messageDialogOpen = R.string.messageDialogOpen;
    public static int messageDialogTitle = R.string.messageDialogTitle;
    public static int missing_permission_alert_message_call_log = R.string.missing_permission_alert_message_call_log;
    public static int missing_permission_alert_message_contacts = R.string.missing_permission_alert_message_contacts;
    public static int missing_permission_alert_message_phone_state = R.string.missing_permission_alert_message_phone_state;
    public static int missing_permission_alert_title_call_log = R.string.missing_permission_alert_title_call_log;
    public static int missing_permission_alert_title_contacts = R.string.missing_permission_alert_title_contacts;
    public static int missing_permission_alert_title_phone_state = R.string.missing_permission_alert_title_phone_state;
    public static int monthFreeInfo = R.string.monthFreeInfo;
    public static int ok = R.string.ok;
    public static int okButton = R.string.okButton;
    public static int onboarding_done = R.string.onboarding_done;
    public static int onboarding_last_done = R.string.onboarding_last_done;
    public static int onboarding_last_next = R.string.onboarding_last_next;
    public static int onboarding_next = R.string.onboarding_next;
    public static int overlay_permission_missing = R.string.overlay_permission_missing;
    public static int permission_missing_contacts_message = R.string.permission_missing_contacts_message;
    public static int permission_missing_contacts_title = R.string.permission_missing_contacts_title;
    public static int permission_overlay_denied_message = R.string.permission_overlay_denied_message;
    public static int permission_overlay_message = R.string.permission_overlay_message;
    public static int permission_overlay_title = R.string.permission_overlay_title;
    public static int permission_request_html = R.string.permission_request_html;
    public static int phoneNumberTooShort = R.string.phoneNumberTooShort;
    public static int premiumExtendedTitle = R.string.premiumExtendedTitle;
    public static int premiumMessage = R.string.premiumMessage;
    public static int premiumMessageCancelable = R.string.premiumMessageCancelable;
    public static int premiumTitle = R.string.premiumTitle;
    public static int premiumTitleCancelable = R.string.premiumTitleCancelable;
    public static int premiumValidUntil = R.string.premiumValidUntil;
    public static int premiumYearlyInfo = R.string.premiumYearlyInfo;
    public static int privacy_policy_html = R.string.privacy_policy_html;
    public static int progressMessage = R.string.progressMessage;
    public static int progressTitle = R.string.progressTitle;
    public static int rateDialogLater = R.string.rateDialogLater;
    public static int rateDialogMessage = R.string.rateDialogMessage;
    public static int rateDialogNever = R.string.rateDialogNever;
    public static int rateDialogRate = R.string.rateDialogRate;
    public static int rateDialogTitle = R.string.rateDialogTitle;
    public static int reasonPrompt = R.string.reasonPrompt;
    public static int referralDescription = R.string.referralDescription;
    public static int referralInvited = R.string.referralInvited;
    public static int referralReward = R.string.referralReward;
    /**
     * PremiumActivator.getReferralText replaces every literal $USERID in this text with the stored
     * user id.
     */
    public static int referralShareText = R.string.referralShareText;
    /**
     * Titles the referral row, the last row PremiumFragment adds in onCreateView.
     */
    public static int referralTitle = R.string.referralTitle;
    public static int referralValidUntil = R.string.referralValidUntil;
    public static int selectionRequired = R.string.selectionRequired;
    public static int shareChooserTitle = R.string.shareChooserTitle;
    public static int shareSubject = R.string.shareSubject;
    public static int subscribe = R.string.subscribe;
    public static int subscriptionInfo = R.string.subscriptionInfo;
    public static int title_button_cancel = R.string.title_button_cancel;
    public static int title_button_ok = R.string.title_button_ok;
    public static int unknown_phone = R.string.unknown_phone;
    public static int unknown_place = R.string.unknown_place;
    public static int usernameLabel = R.string.usernameLabel;
    public static int yearlyInfo = R.string.yearlyInfo;
}
