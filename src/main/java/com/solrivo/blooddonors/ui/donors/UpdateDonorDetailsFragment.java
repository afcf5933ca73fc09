/*
 * Shows a bottom sheet that edits one donor's profile and sends the edited values to the server.
 * onViewCreated first picks a mode: admin mode, for a donor handed in by newInstanceForDonor, or
 * self mode, for the signed-in user's donor record from AuthManager. It then wires the views,
 * dropdowns, prefilled values, image picker, date picker and buttons in that order. A picked
 * gallery image is decoded at reduced size, turned upright from its EXIF tag and kept in
 * selectedImageBitmap until the update button sends it with the form fields through
 * ApiService.updateDonor. After a successful update in self mode the stored session is refreshed,
 * then the optional listener is told and the sheet closes.
 */
package com.solrivo.blooddonors.ui.donors;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Bottom Sheet for updating donor profile details.
 * <p>
 * Features:
 * - User can change the avatar image by selecting from the gallery
 * - The picked image is resized before being sent to the server
 * - All text fields are prefilled with current data but can be edited
 * - Gender and BloodGroup are chosen from dropdowns
 * - In admin mode, phone and email can be edited as well
 */
public class UpdateDonorDetailsFragment extends BottomSheetDialogFragment {

    private static final String TAG = "UpdateDonorDetails";
    /**
     * Only newInstanceForDonor puts this key, and onViewCreated uses its presence alone to choose
     * admin mode.
     */
    private static final String ARG_DONOR_ID = "arg_donor_id";
    /**
     * Holds the Parcelable donor, which is read when the static holder is empty, for example in a
     * recreated sheet.
     */
    private static final String ARG_DONOR = "arg_donor";
    private static final List<String> BANGLA_MONTHS = Arrays.asList(
            "জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন",
            "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর");

    // Static holder for a Donor object used in admin update mode
    private static Donor sDonorForAdmin = null;

    // ─────────────────────────────────────────────────────
    // UI Views
    // ─────────────────────────────────────────────────────

    private ImageView ivProfileImage;
    /**
     * Also a tap target for the image picker, and its text changes once an image has been decoded.
     */
    private TextView tvChangePhoto;
    /**
     * Carries the blood group validation error, because the error is set on the layout rather than
     * on the dropdown field itself.
     */
    private TextInputLayout tilBloodGroup;
    /**
     * Both are dropdown fields, so their text is read directly with getText instead of through the
     * getText helper.
     */
    private MaterialAutoCompleteTextView etBloodGroup, etGender;
    private TextInputEditText etName, etDob,
            etTotalDonate, etLastDonateDate,
            etPresentAddress, etPermanentAddress;
    // Admin-only contact fields
    private TextInputEditText etPhone, etEmail;
    /**
     * Hidden unless isAdminMode is set, and their values are only read and sent in admin mode.
     */
    private TextInputLayout tilPhone, tilEmail;
    private MaterialButton btnUpdate, btnCancel;
    /**
     * Toggled by showLoading together with the update button while a request is pending.
     */
    private ProgressBar progressBar;

    // ─────────────────────────────────────────────────────
    // Data
    // ─────────────────────────────────────────────────────

    private AuthManager authManager;
    /**
     * Shared singleton from ApiService.getInstance, used only for the updateDonor request.
     */
    private ApiService apiService;
    /**
     * The donor being edited. When it is null, prefillData does nothing and the update button
     * returns without sending anything.
     */
    private Donor currentProfile;
    /**
     * Set only in self mode. A successful update writes back into this object and then saves it to
     * the session.
     */
    private User loggedInUser;

    // Holds the newly picked image as a resized Bitmap
    private Bitmap selectedImageBitmap = null;

    // Admin mode flag
    private boolean isAdminMode = false;

    /**
     * Lets the host react to a successful save. It runs at most once per successful response, just
     * before the sheet is dismissed.
     */
    public interface OnDonorUpdatedListener {
        void onDonorUpdated();
    }

    private OnDonorUpdatedListener listener;

