package de.welsatra.leitstellenspiel.v2.Loca;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Stores the app's locale and applies it to contexts. Without a stored locale the system locale
 * is used.
 */
public class LocaleHelper {

    private static final String PREFS = "LocaleHelper";
    private static final String LANGUAGE_KEY = "language";
    private static final String COUNTRY_KEY = "country";

    /**
     * Applies the stored locale to the context's resources and returns a context configured with
     * it.
     */
    public static Context onAttach(Context context) {
        Locale locale = getLocale(context);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    /**
     * Stores the locale. Contexts attached from now on use it.
     */
    public static void setLocale(Context context, Locale locale) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(LANGUAGE_KEY, locale.getLanguage())
                .putString(COUNTRY_KEY, locale.getCountry())
                .apply();
    }

    public static Locale getLocale(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String language = preferences.getString(LANGUAGE_KEY, null);
        if (language == null) {
            return getSystemLocale();
        }
        return new Locale(language, preferences.getString(COUNTRY_KEY, ""));
    }

    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * Language tag for an Accept-Language header, e.g. de_DE gives "de-DE".
     */
    public static String toRFC2616(Locale locale) {
        return locale.toLanguageTag();
    }

    public static Context getConfigurationContextForLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * e.g. de_DE gives "de_DE".
     */
    public static String languageAndCountry(Locale locale) {
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
