package app.resources;

import app.pelralor.R;

/**
 * Holds the style resource ids in mutable static fields, set once when the class loads;
 * themeStyle keeps the fixed id that res/values/public.xml gives the app's theme.
 */
public abstract class StyleIds {

    public static int themeStyle;
    public static int dialogTheme = R.style.DialogTheme;

    static {
        themeStyle = 2131887257;
    }

}
