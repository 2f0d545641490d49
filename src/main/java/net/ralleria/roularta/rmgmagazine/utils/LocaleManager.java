/*
 * Forces French both as the process default locale and in the resources of the context it returns.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleManager {
    /** The app speaks French, whatever the device's language. */
    public static Context setLocale(Context context) {
        Locale locale = Locale.FRENCH;
        // setDefault changes the locale for the whole process, for example date and number
        // formatting, not only for this context.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Callers must use the returned context; the context passed in keeps its old
        // configuration.
        return context.createConfigurationContext(configuration);
    }
}
