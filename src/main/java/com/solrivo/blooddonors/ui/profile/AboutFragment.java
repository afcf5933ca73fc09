package com.solrivo.blooddonors.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.card.MaterialCardView;
import com.solrivo.blooddonors.R;

import java.util.Calendar;

public class AboutFragment extends Fragment {

    public AboutFragment() { super(R.layout.fragment_about); }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        super.onViewCreated(v, s);

        NavController nav = NavHostFragment.findNavController(this);

        // Version from package manager
        TextView tvVersion = v.findViewById(R.id.tvVersion);
        // getPackageInfo can throw when the package is not found, and a null name would fail
        // inside formatting, so any exception falls back to the placeholder text and the screen
        // still shows a version line.
        try {
            String ver = requireContext().getPackageManager()
                .getPackageInfo(requireContext().getPackageName(), 0).versionName;
            tvVersion.setText(getString(R.string.about_version_format, ver));
        } catch (Exception e) {
            tvVersion.setText(R.string.about_version_placeholder);
        }

        TextView tvC = v.findViewById(R.id.tvCopyright);
        tvC.setText(getString(R.string.about_copyright,
            String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        // Features
        setupFeature(v, R.id.featureDonor,   "🩸", R.string.feat_donor_title,   R.string.feat_donor_sub);
        setupFeature(v, R.id.featureRequest, "🆘", R.string.feat_request_title, R.string.feat_request_sub);
        setupFeature(v, R.id.featureStory,   "📖", R.string.feat_story_title,   R.string.feat_story_sub);
        setupFeature(v, R.id.featureNotif,   "🔔", R.string.feat_notif_title,   R.string.feat_notif_sub);
        setupFeature(v, R.id.featureTheme,   "🌙", R.string.feat_theme_title,   R.string.feat_theme_sub);
        setupFeature(v, R.id.featureLang,    "🌐", R.string.feat_lang_title,    R.string.feat_lang_sub);

        MaterialCardView cardPrivacy  = v.findViewById(R.id.cardPrivacy);
        MaterialCardView cardTerms    = v.findViewById(R.id.cardTerms);
        MaterialCardView cardLicenses = v.findViewById(R.id.cardLicenses);

        // Each card is null-checked so a layout that omits one still binds the others.
        if (cardPrivacy != null)
            cardPrivacy.setOnClickListener(vv -> navigateTo(nav, R.id.privacyFragment));
        if (cardTerms != null)
            cardTerms.setOnClickListener(vv -> navigateTo(nav, R.id.termsFragment));
        if (cardLicenses != null)
            cardLicenses.setOnClickListener(vv -> toast(R.string.coming_soon));
    }

    /**
     * Children are looked up inside the included row rather than the root, so all six rows can
     * reuse the same child ids without one lookup hitting the wrong row.
     */
    private void setupFeature(View root, int includeId, String emoji, int titleRes, int subRes) {
        View inc = root.findViewById(includeId);
        if (inc == null) return;
        TextView tvEmoji = inc.findViewById(R.id.tvFeatureIcon);
        TextView tvTitle = inc.findViewById(R.id.tvFeatureTitle);
        TextView tvSub   = inc.findViewById(R.id.tvFeatureSub);
        if (tvEmoji != null) tvEmoji.setText(emoji);
        if (tvTitle != null) tvTitle.setText(titleRes);
        if (tvSub   != null) tvSub.setText(subRes);
    }

    private void toast(int id) {
        Toast.makeText(requireContext(), id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Single-top stops a quick double tap from stacking a second copy of the destination. Popping
     * up to the home destination, non-inclusively, clears screens above home, so back from privacy
     * or terms returns to home; the pop animations mirror the enter and exit ones.
     */
    private void navigateTo(NavController nav, int dest) {
        nav.navigate(dest, null, new NavOptions.Builder()
            .setEnterAnim(R.anim.slide_in_right_fade)
            .setExitAnim(R.anim.slide_out_left_fade)
            .setPopEnterAnim(R.anim.slide_in_left_fade)
            .setPopExitAnim(R.anim.slide_out_right_fade)
            .setLaunchSingleTop(true)
            .setPopUpTo(R.id.homeFragment, false)
            .build());
    }
}
