/*
 * Lets the user choose theme, language and push notifications, saving each choice through helper
 * classes. onViewCreated first sets the radio groups and switch to the saved values and only then
 * attaches listeners, so those initial check and setChecked calls do not save anything or recreate
 * the activity. A language change rebuilds the host activity. A push toggle also sends the
 * Firebase token, or an empty string, to the server for a logged-in donor.
 */
package com.solrivo.blooddonors.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.LanguageHelper;
import com.solrivo.blooddonors.utils.NotificationPreferenceHelper;
import com.solrivo.blooddonors.utils.ThemeHelper;

public class SettingsFragment extends Fragment {

    public SettingsFragment() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RadioGroup themeGroup = view.findViewById(R.id.theme_radio_group);
        RadioGroup languageGroup = view.findViewById(R.id.language_radio_group);
        SwitchCompat pushSwitch = view.findViewById(R.id.switch_notifications);

        String currentTheme = ThemeHelper.getSavedTheme(requireContext());

        // Any saved value other than "dark" selects light, and any language other than "bn"
        // selects English.
        if ("dark".equals(currentTheme)) {
            themeGroup.check(R.id.radio_dark);
        } else {
            themeGroup.check(R.id.radio_light);
        }

        String currentLanguage = LanguageHelper.getSavedLanguage(requireContext());

        if ("bn".equals(currentLanguage)) {
            languageGroup.check(R.id.radio_bengali);
        } else {
            languageGroup.check(R.id.radio_english);
        }

        pushSwitch.setChecked(NotificationPreferenceHelper.isPushEnabled(requireContext()));

        themeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String theme = checkedId == R.id.radio_dark ? "dark" : "light";
            ThemeHelper.saveTheme(requireContext(), theme);
            ThemeHelper.applyTheme(theme);
        });

        languageGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String language = checkedId == R.id.radio_bengali ? "bn" : "en";
            LanguageHelper.saveLanguage(requireContext(), language);
            // The activity is recreated so its views are rebuilt after the saved language changes.
            requireActivity().recreate();
        });

        // The preference is always saved locally. The server is told only when there is a session
        // with a donor: enabling sends the stored token, and disabling sends an empty string.
        pushSwitch.setOnCheckedChangeListener((buttonView, enabled) -> {
            NotificationPreferenceHelper.setPushEnabled(requireContext(), enabled);

            AuthManager authManager = new AuthManager(requireContext());
            Donor donor = authManager.getDonor();

            if (authManager.isLoggedIn() && donor != null) {
                String fcmToken = enabled ? authManager.getFirebaseToken() : "";

                ApiService.getInstance(requireContext())
                        .updateFirebaseToken(donor.getId(), fcmToken);
            }
        });
    }
}
