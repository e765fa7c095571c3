package app.resources;

/**
 * Holds a style resource id in a mutable static field, set once when the class loads.
 */
public abstract class StyleIds {

    public static int themeStyle;

    static {
        themeStyle = 2131887257;
    }

}
