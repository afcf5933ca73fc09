/*
 * Shows one blood request post in a bottom sheet. newInstance stores the post in the fragment
 * arguments, and onViewCreated reads it back and fills the poster header, status chip, request
 * fields, description and optional image, hiding the status chip, required date, description and
 * image when they have nothing to show. The call and share actions both prefer the post's contact
 * number and fall back to the poster's phone. Tapping the avatar opens the poster's donor sheet.
 * formatRequiredDate turns the stored required date into display text by trying several input
 * patterns.
 */
package com.solrivo.blooddonors.ui.posts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.BloodPost;

public class BloodPostDetailsBottomSheet extends BottomSheetDialogFragment {

    /**
     * Key shared by newInstance and onViewCreated; the post is written and read under the same
     * key.
     */
    private static final String ARG_POST = "arg_post";
    /**
     * Assigned in onViewCreated, then read later by the click listeners when they fire.
     */
    private BloodPost post;

    /**
     * The post travels as a Parcelable argument rather than through a constructor, so the fragment
     * framework can restore it when it recreates the sheet.
     */
    public static BloodPostDetailsBottomSheet newInstance(BloodPost post) {
        BloodPostDetailsBottomSheet sheet = new BloodPostDetailsBottomSheet();
        Bundle args = new Bundle();
        args.putParcelable(ARG_POST, post);
        sheet.setArguments(args);
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.bottom_sheet_blood_post_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            post = getArguments().getParcelable(ARG_POST);
        }

        // With no post the sheet closes before any view is bound, so everything below can
        // dereference post without further null checks.
        if (post == null) {
            dismiss();
            return;
        }

        TextView tvPosterName = view.findViewById(R.id.tvPosterName);
        TextView tvPostTime = view.findViewById(R.id.tvPostTime);
        ImageView ivPosterAvatar = view.findViewById(R.id.ivPosterAvatar);
        TextView tvPostStatus = view.findViewById(R.id.tvPostStatus);
        TextView tvBloodGroup = view.findViewById(R.id.tvBloodGroup);
        TextView tvPatientName = view.findViewById(R.id.tvPatientName);
        TextView tvHospital = view.findViewById(R.id.tvHospital);
        TextView tvLocation = view.findViewById(R.id.tvLocation);
        TextView tvUnitsNeeded = view.findViewById(R.id.tvUnitsNeeded);
        TextView tvRequiredDate = view.findViewById(R.id.tvRequiredDate);
        TextView tvDescription = view.findViewById(R.id.tvDescription);
        View layoutDescription = view.findViewById(R.id.layoutDescription);
        com.google.android.material.card.MaterialCardView cardPostImage = view.findViewById(R.id.cardPostImage);
        ImageView ivPostImage = view.findViewById(R.id.ivPostImage);

        tvPosterName.setText(post.getPosterName());

        // Abbreviated relative post time, falling back to the server-provided text
        String createdAtStr = post.getCreatedAt();
        // The timestamp is parsed in the device time zone, and a string that does not match the
        // pattern throws and falls back to the server text. With minute resolution, a post made 90
        // minutes ago reads as an abbreviated one hour ago.
        if (createdAtStr != null && !createdAtStr.trim().isEmpty()) {
            try {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                java.util.Date date = sdf.parse(createdAtStr);
                if (date != null) {
                    CharSequence relative = android.text.format.DateUtils.getRelativeTimeSpanString(
                            date.getTime(), System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS,
                            android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE);
                    tvPostTime.setText(relative.toString());
                } else {
                    tvPostTime.setText(post.getTimeAgo());
                }
            } catch (Exception e) {
                tvPostTime.setText(post.getTimeAgo());
            }
        } else {
            tvPostTime.setText(post.getTimeAgo());
        }

        // Load poster image
        String posterImageUrl = post.getPosterImage();
        // The circle background serves as placeholder while loading, as the error image, and as
        // the fallback when there is no URL.
        if (posterImageUrl != null && !posterImageUrl.isEmpty()) {
            Glide.with(requireContext())
                    .load(posterImageUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_avatar_circle)
                    .error(R.drawable.bg_avatar_circle)
                    .circleCrop()
                    .into(ivPosterAvatar);
        } else {
            ivPosterAvatar.setImageResource(R.drawable.bg_avatar_circle);
        }

        // Status chip
        boolean isActive = "active".equalsIgnoreCase(post.getStatus());
        // Calling equalsIgnoreCase on the constant makes a null status false for both flags, which
        // hides the chip.
        boolean isPending = "pending".equalsIgnoreCase(post.getStatus());
        if (isActive) {
            tvPostStatus.setText(getString(R.string.status_urgent));
            tvPostStatus.setVisibility(View.VISIBLE);
            tvPostStatus.setBackgroundResource(R.drawable.bg_status_active);
        } else if (isPending) {
            tvPostStatus.setText("পেন্ডিং");
            tvPostStatus.setVisibility(View.VISIBLE);
            tvPostStatus.setBackgroundResource(R.drawable.bg_status_pending);
        } else {
            tvPostStatus.setVisibility(View.GONE);
        }

        tvBloodGroup.setText(post.getBloodGroup());
        tvPatientName.setText(post.getPatientName());
        tvHospital.setText(post.getHospital());
        tvLocation.setText(post.getLocation());
        // The count is joined to the localized units label with a space, so 2 shows as 2 followed
        // by the label.
        tvUnitsNeeded.setText(post.getUnitsNeeded() + " " + getString(R.string.label_units_unit));

        // formatRequiredDate never returns null, so only the empty case needs handling here.
        String formattedDate = formatRequiredDate(post);
        if (!formattedDate.isEmpty()) {
            tvRequiredDate.setVisibility(View.VISIBLE);
            tvRequiredDate.setText(formattedDate);
        } else {
            tvRequiredDate.setVisibility(View.GONE);
        }

