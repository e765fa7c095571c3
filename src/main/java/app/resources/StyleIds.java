package app.resources;

import app.pelralor.R;

/**
 * Holds a style resource id in a mutable static field, set once when the class loads.
 */
public abstract class StyleIds {

    public static int themeStyle;
    public static int dialogTheme = R.style.DialogTheme;

    static {
        themeStyle = 2131887257;
    }

}
