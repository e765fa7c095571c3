/*
 * Copies drawable resource ids from R into static fields for other packages.
 */
package app.resources;

import app.pelralor.R;

/**
 * Holds the app's drawable resource ids.
 */
public abstract class DrawableRes {

    public static int bg_button = R.drawable.bg_button;
    public static int bg_button_plain = R.drawable.bg_button_plain;
    /**
     * Several field names differ from their resource names, such as CallBlock for call_block and
     * monthFree for month_free, so search by the resource name when tracing a drawable.
     */
    public static int CallBlock = R.drawable.call_block;
    public static int CallIn = R.drawable.call_in;
    public static int CallMissed = R.drawable.call_missed;
    public static int CallOn = R.drawable.call_on;
    public static int CallOut = R.drawable.call_out;
    public static int ic_done_white_24dp = R.drawable.ic_done_white_24dp;
    public static int ic_error_white_24dp = R.drawable.ic_error_white_24dp;
    public static int monthFree = R.drawable.month_free;
    public static int newnumber = R.drawable.newnumber;
    public static int premiumYearly = R.drawable.premium_yearly;
    public static int scoreNone = R.drawable.score_none;
    public static int yearly = R.drawable.yearly;
}