        // Description
        String desc = post.getDescription();
        // Not trimmed, so a description of only spaces still shows the section.
        if (desc != null && !desc.isEmpty()) {
            tvDescription.setText(desc);
            tvDescription.setVisibility(View.VISIBLE);
            layoutDescription.setVisibility(View.VISIBLE);
        } else {
            tvDescription.setVisibility(View.GONE);
            layoutDescription.setVisibility(View.GONE);
        }

        // Load post image if available
        String imageLink = post.getImageLink();
        // The link is checked after trimming, while Glide and the preview receive it untrimmed.
        if (imageLink != null && !imageLink.trim().isEmpty()) {
            cardPostImage.setVisibility(View.VISIBLE);
            Glide.with(requireContext())
                    .load(imageLink)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .into(ivPostImage);
            // Tapping opens the same link in a full preview dialog, with an empty second text
            // argument.
            ivPostImage.setOnClickListener(v -> {
                com.solrivo.blooddonors.ui.common.ImagePreviewDialog.show(requireContext(), imageLink, "");
            });
        } else {
            cardPostImage.setVisibility(View.GONE);
        }

        // Call and share buttons
        View btnCall = view.findViewById(R.id.btnCall);
        View btnShare = view.findViewById(R.id.btnShare);

        btnCall.setOnClickListener(v -> {
            // An empty contact number counts as missing. If the poster phone is also null or
            // empty, the tap does nothing.
            String phone = post.getContactNumber() != null && !post.getContactNumber().isEmpty()
                    ? post.getContactNumber()
                    : post.getPosterPhone();
            if (phone != null && !phone.isEmpty()) {
                // ACTION_DIAL only prefills the dialer and needs no call permission.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                // On a device with no dialer app, the tap shows a toast instead of crashing.
                try { startActivity(intent); }
                catch (android.content.ActivityNotFoundException e) { android.widget.Toast.makeText(getContext(), R.string.error_open_link, android.widget.Toast.LENGTH_SHORT).show(); }
            }
        });

        btnShare.setOnClickListener(v -> {
            String shareText = "🩸 " + getString(R.string.bs_request_title) + "\n\n"
                    + getString(R.string.label_patient_name) + " " + post.getPatientName() + "\n"
                    + getString(R.string.label_blood_group) + " " + post.getBloodGroup() + "\n"
                    + getString(R.string.label_hospital) + " " + post.getHospital() + "\n"
                    + getString(R.string.label_location) + " " + post.getLocation() + "\n";

            String contact = post.getContactNumber() != null && !post.getContactNumber().isEmpty()
                    ? post.getContactNumber()
                    : post.getPosterPhone();
            // The contact line is added only when one of the two numbers is present.
            if (contact != null && !contact.isEmpty()) {
                shareText += getString(R.string.label_contact) + " " + contact + "\n";
            }

            shareText += "\n" + getString(R.string.app_name);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Wrapping the intent in a chooser shows the app picker on every share.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share)));
        });

        // Poster avatar click to view profile
        ivPosterAvatar.setOnClickListener(v -> {
            // The post is converted into a donor record for the poster, and the tag names the new
            // sheet in the activity's fragment manager.
            com.solrivo.blooddonors.ui.donors.DonorDetailsBottomSheet.newInstance(post.toPosterDonor())
                    .show(requireActivity().getSupportFragmentManager(), "DonorDetailsBottomSheet");
        });
    }

    /**
     * The result comes from the first of these that applies: the server's preformatted text; an
     * empty string for a null or blank raw date; the soon label for the priority keywords; a
     * reformatted parsed date; otherwise the raw string.
     */
    private String formatRequiredDate(BloodPost post) {
        if (post.getRequiredDateFormatted() != null && !post.getRequiredDateFormatted().isEmpty()) {
            return post.getRequiredDateFormatted();
        }
        String rawDate = post.getRequiredDate();
        if (rawDate == null || rawDate.trim().isEmpty()) {
            return "";
        }
        // Case and surrounding spaces are ignored, so " URGENT " matches the keyword check.
        String lowerRaw = rawDate.toLowerCase(java.util.Locale.getDefault()).trim();
        if (lowerRaw.equals("normal") || lowerRaw.equals("urgent") || lowerRaw.equals("emergency")) {
            return getString(R.string.label_soon);
        }

        java.util.Date date = null;
        // The patterns are tried in order and the first successful parse wins.
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd",
                "dd-MM-yyyy HH:mm",
                "dd/MM/yyyy HH:mm"
        };

        for (String pattern : patterns) {
            try {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(pattern, java.util.Locale.US);
                // Strict, so a day-first date is not misread by a year-first pattern; a literal
                // Z marks UTC.
                sdf.setLenient(false);
                // Only the quoted-Z pattern is forced to UTC. The unquoted Z pattern takes its
                // offset from the text, for example +0600, and the rest use the device zone.
                if (pattern.endsWith("'Z'")) sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                date = sdf.parse(rawDate);
                if (date != null) break;
            } catch (Exception e) {
                // Ignore and try next
            }
        }

        if (date != null) {
            // A date-only input parses to midnight, so it is shown with a time of 12:00 AM in the
            // device locale.
            java.text.SimpleDateFormat outputSdf = new java.text.SimpleDateFormat("dd MMMM, yyyy, 'at' hh:mm a", java.util.Locale.getDefault());
            return outputSdf.format(date);
        }

        // The untrimmed original is returned so that unrecognized text still reaches the screen.
        return rawDate; // Return raw value if parsing fails
    }
}
