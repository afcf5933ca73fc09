package com.solrivo.blooddonors.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.solrivo.blooddonors.utils.LanguageHelper;

/**
 * BaseActivity wraps every screen with the user-selected locale before the
 * Activity inflates its views.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale must be applied here, before resources are resolved. With no saved language
        // the system locale is kept.
        String language = LanguageHelper.getSavedLanguage(newBase);
        if (language == null || language.isEmpty()) {
            super.attachBaseContext(newBase);
            return;
        }
        super.attachBaseContext(LanguageHelper.applyLanguage(newBase, language));
    }
}
