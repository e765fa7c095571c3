/*
 * Copies the two colour resource ids from R into static fields for other packages.
 */
package app.resources;

import app.pelralor.R;

/**
 * Holds the app's colour resource ids.
 */
public abstract class ColorRes {

    public static int CallItemRed = R.color.CallItemRed;
    public static int mainColor = R.color.mainColor;
}
