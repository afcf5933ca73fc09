/*
 * Shows a bottom sheet form that either creates a donation story or edits an existing one. Edit
 * mode is on only when the fragment arguments carry a story id above zero. onViewCreated binds the
 * fields, fills them from the arguments in edit mode, and wires the date picker, the image pick
 * and remove actions, and the post button. A picked image goes through pickImageLauncher and
 * fixImageRotation into selectedBitmap. submitStory or updateStory then reads the form text,
 * serverDateString, selectedBitmap and isImageRemoved, sends them through ApiService, and on
 * success notifies the listener and dismisses the sheet.
 */
package com.solrivo.blooddonors.ui.community;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.DonationStory;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AddStoryBottomSheet extends BottomSheetDialogFragment {

    /**
     * Argument keys written by newInstance(story) and read back in onViewCreated, so both sides
     * must use the same constant for each value.
     */
    private static final String ARG_STORY_ID = "story_id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_DATE = "date";
    private static final String ARG_HOSPITAL = "hospital";
    private static final String ARG_LOCATION = "location";
    private static final String ARG_IMAGE_URL = "image_url";

    /**
     * Called after either a successful create or a successful update, just before the sheet
     * dismisses itself.
     */
    public interface OnStoryAddedListener {
        void onStoryAdded();
    }

    private OnStoryAddedListener listener;
    public void setOnStoryAddedListener(OnStoryAddedListener listener) { this.listener = listener; }

    private TextInputEditText etTitle, etDesc, etDonationDate, etHospital, etLocation;
    private MaterialButton btnPostStory;
    private ImageView ivSelected, ivRemoveImage;
    private View layoutPlaceholder;
    private ProgressBar progressBar;
    /**
     * Holds the picked image, already rotated; null means no new image, and that null is passed
     * straight to the API call as the upload.
     */
    private Bitmap selectedBitmap;

    /**
     * Date in yyyy-MM-dd form sent as donationDate; onViewCreated sets it to today, then the
     * picker or a stored story date replaces it.
     */
    private String serverDateString = "";
    private String existingImageUrl = "";
    /**
     * Stays -1 unless arguments supply an id, and only an id above zero turns on edit mode.
     */
    private int editStoryId = -1;
    private boolean isEditMode = false;
    private boolean isImageRemoved = false; // ছবি ডিলিট হয়েছে কি না চেক করার জন্য

    /**
     * Passes no arguments, so onViewCreated leaves isEditMode false and the post button creates a
     * new story.
     */
    public static AddStoryBottomSheet newInstance() { return new AddStoryBottomSheet(); }

    // এডিট মোডের জন্য কন্সট্রাক্টর
    public static AddStoryBottomSheet newInstance(DonationStory story) {
        // Values go into the arguments Bundle rather than fields so they are still there if the
        // fragment is recreated; a story whose id is zero or less still opens in create mode.
        AddStoryBottomSheet fragment = new AddStoryBottomSheet();
        Bundle args = new Bundle();
        args.putInt(ARG_STORY_ID, story.getId());
        args.putString(ARG_TITLE, story.getTitle());
        args.putString(ARG_DESCRIPTION, story.getDescription());
        args.putString(ARG_DATE, story.getDonationDate());
        args.putString(ARG_HOSPITAL, story.getHospital());
        args.putString(ARG_LOCATION, story.getLocation());
        args.putString(ARG_IMAGE_URL, story.getImageLink());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered as a field initializer, so registration happens while the fragment is being
     * constructed, before it starts, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();
                    if (imageUri != null) {
                        try {
                            // If decoding or rotating throws, only a toast is shown, and the
                            // previous image, placeholder and flags stay as they were.
                            Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), imageUri);
                            selectedBitmap = fixImageRotation(imageUri, originalBitmap);
                            ivSelected.setImageBitmap(selectedBitmap);
                            ivSelected.setAlpha(1.0f);
                            layoutPlaceholder.setVisibility(View.GONE);
                            // Clearing the flag means a pick made after a removal counts as a
                            // replacement, so updateStory will not ask for the image to be
                            // removed.
                            isImageRemoved = false; // নতুন ছবি নিলে ডিলিট করার অপশন দেখাবে
                            ivRemoveImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "ছবি লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
    );

    /**
     * Reads the EXIF orientation from a second stream on the same Uri and rotates the bitmap to
     * match. For example, ORIENTATION_ROTATE_90 on a 4000x3000 bitmap gives a 3000x4000 result.
     * Flip and transpose values leave the angle at 0, and any exception returns the input bitmap
     * unchanged.
     */
    private Bitmap fixImageRotation(Uri imageUri, Bitmap bitmap) {
        try {
            InputStream input = requireContext().getContentResolver().openInputStream(imageUri);
            if (input != null) {
                ExifInterface ei = new ExifInterface(input);
                input.close();
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotationAngle = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotationAngle = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotationAngle = 270; break;
                }
                if (rotationAngle != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // createBitmap may return the same instance, so the original is recycled only
                    // when a new bitmap came back; otherwise the returned image itself would be
                    // destroyed.
                    if (rotatedBitmap != bitmap) bitmap.recycle();
                    return rotatedBitmap;
                }
            }
        } catch (Exception e) {}
        return bitmap;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_add_story, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etTitle = view.findViewById(R.id.etStoryTitle);
        etDesc = view.findViewById(R.id.etStoryDesc);
        etDonationDate = view.findViewById(R.id.etDonationDate);
        etHospital = view.findViewById(R.id.etHospital);
        etLocation = view.findViewById(R.id.etLocation);
        ivSelected = view.findViewById(R.id.ivSelectedImage);
        ivRemoveImage = view.findViewById(R.id.ivRemoveImage); // ডিলিট আইকন
        layoutPlaceholder = view.findViewById(R.id.layoutPlaceholder);
        progressBar = view.findViewById(R.id.progressBar);
        btnPostStory = view.findViewById(R.id.btnPostStory);

        // Filling today's date up front means create mode always sends a date, even if the picker
        // is never opened.
        Calendar calendar = Calendar.getInstance();
        updateDateFields(calendar);

        etDonationDate.setOnClickListener(v -> {
            // The picker always opens at the date captured when the view was created, whatever was
            // picked before.
            DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(),
                    (picker, year, month, dayOfMonth) -> {
                        Calendar selectedCal = Calendar.getInstance();
                        // The picker's month is zero-based, and Calendar.set takes the same
                        // zero-based month, so it is passed through unchanged.
                        selectedCal.set(year, month, dayOfMonth);
                        updateDateFields(selectedCal);
                    },
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Capping at the current time keeps future donation dates out of reach.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.show();
        });

        // The mode is fixed here, once per view, and the post button's handler reads it later.
        if (getArguments() != null && getArguments().containsKey(ARG_STORY_ID)) {
            editStoryId = getArguments().getInt(ARG_STORY_ID, -1);
            isEditMode = editStoryId > 0;
        }

        if (isEditMode && getArguments() != null) {
            etTitle.setText(getArguments().getString(ARG_TITLE, ""));
            etDesc.setText(getArguments().getString(ARG_DESCRIPTION, ""));
            etHospital.setText(getArguments().getString(ARG_HOSPITAL, ""));
            etLocation.setText(getArguments().getString(ARG_LOCATION, ""));

            existingImageUrl = getArguments().getString(ARG_IMAGE_URL, "");
            // Both an empty value and the literal text "null" are treated as having no image,
            // leaving the placeholder visible.
            if (!existingImageUrl.isEmpty() && !existingImageUrl.equals("null")) {
                Glide.with(requireContext()).load(existingImageUrl).into(ivSelected);
                ivSelected.setAlpha(1.0f);
                layoutPlaceholder.setVisibility(View.GONE);
                ivRemoveImage.setVisibility(View.VISIBLE);
            }

            // A non-empty stored date overwrites both today's displayed text and serverDateString
            // verbatim, so it is sent back in the form it arrived in unless a new date is picked.
            String existingDate = getArguments().getString(ARG_DATE, "");
            if (!existingDate.isEmpty()) {
                serverDateString = existingDate;
                etDonationDate.setText(existingDate);
            }

            btnPostStory.setText("গল্প আপডেট করুন");
        }

        // ছবি ডিলিট করার লজিক
        ivRemoveImage.setOnClickListener(v -> {
            // Clearing selectedBitmap and setting the flag together lets updateStory tell a
            // removal apart from simply keeping the current image.
            selectedBitmap = null;
            isImageRemoved = true;
            ivSelected.setImageDrawable(null); // ডিফল্ট ও ইমেজ ক্লিয়ার করো
            ivSelected.setImageResource(android.R.drawable.ic_menu_gallery);
            ivSelected.setAlpha(0.2f);
            layoutPlaceholder.setVisibility(View.VISIBLE);
            ivRemoveImage.setVisibility(View.GONE);
        });

        // The result of this gallery pick is handled by pickImageLauncher above.
        view.findViewById(R.id.cardSelectImage).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickImageLauncher.launch(intent);
        });

        // Picks the request from isEditMode, which was set once in onViewCreated.
        btnPostStory.setOnClickListener(v -> {
            if (isEditMode) updateStory();
            else submitStory();
        });
    }

    /**
     * Builds two strings from one Calendar: a display date with a two-digit day, an abbreviated
     * month name in the device language and a four-digit year, and the server form.
     */
    private void updateDateFields(Calendar calendar) {
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        // Locale.US keeps the server's digits ASCII whatever the device language is.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        etDonationDate.setText(displayFormat.format(calendar.getTime()));
        serverDateString = serverFormat.format(calendar.getTime());
    }

    /**
     * Only the description is required. An empty title is replaced with a default, and hospital
     * and location may be sent empty. If the user is not logged in, the method returns without a
     * message and without starting the spinner.
     */
    private void submitStory() {
        String title = etTitle.getText() != null ? etTitle.getText().toString().trim() : "";
        String desc = etDesc.getText() != null ? etDesc.getText().toString().trim() : "";
        String hospital = etHospital.getText() != null ? etHospital.getText().toString().trim() : "";
        String location = etLocation.getText() != null ? etLocation.getText().toString().trim() : "";

        if (desc.isEmpty()) {
            Toast.makeText(getContext(), "আপনার অভিজ্ঞতা লিখুন", Toast.LENGTH_SHORT).show();
            return;
        }

        AuthManager authManager = new AuthManager(requireContext());
        if (!authManager.isLoggedIn()) return;

        setLoading(true);

        Map<String, String> params = new HashMap<>();
        // The donor id goes in the form parameters here, while updateStory passes it as a separate
        // argument.
        params.put("donor_id", String.valueOf(authManager.getDonor().getId()));
        params.put("title", title.isEmpty() ? "আমি রক্ত দিয়েছি!" : title);
        params.put("description", desc);
        params.put("donationDate", serverDateString);
        params.put("hospital", hospital);
        params.put("location", location);
        params.put("status", "pending");

        // Each callback checks isAdded first, because the sheet may be dismissed before the reply
        // arrives, and getContext, setLoading's views and dismiss are only usable while it is
        // attached.
        ApiService.getInstance(requireContext()).addStory(params, selectedBitmap,
                response -> {
                    if (!isAdded()) return;
                    setLoading(false);
                    if (response.optBoolean("success")) {
                        Toast.makeText(getContext(), "গল্পটি অ্যাডমিনের অনুমোদনের জন্য পাঠানো হয়েছে ⏳", Toast.LENGTH_LONG).show();
                        if (listener != null) listener.onStoryAdded();
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), response.optString("message", "ব্যর্থ হয়েছে"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    setLoading(false);
                    Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Uses the same validation and defaults as submitStory, but sends no donor_id parameter and
     * may add a remove flag for the stored image.
     */
    private void updateStory() {
        String title = etTitle.getText() != null ? etTitle.getText().toString().trim() : "";
        String desc = etDesc.getText() != null ? etDesc.getText().toString().trim() : "";
        String hospital = etHospital.getText() != null ? etHospital.getText().toString().trim() : "";
        String location = etLocation.getText() != null ? etLocation.getText().toString().trim() : "";

        if (desc.isEmpty()) {
            Toast.makeText(getContext(), "আপনার অভিজ্ঞতা লিখুন", Toast.LENGTH_SHORT).show();
            return;
        }

        AuthManager authManager = new AuthManager(requireContext());
        if (!authManager.isLoggedIn()) return;

        setLoading(true);

        Map<String, String> params = new HashMap<>();
        params.put("title", title.isEmpty() ? "আমি রক্ত দিয়েছি!" : title);
        params.put("description", desc);
        params.put("donationDate", serverDateString);
        params.put("hospital", hospital);
        params.put("location", location);
        params.put("status", "pending"); // এডিট করলেই আবার অ্যাডমিনের কাছে পেন্ডিং-এ যাবে

        // যদি ইউজার ছবি ডিলিট করে এবং নতুন ছবি না নেয়, তাহলে সার্ভারকে সিগন্যাল পাঠানো
        if (isImageRemoved && selectedBitmap == null) {
            params.put("remove_existing_image", "true");
        }

        // The story id from the arguments and the logged-in donor's id are passed beside the form
        // parameters.
        ApiService.getInstance(requireContext()).updateStory(editStoryId, authManager.getDonor().getId(), params, selectedBitmap,
                response -> {
                    if (!isAdded()) return;
                    setLoading(false);
                    if (response.optBoolean("success")) {
                        Toast.makeText(getContext(), "আপডেট হয়েছে, অনুমোদনের অপেক্ষায় ⏳", Toast.LENGTH_LONG).show();
                        if (listener != null) listener.onStoryAdded();
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), response.optString("message", "আপডেট ব্যর্থ হয়েছে"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    setLoading(false);
                    Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Switches the spinner and the button together, so the button cannot be pressed again while a
     * request is pending.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnPostStory.setEnabled(!loading);
    }
}