    /**
     * Passing null is allowed; the success path checks the listener for null before calling it.
     */
    public void setOnDonorUpdatedListener(OnDonorUpdatedListener l) {
        this.listener = l;
    }

    // ─────────────────────────────────────────────────────
    // Instance
    // ─────────────────────────────────────────────────────

    public static UpdateDonorDetailsFragment newInstance() {
        // No arguments are set, so onViewCreated falls into self mode and loads the donor from
        // AuthManager.
        return new UpdateDonorDetailsFragment();
    }

    /**
     * donor must be non-null, because its getId is called at once to fill the admin-mode key.
     */
    public static UpdateDonorDetailsFragment newInstanceForDonor(Donor donor) {
        UpdateDonorDetailsFragment f = new UpdateDonorDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DONOR_ID, donor.getId());
        // The donor also travels in the arguments, so a recreated sheet (e.g. after rotation)
        // stays in admin mode for the same donor.
        args.putParcelable(ARG_DONOR, donor);
        // Store donor in a static field for retrieval in onViewCreated
        UpdateDonorDetailsFragment.sDonorForAdmin = donor;
        // Both the id and the donor are in the arguments before the fragment is returned, so any
        // later read of getArguments finds them.
        f.setArguments(args);
        return f;
    }

    // ─────────────────────────────────────────────────────
    // Image Picker Launcher
    // ─────────────────────────────────────────────────────

    private ActivityResultLauncher<Intent> imagePickerLauncher;

    // ─────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The behaviour is looked up in the show listener because the design_bottom_sheet
        // container only exists inside the dialog once it is shown.
        dialog.setOnShowListener(d -> {

            BottomSheetDialog bsd = (BottomSheetDialog) d;
            View bottomSheet = bsd.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                // Opens fully expanded so the whole form is visible at once, instead of stopping
                // at the peek height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // With the collapsed state skipped, dragging down from expanded hides the sheet
                // rather than stopping halfway.
                behavior.setSkipCollapsed(true);
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The picker launcher has to be registered here: registerForActivityResult must be called
        // before the fragment reaches the started state, not later from a click.
        super.onCreate(savedInstanceState);
        // Register image picker callback
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick, or a result without data, is ignored and leaves any
                    // earlier selection in place.
                    if (result.getResultCode() == Activity.RESULT_OK
                            && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null) handlePickedImage(uri);
                    }
                }
        );
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it; the dialog fragment adds it to the sheet
        // itself.
        return inflater.inflate(R.layout.fragment_update_donor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created once the view exists so requireContext cannot fail.
        authManager = new AuthManager(requireContext());
        apiService = ApiService.getInstance(requireContext());

        // ── Determine mode: admin update or self update ──
        // Admin mode only when created via newInstanceForDonor(), which sets the donor ID and
        // donor arguments and the static sDonorForAdmin.
        Bundle args = getArguments();
        // The mode must be fixed before initViews(), which reads isAdminMode to show or hide the
        // contact fields. A recreated sheet finds the holder cleared and takes the donor from its
        // arguments.
        if (args != null && args.containsKey(ARG_DONOR_ID)) {
            // The static holder wins when it is set. Otherwise the donor is read back from the
            // Parcelable argument.
            currentProfile = sDonorForAdmin != null ? sDonorForAdmin : args.getParcelable(ARG_DONOR);
            // Cleared right after use so the static field stops referring to this donor.
            sDonorForAdmin = null;
            isAdminMode = true;
        } else {
            // Normal self-update mode
            loggedInUser = authManager.getUser();
            // In self mode both the user and its donor come from the stored session. Either may be
            // null when nothing is stored.
            currentProfile = authManager.getDonor();
            isAdminMode = false;
        }

        // initViews must run after the mode is set, because it reads isAdminMode. The dropdown
        // adapters are attached before prefillData writes their text.
        initViews(view);
        setupDropdowns();
        prefillData();
        setupImagePicker();
        setupDatePickers();
        setupButtons();
    }

    // ─────────────────────────────────────────────────────
    // Init Views
    // ─────────────────────────────────────────────────────

    private void initViews(@NonNull View v) {
        ivProfileImage = v.findViewById(R.id.ivProfileImage);
        tvChangePhoto = v.findViewById(R.id.tvChangePhoto);
        tilBloodGroup = v.findViewById(R.id.tilBloodGroup);
        etBloodGroup = v.findViewById(R.id.etBloodGroup);
        etGender = v.findViewById(R.id.etGender);
        etName = v.findViewById(R.id.etName);
        etDob = v.findViewById(R.id.etDob);
        etTotalDonate = v.findViewById(R.id.etTotalDonate);
        etLastDonateDate = v.findViewById(R.id.etLastDonateDate);
        etPresentAddress = v.findViewById(R.id.etPresentAddress);
        etPermanentAddress = v.findViewById(R.id.etPermanentAddress);
        // Admin-only contact fields
        etPhone = v.findViewById(R.id.etPhone);
        etEmail = v.findViewById(R.id.etEmail);
        tilPhone = v.findViewById(R.id.tilPhone);
        tilEmail = v.findViewById(R.id.tilEmail);
        btnUpdate = v.findViewById(R.id.btnUpdate);
        btnCancel = v.findViewById(R.id.btnCancel);
        progressBar = v.findViewById(R.id.progressBar);

        // Show contact fields/divider only in admin mode
        if (tilPhone != null) tilPhone.setVisibility(isAdminMode ? View.VISIBLE : View.GONE);
        // Email follows the same rule as phone: visible only in admin mode.
        if (tilEmail != null) tilEmail.setVisibility(isAdminMode ? View.VISIBLE : View.GONE);
        // The divider is optional in the layout, hence the null check before it is shown or
        // hidden.
        View adminDivider = v.findViewById(R.id.adminDivider);
        if (adminDivider != null)
            adminDivider.setVisibility(isAdminMode ? View.VISIBLE : View.GONE);
    }

    // ─────────────────────────────────────────────────────
    // Dropdowns
    // ─────────────────────────────────────────────────────

    private void setupDropdowns() {
        // Blood group
        String[] bloodGroups = {"A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-"};
        // Eight fixed blood groups. The same string is stored as typed and sent as blood_group.
        ArrayAdapter<String> bgAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_dropdown_item_1line, bloodGroups);
        etBloodGroup.setAdapter(bgAdapter);

        // Gender
        String[] genders = {"Male", "Female", "Other"};
        ArrayAdapter<String> genAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_dropdown_item_1line, genders);
        // Gender offers three fixed options. Gender is not validated on submit, so it may go out
        // as an empty string.
        etGender.setAdapter(genAdapter);
    }

    // ─────────────────────────────────────────────────────
    // Prefill Data
    // ─────────────────────────────────────────────────────

    private void prefillData() {
        // Without a profile every field stays at its layout default.
        if (currentProfile == null) return;

        setField(etName, currentProfile.getName());
        // The profile's age value fills the date-of-birth field, and on submit this one value is
        // sent as both date_of_birth and age.
        setField(etDob, currentProfile.getAge());
        setField(etTotalDonate, currentProfile.getTotalDonate());
        setField(etLastDonateDate, currentProfile.getLastDonateDate());
        setField(etPresentAddress, currentProfile.getPresentAddress());
        setField(etPermanentAddress, currentProfile.getPermanentAddress());

        // Dropdowns — only prefill when a value exists to avoid blank selection
        if (currentProfile.getBloodGroup() != null && !currentProfile.getBloodGroup().isEmpty()) {
            // Passing false as the filter flag writes the text without opening the dropdown's
            // filtered suggestion list.
            etBloodGroup.setText(currentProfile.getBloodGroup(), false);
        }
        if (currentProfile.getGender() != null && !currentProfile.getGender().isEmpty()) {
            etGender.setText(currentProfile.getGender(), false);
        }

        // Admin-only: prefill phone and email
        if (isAdminMode) {
            // Phone is read from getMobileNumber. On submit it is sent under both phone and
            // mobileNumber.
            setField(etPhone, currentProfile.getMobileNumber());
            setField(etEmail, currentProfile.getEmail());
        }

        // Load existing avatar using Glide
        if (ivProfileImage != null
                && currentProfile.getImageLink() != null
                && !currentProfile.getImageLink().isEmpty()) {
            // DiskCacheStrategy.ALL caches both the downloaded image and the circle-cropped
            // result. The same circle drawable is shown while loading and on failure.
            Glide.with(this)
                    .load(currentProfile.getImageLink())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_avatar_circle)
                    .error(R.drawable.bg_avatar_circle)
                    .circleCrop()
                    .into(ivProfileImage);
        }
    }

    // Sets the field only for non-blank values other than "0"
    private void setField(TextInputEditText field, String value) {
        // For example, a stored total of "0" leaves the field empty. If it is still blank on
        // submit, total_donations is sent as "0" again.
        if (field != null && value != null && !value.trim().isEmpty() && !"0".equals(value)) {
            field.setText(value);
        }
    }

    // ─────────────────────────────────────────────────────
    // Image Picker
    // ─────────────────────────────────────────────────────

    private void setupImagePicker() {
        // Both the image view and the "Change photo" text trigger the picker
        View.OnClickListener pickListener = v -> launchImagePicker();
        // Both views share one listener, so a tap on either opens the same picker.
        if (ivProfileImage != null) ivProfileImage.setOnClickListener(pickListener);
        if (tvChangePhoto != null) tvChangePhoto.setOnClickListener(pickListener);
    }

    private void launchImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The chosen image comes back through the callback registered in onCreate, which calls
        // handlePickedImage.
        imagePickerLauncher.launch(intent);
    }

    // ─────────────────────────────────────────────────────
    // Handle Picked Image
    // ─────────────────────────────────────────────────────

    /**
     * Loads the picked image URI, downsampled towards a maximum of 800×800 px
     * and rotated according to its EXIF orientation.
     */
    private void handlePickedImage(@NonNull Uri uri) {
        // Any exception in the steps below, such as an unreadable URI or a decode failure, ends in
        // the Log.e and toast in the catch. selectedImageBitmap then keeps its earlier value.
        try {
            // Step 1: Read EXIF orientation from the source stream
            int orientation;
            // Each pass opens a fresh stream from the content resolver, because reading a stream
            // uses it up and it cannot be rewound for the next pass.
            try (java.io.InputStream exifStream = requireContext()
                    .getContentResolver().openInputStream(uri)) {
                androidx.exifinterface.media.ExifInterface exif
                        = new androidx.exifinterface.media.ExifInterface(exifStream);
                orientation = exif.getAttributeInt(
                    androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);
            }

            // Step 2: Decode with inSampleSize to reduce peak memory
            android.graphics.BitmapFactory.Options options
                    = new android.graphics.BitmapFactory.Options();
            // This pass only fills outWidth and outHeight. decodeStream returns null and no pixel
            // memory is allocated.
            options.inJustDecodeBounds = true;
            java.io.InputStream boundsStream = requireContext()
                    .getContentResolver().openInputStream(uri);
            android.graphics.BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            // Calculate inSampleSize (target ~800px max dimension)
            int maxDim = 800;
            // For example, a 4000×3000 photo gets a sample size of 2 and decodes at about
            // 2000×1500. A 1000×900 photo stays at size 1.
            options.inSampleSize = calculateInSampleSize(options, maxDim, maxDim);
            options.inJustDecodeBounds = false;

            // Decode properly sized bitmap
            java.io.InputStream bitmapStream = requireContext()
                    .getContentResolver().openInputStream(uri);
            // Returns null when the data cannot be decoded. In that case nothing below runs and no
            // message is shown.
            Bitmap rawBitmap = android.graphics.BitmapFactory
                    .decodeStream(bitmapStream, null, options);
            bitmapStream.close();

            if (rawBitmap != null) {
                // Step 3: Rotate bitmap based on EXIF
                // camera orientation data
                selectedImageBitmap = fixOrientation(rawBitmap, orientation);

                // Show in ImageView
                if (ivProfileImage != null) {
                    // The preview is loaded straight from the in-memory bitmap, so the image is
                    // not read from the URI again.
                    Glide.with(this)
                            .load(selectedImageBitmap)
                            .circleCrop()
                            .into(ivProfileImage);
                }
                // Mark the "Change photo" text once an image is selected
                if (tvChangePhoto != null)
                    tvChangePhoto.setText("ছবি পরিবর্তন করুন ✓");
            }
        } catch (Exception e) {
            // The caught exception is logged, and the user only sees a short toast.
            Log.e(TAG, "handlePickedImage: Error", e);
            Toast.makeText(getContext(), "ছবি লোড করতে ব্যর্থ হয়েছে",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rotates or flips a bitmap according to its EXIF orientation.
     */
    @NonNull
    private Bitmap fixOrientation(@NonNull Bitmap src, int orientation) {
        // The matrix holds a single rotation or mirror, chosen by the EXIF value.
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Only five orientation values are handled here. Any other value, including normal or
        // undefined, goes to the default branch and returns the source untouched.
        switch (orientation) {
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90); break;
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180); break;
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270); break;
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1); break;
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1); break;
            default:
                return src; // No rotation needed
        }
        // A 90 or 270 degree rotation swaps width and height; for example, 2000×1500 becomes
        // 1500×2000. The true argument turns on filtering while transforming.
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0,
                src.getWidth(), src.getHeight(), matrix, true);
        // The source is recycled only when a new bitmap was actually made, so the caller always
        // gets back a bitmap that can still be drawn.
        if (rotated != src) src.recycle();
        return rotated;
    }

    /**
     * Calculates the largest inSampleSize (power of 2) that keeps both
     * dimensions >= the target size, giving memory-efficient decoding.
     */
    private int calculateInSampleSize(android.graphics.BitmapFactory.Options opts,
                                      int reqWidth, int reqHeight) {
        // For example, with a 3000×4000 image and a required size of 800: hh is 1500 and hw is
        // 2000. Size 1 passes and doubles to 2, then 750 is below 800, so 2 is returned.
        int h = opts.outHeight, w = opts.outWidth, size = 1;
        // When neither side is larger than the required size, the image is decoded at full size
        // with a sample size of 1.
        if (h > reqHeight || w > reqWidth) {
            int hh = h / 2, hw = w / 2;
            while (hh / size >= reqHeight && hw / size >= reqWidth) size *= 2;
        }
        return size;
    }

    // ─────────────────────────────────────────────────────
    // Date Pickers
    // ─────────────────────────────────────────────────────

    private void setupDatePickers() {
        // Only the last-donation field opens a date picker. The date-of-birth field stays as plain
        // text entry.
        if (etLastDonateDate != null) {
            etLastDonateDate.setOnClickListener(v
                -> showDatePicker(etLastDonateDate));
        }
    }

    private void showDatePicker(@NonNull TextInputEditText target) {
        // The dialog opens on today's date in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dp = new DatePickerDialog(requireContext(),
            (view, y, m, d) -> {
                // Check current locale to decide date format
                String currentLang = getResources().getConfiguration().locale.getLanguage();
                String dateStr;
                
                // The Bengali format is used only when the configured language code is exactly
                // "bn". Every other language gets the English month names.
                if ("bn".equals(currentLang)) {
                    String[] banglaMonths = {"জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন", 
                                             "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর"};
                    // The day is padded to two digits first, so day 5 becomes "05", and its digits
                    // are then converted by toBanglaDigit.
                    String dayStr = String.format(Locale.US, "%02d", d);
                    String yearStr = String.valueOf(y);
                    // m is zero-based from DatePickerDialog, so it indexes the twelve-entry month
                    // array directly.
                    dateStr = toBanglaDigit(dayStr) + " " + banglaMonths[m] + " " + toBanglaDigit(yearStr);
                } else {
                    // English or other languages: clean readable format
                    String[] englishMonths = {"January", "February", "March", "April", "May", "June",
                                              "July", "August", "September", "October", "November", "December"};
                    // The result is the padded day, the English month name and the four-digit
                    // year, separated by single spaces. It is written into the field as-is and
                    // sent without parsing.
                    dateStr = String.format(Locale.US, "%02d", d) + " " + englishMonths[m] + " " + y;
                }
                
                target.setText(dateStr);
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at the current moment, so a future donation date cannot be chosen.
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.show();
    }

    private String toBanglaDigit(String text) {
        // Holds ten characters, and a digit's numeric value from 0 to 9 is used as the index into
        // it.
        String banglaDigits = "০১২৩৪৫৬৭৮৯";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Character.isDigit is true for any Unicode decimal digit, and getNumericValue turns
            // each one into 0 to 9. Other characters are copied over unchanged.
            if (Character.isDigit(c)) {
                sb.append(banglaDigits.charAt(Character.getNumericValue(c)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ─────────────────────────────────────────────────────
    // Buttons
    // ─────────────────────────────────────────────────────

    private void setupButtons() {
        // Cancel closes the sheet without sending anything and leaves the session untouched.
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dismiss());

        if (btnUpdate != null) {
            btnUpdate.setOnClickListener(v -> {
                // With no profile, or a non-positive id, there is nothing to address on the
                // server, so the tap does nothing.
                if (currentProfile == null || currentProfile.getId() <= 0) return;
                // Validate
                String name = getText(etName);
                // The dropdown text is read directly and trimmed. A null text becomes an empty
                // string.
                String bloodGroup = etBloodGroup.getText() != null
                        ? etBloodGroup.getText().toString().trim() : "";
                String gender = etGender.getText() != null
                        ? etGender.getText().toString().trim() : "";
                String age = getText(etDob);
                String total = getText(etTotalDonate);
                String donateDate = getText(etLastDonateDate);
                String presentAddr = getText(etPresentAddress);
                String permAddr = getText(etPermanentAddress);

                // Only name and blood group are required. Every other field may be blank and is
                // still sent.
                if (name.isEmpty()) {
                    etName.setError("নাম লিখুন");
                    etName.requestFocus();
                    return;
                }
                if (bloodGroup.isEmpty()) {
                    tilBloodGroup.setError("রক্তের গ্রুপ নির্বাচন করুন");
                    etBloodGroup.requestFocus();
                    return;
                }
                // Clears a blood group error left from an earlier failed attempt once the value
                // passes.
                tilBloodGroup.setError(null);

                // Build params — both new and legacy column names are sent
                java.util.Map<String, String> params = new java.util.HashMap<>();
                // ── Required identifier ──
                params.put("id", String.valueOf(currentProfile.getId()));
                // ── Owner's user_id, falling back to the donor id when not set ──
                int ownerUserId = currentProfile.getUserId() > 0
                        ? currentProfile.getUserId() : currentProfile.getId();
                // For example, a userId of 0 with an id of 42 sends user_id as "42".
                params.put("user_id", String.valueOf(ownerUserId));

                // ── New column names ──
                params.put("name", name);
                params.put("blood_group", bloodGroup);
                params.put("gender", gender);
                params.put("date_of_birth", age);
                // Only the new column gets "0" for a blank total; the legacy totalDonate key gets
                // the raw empty string.
                params.put("total_donations", total.isEmpty() ? "0" : total);
                params.put("last_donation_date", donateDate);
                params.put("present_address", presentAddr);
                params.put("permanent_address", permAddr);

                // ── Legacy column names ──
                params.put("age", age);
                // The legacy keys repeat the same values under older names, so both sets of names
                // carry identical data.
                params.put("totalDonate", total);
                params.put("lastDonateDate", donateDate);
                params.put("presentAddress", presentAddr);
                params.put("permanentAddress", permAddr);

                // ── Admin-only: send contact fields when filled in ──
                if (isAdminMode) {
                    // Contact fields are read only in admin mode; in self mode they are hidden and
                    // never read.
                    String phone = getText(etPhone);
                    String email = getText(etEmail);
                    // A blank phone or email is left out of the request entirely rather than sent
                    // empty.
                    if (!phone.isEmpty()) {
                        params.put("phone", phone);
                        params.put("mobileNumber", phone);
                    }
                    if (!email.isEmpty()) {
                        params.put("email", email);
                    }
                }

                // ── Show loading & dispatch ──
                showLoading(true);
                // selectedImageBitmap is null when no image was picked. The field map and the id
                // go out in either case.
                apiService.updateDonor(
                    currentProfile.getId(), params, selectedImageBitmap,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The reply can arrive after the sheet was closed. Returning early
                            // then avoids touching a detached context or its views.
                            if (!isAdded()) return;

                            showLoading(false);
                            try {
                                // A reply without a success key counts as a failure and falls
                                // through to the message branch.
                                boolean success = response.optBoolean("success", false);
                                if (success) {
                                    // ── Update local models immediately ──
                                    if (!isAdminMode && loggedInUser != null) {
                                        // 1. Update basic user name in object
                                        loggedInUser.setName(name);
                                        
                                        // 2. Update the full donor profile in memory from the server response
                                        JSONObject donorJson = response.optJSONObject("donor");
                                        // The donor object returned by the server is preferred.
                                        // The field-by-field update is used only when the reply
                                        // has none and a profile already exists.
                                        if (donorJson != null) {
                                            // Replaces the in-memory donor with one parsed from
                                            // the server reply.
                                            loggedInUser.setDonorProfile(Donor.fromJson(donorJson));
                                        } else if (loggedInUser.getDonorProfile() != null) {
                                            // Fallback: update fields manually if donorJson missing
                                            loggedInUser.getDonorProfile().setBloodGroup(bloodGroup);
                                            loggedInUser.getDonorProfile().setGender(gender);
                                            loggedInUser.getDonorProfile().setDateOfBirth(age);
                                            loggedInUser.getDonorProfile().setTotalDonate(total);
                                            loggedInUser.getDonorProfile().setLastDonateDate(donateDate);
                                            loggedInUser.getDonorProfile().setPresentAddress(presentAddr);
                                            loggedInUser.getDonorProfile().setPermanentAddress(permAddr);
                                            
                                            // Update timestamp so cache is treated as fresh
                                            loggedInUser.getDonorProfile().setUpdatedTimestamp(System.currentTimeMillis() / 1000L);
                                        }
                                        
                                        // 3. Save the whole user object back to the session
                                        authManager.updateUserSession(loggedInUser);
                                    }

                                    // The toast text depends on the mode, and it uses getContext,
                                    // which is still valid because of the isAdded check above.
                                    Toast.makeText(getContext(),
                                        isAdminMode ? "ডোনার আপডেট হয়েছে!" : "প্রোফাইল আপডেট হয়েছে!",
                                        Toast.LENGTH_SHORT).show();
                                        
                                    // Notify relevant fragments
                                    if (listener != null) listener.onDonorUpdated();
                                    // The sheet closes only on success. On a failure reply or a
                                    // network error it stays open with the typed values kept.
                                    dismiss();
                                } else {
                                    // Shows the server's own message when it sends one, otherwise
                                    // a fixed fallback text.
                                    String message = response.optString("message",
                                            "আপডেট ব্যর্থ হয়েছে");
                                    Toast.makeText(getContext(),
                                        message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Catches any exception thrown while applying the reply, including
                                // from Donor.fromJson or the session save. A toast is shown and
                                // the sheet stays open.
                                Toast.makeText(getContext(),
                                    "সার্ভার রেসপন্স পার্স করতে ব্যর্থ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Same guard as the success path: a sheet that is already gone skips
                            // all UI work.
                            if (!isAdded()) return;
                            showLoading(false);
                            Toast.makeText(getContext(),
                                "সার্ভার সংযোগে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show();
                        }
                    }
                );
            });
        }
    }

    // ─────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────

    private String getText(@Nullable TextInputEditText field) {
        // Returns an empty string for a missing view or null text, so callers can use isEmpty
        // without null checks.
        if (field == null || field.getText() == null) return "";
        return field.getText().toString().trim();
    }

    private void showLoading(boolean show) {
        // The progress bar is shown while a request is pending and hidden again when it ends.
        if (progressBar != null)
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (btnUpdate != null) {
            // The button is disabled while a request is pending, so a second tap cannot send a
            // duplicate update. It is re-enabled on both the reply and the error path.
            btnUpdate.setEnabled(!show);
            btnUpdate.setAlpha(show ? 0.5f : 1.0f);
        }
    }

}
