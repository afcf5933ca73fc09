/*
 * Shows one donor's profile in a bottom sheet and lets the user copy, dial, message or share the
 * donor's phone number. newInstance packs the donor into the fragment arguments, and onCreate
 * reads it back and dismisses the sheet when it is absent. onViewCreated then looks up the views,
 * refreshes the donor's status, fills the views and wires the buttons, in that order, because
 * binding and actions use the view fields. Missing or placeholder text is replaced with a fallback
 * through one helper. The message button opens a second, separately tracked bottom sheet that
 * offers WhatsApp or SMS.
 */
package com.solrivo.blooddonors.ui.donors;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DonorDetailsBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_DONOR = "arg_donor";

    /**
     * Read from the arguments in onCreate and may stay null, which is why onViewCreated checks it
     * before binding.
     */
    private Donor donor;

    // UI
    private ImageView ivDonorImage, ivCopyPhone;
    private TextView tvName, tvBloodGroup, tvMobileNumber;
    private TextView tvAge, tvGender, tvTotalDonate, tvLastDonateDate;
    private TextView tvPresentAddress, tvPermanentAddress;
    private TextView tvUpdatedTime;
    private TextView tvStatusAvailable, tvStatusUnavailable;

    private TextView tvCalcDateTitle, tvCalcDateMessage;

    // Buttons
    private LinearLayout btnCall, btnMessage, btnShare;

    /**
     * The message-options sheet, or null; while one is showing it blocks a duplicate, and its
     * dismiss listener clears the field so a later tap can open a fresh one.
     */
    private BottomSheetDialog bottomSheetDialog;

    // ================= FACTORY METHOD =================
    public static DonorDetailsBottomSheet newInstance(Donor donor) {
        // Passing the donor through arguments rather than a field lets the framework restore it
        // when the fragment is recreated.
        DonorDetailsBottomSheet fragment = new DonorDetailsBottomSheet();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DONOR, donor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            donor = getArguments().getParcelable(ARG_DONOR);
        }
        // Missing arguments or a missing donor close the sheet; view setup still runs, guarded by
        // the null check in onViewCreated.
        if (donor == null) {
            dismiss(); // Close if no data
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.bottom_sheet_donor_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be looked up before bindData and setupActions, which dereference these fields
        // without null checks.
        initViews(view);

        if (donor != null) {
            try {
                // Called before binding so the availability flag and calculated-date texts reflect
                // the current state; any exception leaves the donor's existing values in place.
                donor.updateDonationStatus(requireContext(), false);
            } catch (Exception e) {
                // Status update failures are ignored; the stored values are shown instead
            }
            bindData();
            setupActions();
        }
    }

    private void initViews(View view) {
        ivDonorImage = view.findViewById(R.id.ivDonorImage);
        ivCopyPhone = view.findViewById(R.id.ivCopyPhone);

        tvName = view.findViewById(R.id.tvName);
        tvBloodGroup = view.findViewById(R.id.tvBloodGroup);
        tvMobileNumber = view.findViewById(R.id.tvMobileNumber);

        tvAge = view.findViewById(R.id.tvAge);
        tvGender = view.findViewById(R.id.tvGender);
        tvTotalDonate = view.findViewById(R.id.tvTotalDonate);
        tvLastDonateDate = view.findViewById(R.id.tvLastDonateDate);

        tvPresentAddress = view.findViewById(R.id.tvPresentAddress);
        tvPermanentAddress = view.findViewById(R.id.tvPermanentAddress);

        tvUpdatedTime = view.findViewById(R.id.tvUpdatedTime);

        tvStatusAvailable = view.findViewById(R.id.tvStatusAvailable);
        tvStatusUnavailable = view.findViewById(R.id.tvStatusUnavailable);

        tvCalcDateTitle = view.findViewById(R.id.tv_calculated_date_title);
        tvCalcDateMessage = view.findViewById(R.id.tv_calculated_date_message);

        btnCall = view.findViewById(R.id.btnCall);
        btnMessage = view.findViewById(R.id.btnMessage);
        btnShare = view.findViewById(R.id.btnShare);
    }

    // ================= DATA BIND =================
    private void bindData() {

        tvName.setText(getSafeText(donor.getName(), "নাম দেওয়া নেই"));
        tvBloodGroup.setText(getSafeText(donor.getBloodGroup(), "N/A"));
        String phoneNumber = getSafeText(donor.getMobileNumber(), "N/A");
        tvMobileNumber.setText(phoneNumber);

        String imageUrl = donor.getImageLink();
        // A null or empty link skips loading, leaving whatever drawable the layout sets.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(this)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_avatar_circle)
                    .circleCrop()
                    .into(ivDonorImage);
        }

        // The preview gets the raw link and gender even when the link is empty, so the dialog
        // decides what to show.
        ivDonorImage.setOnClickListener(v ->
                ImagePreviewDialog.show(
                        requireContext(),
                        donor.getImageLink(),
                        donor.getGender()
                )
        );
        String age = donor.getAge();
        // isValid also rejects "0", so an age of "0" shows N/A, while "25" becomes "25" followed
        // by the year string.
        tvAge.setText(isValid(age) ? age + " " + getString(R.string.year) : "N/A");

        tvGender.setText(getSafeText(donor.getGender(), "N/A"));
        // The total is shown directly with no fallback, so a count of 0 appears as 0 followed by
        // the times string.
        tvTotalDonate.setText(donor.getTotalDonate() + " " + getString(R.string.times));
        tvLastDonateDate.setText(getSafeText(donor.getLastDonateDate(), "N/A"));

        tvPresentAddress.setText(getSafeText(donor.getPresentAddress(), "N/A"));
        tvPermanentAddress.setText(getSafeText(donor.getPermanentAddress(), "N/A"));

        // Exactly one of the two status labels is visible at a time.
        if (donor.isAvailable()) {
            tvStatusAvailable.setVisibility(View.VISIBLE);
            tvStatusUnavailable.setVisibility(View.GONE);
        } else {
            tvStatusAvailable.setVisibility(View.GONE);
            tvStatusUnavailable.setVisibility(View.VISIBLE);
        }

        // The empty fallback keeps the calculated-date views blank rather than showing N/A.
        tvCalcDateTitle.setText(getSafeText(donor.getCalculatedDateTitle(), ""));
        tvCalcDateMessage.setText(getSafeText(donor.getCalculatedDateMessage(), ""));

        // A timestamp of 0 or less means there is no update time, so the label is hidden instead
        // of showing an empty date.
        if (donor.getUpdatedTimestamp() > 0) {
            tvUpdatedTime.setVisibility(View.VISIBLE);
            setText(tvUpdatedTime, getString(R.string.last_update_label) + " " + formatUpdatedTime(donor.getUpdatedTimestamp()));
        } else {
            tvUpdatedTime.setVisibility(View.GONE);
        }
    }

    // ================= ACTIONS =================
    private void setupActions() {

        ivCopyPhone.setOnClickListener(v -> {
            // The empty default makes a missing number fail the check, and the N/A comparison also
            // catches a number stored literally as N/A.
            String raw = getSafeText(donor.getMobileNumber(), "");
            if (!raw.isEmpty() && !raw.equals("N/A")) {
                ClipboardManager cm =
                        (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("phone", raw));
                Toast.makeText(getContext(), "নাম্বার কপি করা হয়েছে", Toast.LENGTH_SHORT).show();
            }
        });

        btnCall.setOnClickListener(v -> {
            String raw = getSafeText(donor.getMobileNumber(), "");
            if (!raw.isEmpty() && !raw.equals("N/A")) {
                // ACTION_DIAL only pre-fills the dialer, so no call permission is needed. A device
                // with no dialer gets a message instead.
                try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + raw))); }
                catch (ActivityNotFoundException e) { Toast.makeText(getContext(), R.string.error_open_link, Toast.LENGTH_SHORT).show(); }
            }
        });

        btnMessage.setOnClickListener(v -> {
            String raw = getSafeText(donor.getMobileNumber(), "");
            if (!raw.isEmpty() && !raw.equals("N/A")) {
                showMessageOptions(requireContext(), raw);
            }
        });

        btnShare.setOnClickListener(v -> {
            // Each field falls back to N/A, so sharing still works for an incomplete record.
            String shareText = "রক্তদাতার তথ্য:\n"
                    + "নাম: " + getSafeText(donor.getName(), "N/A") + "\n"
                    + "রক্তের গ্রুপ: " + getSafeText(donor.getBloodGroup(), "N/A") + "\n"
                    + "ফোন: " + getSafeText(donor.getMobileNumber(), "N/A");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            // The chooser lets the user pick the target app each time.
            startActivity(Intent.createChooser(intent, "Share Donor Info"));
        });
    }

    // ================= MESSAGE DIALOG =================
    private void showMessageOptions(Context context, String phoneNumber) {
        // Stops a second options sheet from stacking on top when the message button is tapped
        // again while one is open.
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) return;

        View dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_message_options, null);

        int colorSurface;
        // Reads the theme's colorSurface so the sheet follows the current theme, falling back to
        // white when the attribute is not set.
        TypedArray a = context.obtainStyledAttributes(
                new int[]{com.google.android.material.R.attr.colorSurface});
        colorSurface = a.getColor(0, Color.WHITE);
        // A TypedArray must be recycled once its values are read.
        a.recycle();

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(colorSurface);
        // Converts 24dp to pixels; at density 2.0 this gives 48px.
        float radius = 24 * context.getResources().getDisplayMetrics().density;
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top corners are rounded.
        bg.setCornerRadii(new float[]{
                radius, radius, radius, radius,
                0f, 0f, 0f, 0f
        });
        dialogView.setBackground(bg);

        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(dialogView);

        // The container that the dialog wraps around the content is made transparent, so it does
        // not paint square corners behind the rounded background.
        View parent = (View) dialogView.getParent();
        if (parent != null) {
            parent.setBackgroundColor(Color.TRANSPARENT);
        }

        dialogView.findViewById(R.id.optionWhatsApp).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            try {
                // Strips everything but digits, then prepends 88 to a number that starts with 0.
                // For example, "017-1234" becomes "0171234" and then "880171234".
                String cleanNumber = phoneNumber.replaceAll("[^0-9]", "");
                if (cleanNumber.startsWith("0")) cleanNumber = "88" + cleanNumber;

                Intent whatsappIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/" + cleanNumber)
                );
                // Restricting the intent to this package makes startActivity throw
                // ActivityNotFoundException when the app is not installed, which falls through to
                // opening its store page.
                whatsappIntent.setPackage("com.whatsapp");
                context.startActivity(whatsappIntent);
            } catch (ActivityNotFoundException e) {
                Intent playStoreIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")
                );
                context.startActivity(playStoreIntent);
            }
        });

        dialogView.findViewById(R.id.optionSms).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
            // The sms_body extra pre-fills the message text in apps that read it.
            smsIntent.putExtra("sms_body", context.getString(R.string.blood_need_message));
            try { context.startActivity(smsIntent); }
            catch (ActivityNotFoundException e) { Toast.makeText(context, R.string.error_open_link, Toast.LENGTH_SHORT).show(); }
        });

        dialogView.findViewById(R.id.btnCancel)
                .setOnClickListener(v -> bottomSheetDialog.dismiss());

        // Clearing the field on every kind of dismissal, whether an option tap, cancel, an outside
        // tap or back, re-enables the guard at the top of this method.
        bottomSheetDialog.setOnDismissListener(dialog -> bottomSheetDialog = null);
        bottomSheetDialog.show();
    }

    // ================= HELPERS =================
    private String getSafeText(String text, String defaultVal) {
        // Treats null, whitespace-only text and the literal word null in any case as missing; any
        // other text is returned untrimmed.
        return (text == null || text.trim().isEmpty() || text.equalsIgnoreCase("null")) ? defaultVal : text;
    }

    private boolean isValid(String text) {
        // Applies the same checks as getSafeText and also rejects exactly "0".
        return text != null && !text.trim().isEmpty() && !text.equalsIgnoreCase("null") && !"0".equals(text);
    }

    private String formatUpdatedTime(long timestamp) {
        if (timestamp <= 0) return "";
        // The timestamp is taken as seconds and scaled to milliseconds, so 60 becomes 60000.
        Date date = new Date(timestamp * 1000L);

        TimeZone defaultTimeZone = TimeZone.getDefault();
        // The language of the resources' configuration decides which of the two formats is used.
        Locale currentLocale = getResources().getConfiguration().locale;
        boolean isBangla = "bn".equals(currentLocale.getLanguage());

        if (isBangla) {
            Calendar calendar = Calendar.getInstance(defaultTimeZone);
            calendar.setTime(date);
            int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Converts to 12-hour form: hour 0 becomes 12, 13 becomes 1, and 12 stays 12.
            int hour12 = hour24 % 12;
            if (hour12 == 0) hour12 = 12;
            String minStr = String.format(Locale.US, "%02d", minute);

            String period;
            // The period word is picked by hour ranges 5–11, 12–14, 15–17 and 18–20; every other
            // hour, 21 through 4, gets the last word.
            if (hour24 >= 5 && hour24 < 12) period = "সকাল";
            else if (hour24 >= 12 && hour24 < 15) period = "দুপুর";
            else if (hour24 >= 15 && hour24 < 18) period = "বিকেল";
            else if (hour24 >= 18 && hour24 < 21) period = "সন্ধ্যা";
            else period = "রাত";

            // Formatting in US English guarantees English month names, which the replace chain
            // below can then swap.
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
            sdfDate.setTimeZone(defaultTimeZone);
            String datePart = sdfDate.format(date);

            datePart = datePart
                    .replace("January", "জানুয়ারি").replace("February", "ফেব্রুয়ারি")
                    .replace("March", "মার্চ").replace("April", "এপ্রিল")
                    .replace("May", "মে").replace("June", "জুন")
                    .replace("July", "জুলাই").replace("August", "আগস্ট")
                    .replace("September", "সেপ্টেম্বর").replace("October", "অক্টোবর")
                    .replace("November", "নভেম্বর").replace("December", "ডিসেম্বর");

            // For 14:05, hour12 is 2 and minStr is "05", so the result is the date, a comma, the
            // period word and 2:05, with every ASCII digit converted.
            return toBanglaDigit(datePart + ", " + period + " " + hour12 + ":" + minStr);
        } else {
            // In this branch SimpleDateFormat produces the 12-hour time with its AM/PM marker
            // directly.
            SimpleDateFormat sdfFull = new SimpleDateFormat("dd MMMM yyyy, hh:mm a", Locale.ENGLISH);
            sdfFull.setTimeZone(defaultTimeZone);
            return sdfFull.format(date);
        }
    }

    private String toBanglaDigit(String input) {
        String[] banglaDigits = {"০", "১", "২", "৩", "৪", "৫", "৬", "৭", "৮", "৯"};
        StringBuilder result = new StringBuilder();
        for (char ch : input.toCharArray()) {
            if (Character.isDigit(ch)) {
                // getNumericValue maps each digit to 0–9, which indexes the table; characters that
                // are not digits pass through unchanged.
                result.append(banglaDigits[Character.getNumericValue(ch)]);
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    private void setText(TextView tv, String val) {
        // Skips a null view or a null value rather than throwing.
        if (tv != null && val != null) {
            tv.setText(val);
        }
    }
}
