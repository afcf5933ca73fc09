package com.solrivo.blooddonors.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class LanguageHelper {

    private LanguageHelper() {}

    /**
     * Returns a context that uses the given locale.
     * Uses a Configuration override so resources resolve in the selected language.
     */
    public static Context applyLanguage(Context baseContext, String langCode) {
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);

        Configuration config = new Configuration(baseContext.getResources().getConfiguration());
        config.setLocale(locale);

        return baseContext.createConfigurationContext(config);
    }

    public static final String LANG_BENGALI = "bn";
    public static final String LANG_ENGLISH = "en";

    private static final String PREF_NAME   = "app_prefs";
    public static final String KEY_LANGUAGE = "language";

    /**
     * Reads the persisted language code.
     * Returns {@code null} if no language has been saved.
     */
    public static String getSavedLanguage(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                      .getString(KEY_LANGUAGE, null);
    }

    public static void saveLanguage(Context context, String code) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
               .edit()
               .putString(KEY_LANGUAGE, code)
               .apply();
    }
}
