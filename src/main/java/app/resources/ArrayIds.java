/*
 * Copies array resource ids from the generated R class into static fields that other packages
 * read. The fields are not final, so they could be reassigned at run time.
 */
package app.resources;

import app.pelralor.R;

/**
 * Holds the app's array resource ids.
 */
public abstract class ArrayIds {

    public static int call_type = R.array.call_type;
    public static int categories = R.array.categories;
    public static int reasons = R.array.reasons;
    public static int score_colors = R.array.score_colors;
    public static int score_images = R.array.score_images;
    public static int scoreIcons = R.array.scoreIcons;
    public static int scoreImages = R.array.scoreImages;
}
