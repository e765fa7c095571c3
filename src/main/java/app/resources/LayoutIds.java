package app.resources;

/**
 * Holds a layout resource id in a mutable static field, set once when the class loads.
 */
public abstract class LayoutIds {

    public static int mainLayout;

    static {
        mainLayout = 2130968906;
    }

}
