/*
 * Shows a community screen with a total-donor count and six contact cards. When the view is
 * created, ApiService is asked for admin stats, and the count is written into a text view when the
 * answer arrives. Each card gets an icon, a tinted icon background, a title, a subtitle and a
 * click action. Clicks launch external intents for web links, email or the dialer, and any launch
 * failure becomes a short toast.
 */
package com.solrivo.blooddonors.ui.community;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;

public class CommunityFragment extends Fragment {

    private static final String TAG = "CommunityFragment";

    private static final String URL_FB_PROFILE = "https://www.facebook.com/share/example-profile/";
    private static final String URL_FB_GROUP = "https://www.facebook.com/share/g/example-group/";
    private static final String URL_MESSENGER = "https://m.me/j/example-invite/";
    private static final String URL_WHATSAPP = "https://chat.whatsapp.com/example-invite";
    private static final String EMAIL_ADDRESS = "info@community.example";
    private static final String PHONE_NUMBER = "01700000000";

    /**
     * Set by initViews and written later by the stats callback. It stays null if the layout has no
     * tvStatTotalDonors view, which the callback checks.
     */
    private TextView tvTotalDonors;

    /**
     * Passing the layout to the Fragment constructor lets the base class inflate it, so no
     * onCreateView override is needed.
     */
    public CommunityFragment() {
        super(R.layout.fragment_community);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before loadStats, because the stats callback writes to the view it
        // looks up.
        initViews(view);
        loadStats();

        setupCard(view, R.id.cardFbProfile, R.drawable.ic_facebook, R.color.color_facebook,
                getString(R.string.link_fb_profile_title), getString(R.string.link_fb_profile_sub),
                () -> openUrl(URL_FB_PROFILE));

        setupCard(view, R.id.cardFbGroup, R.drawable.ic_facebook, R.color.color_facebook,
                getString(R.string.link_fb_group_title), getString(R.string.link_fb_group_sub),
                () -> openUrl(URL_FB_GROUP));

        setupCard(view, R.id.cardMessenger, R.drawable.ic_messenger, R.color.color_messenger,
                getString(R.string.link_messenger_title), getString(R.string.link_messenger_sub),
                () -> openUrl(URL_MESSENGER));

        setupCard(view, R.id.cardWhatsApp, R.drawable.ic_whatsapp, R.color.color_whatsapp,
                getString(R.string.link_whatsapp_title), getString(R.string.link_whatsapp_sub),
                () -> openUrl(URL_WHATSAPP));

        // The email and phone cards use the raw address and number as their subtitle instead of a
        // string resource.
        setupCard(view, R.id.cardEmail, R.drawable.ic_email, R.color.color_email,
                getString(R.string.link_email_title), EMAIL_ADDRESS, this::openEmail);

        setupCard(view, R.id.cardPhone, R.drawable.ic_phone, R.color.color_phone,
                getString(R.string.link_phone_title), PHONE_NUMBER, this::openPhone);
    }

    private void initViews(View view) {
        tvTotalDonors = view.findViewById(R.id.tvStatTotalDonors);
    }

    private void loadStats() {
        // Either callback can fire after the fragment has left its host, so each one checks
        // isAdded before touching views or the context.
        ApiService.getInstance(requireContext()).getAdminStats(response -> {
            if (!isAdded()) return;
            if (tvTotalDonors == null) return;
            // A missing success flag counts as failure. A missing totalDonors reads as 0, so a
            // success answer of 125 shows "125 +" and one without the field shows "0 +".
            if (response.optBoolean("success", false)) {
                int total = response.optInt("totalDonors");
                tvTotalDonors.setText(total + " +");
            } else {
                String msg = response.optString("message", "Unknown error");
                Log.e(TAG, "Stats response error: " + msg);
            }
        }, error -> {
            if (!isAdded()) return;
            Log.e(TAG, "Stats error: " + error);
        });
    }

    private void setupCard(@NonNull View root,
                           int cardId,
                           int iconRes,
                           int iconBgColorRes,
                           @NonNull String title,
                           @NonNull String subtitle,
                           @NonNull Runnable action) {
        // Cards missing from the layout are skipped, as is each missing child view below, so the
        // layout can omit any of them.
        MaterialCardView card = root.findViewById(cardId);
        if (card == null) {
            return;
        }

        ImageView icon = card.findViewById(R.id.ivLinkIcon);
        View iconBg = card.findViewById(R.id.flIconBg);
        if (icon != null) {
            icon.setImageResource(iconRes);
        }
        if (iconBg != null) {
            // The tint is resolved from a color resource through requireContext, so this must run
            // while the fragment is attached.
            iconBg.getBackground().setTint(requireContext().getColor(iconBgColorRes));
        }

        TextView tvTitle = card.findViewById(R.id.tvLinkTitle);
        TextView tvSubtitle = card.findViewById(R.id.tvLinkSubtitle);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        if (tvSubtitle != null) {
            tvSubtitle.setText(subtitle);
        }

        card.setOnClickListener(v -> action.run());
    }

    /**
     * Any exception from the launch, such as no app handling the view intent, becomes a toast
     * instead of propagating.
     */
    private void openUrl(@NonNull String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast(R.string.error_open_link);
        }
    }

    private void openEmail() {
        try {
            // SENDTO with a mailto URI matches only email apps, and the chooser carries the
            // subject extra to whichever app is picked.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL_ADDRESS));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            startActivity(Intent.createChooser(intent, getString(R.string.chooser_email)));
        } catch (Exception e) {
            toast(R.string.error_open_link);
        }
    }

    private void openPhone() {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is involved.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PHONE_NUMBER)));
        } catch (Exception e) {
            toast(R.string.error_open_link);
        }
    }

    private void toast(int resId) {
        // requireContext throws once the fragment is detached, so a late failure drops the toast.
        if (!isAdded()) return;
        Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
