/*
 * Saves and applies the app's light or dark choice: the value is stored under "theme" in
 * "app_prefs", and applyTheme maps it to AppCompatDelegate's default night mode, which applies
 * process-wide.
 */
package com.solrivo.blooddonors.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeHelper {

    private ThemeHelper() {}

    public static final String PREF_NAME  = "app_prefs";
    public static final String KEY_THEME  = "theme";
    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK  = "dark";

    public static void applyTheme(String theme) {
        // Any value other than "dark", including null or an unknown string, forces light mode;
        // following the system setting is never chosen here.
        if (THEME_DARK.equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Returns light when nothing has been saved.
     */
    public static String getSavedTheme(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                      .getString(KEY_THEME, THEME_LIGHT);
    }

    public static void saveTheme(Context context, String theme) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
               .edit()
               .putString(KEY_THEME, theme)
               .apply();
    }
}
