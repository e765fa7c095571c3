/*
 * Hands contexts back unchanged and reads the language code of the configuration's first locale,
 * such as "de".
 */
package util;

import android.content.Context;

/**
 * Gives screens the context they show in. The app has no language setting of its own, so the
 * device's language is used as it is.
 */
public abstract class ContextLocalizer {

    public static Context wrap(Context base) {
        return base;
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
