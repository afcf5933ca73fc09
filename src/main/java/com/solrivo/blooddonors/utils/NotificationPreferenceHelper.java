/*
 * Stores the push-notification on/off flag in the same "app_prefs" file as the theme, reusing
 * ThemeHelper.PREF_NAME for the file name.
 */
package com.solrivo.blooddonors.utils;

import android.content.Context;

public final class NotificationPreferenceHelper {

    private static final String KEY_PUSH_ENABLED = "push_enabled";

    private NotificationPreferenceHelper() {}

    /**
     * Returns true until setPushEnabled has stored a value.
     */
    public static boolean isPushEnabled(Context context) {
        return context.getSharedPreferences(ThemeHelper.PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PUSH_ENABLED, true);
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(ThemeHelper.PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PUSH_ENABLED, enabled)
                .apply();
    }
}
