/*
 * Copies the plural resource ids from R into static fields for other packages.
 */
package app.resources;

import app.pelralor.R;

/**
 * Holds the app's plural resource ids.
 */
public abstract class PluralIds {

    public static int comments = R.plurals.comments;
    public static int entryCount = R.plurals.entryCount;
    public static int numberOfComments = R.plurals.numberOfComments;
}
