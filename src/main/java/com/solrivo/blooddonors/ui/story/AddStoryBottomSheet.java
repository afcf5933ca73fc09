/*
 * Lets the user write a new blood donation story or edit an existing one in a bottom sheet, then
 * sends it through ApiService. The no-argument factory opens an empty create form. The factory
 * that takes a story packs its fields into arguments, and onViewCreated reads them back to prefill
 * the form and switch to edit mode. The date is kept twice: as localized display text and as
 * serverDateString in yyyy-MM-dd, and updateDateFields writes both together. The post button calls
 * submitStory or updateStory; each validates, builds the shared params, shows loading, and on
 * success notifies the listener and dismisses.
 */
package com.solrivo.blooddonors.ui.story;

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

    private TextInputEditText etTitle, etDesc, etDonationDate, etHospital, etLocation;
    private ImageView ivSelected, ivRemoveImage;
    private View layoutPlaceholder;
    private ProgressBar progressBar;
    private MaterialButton btnPostStory;
    private Bitmap selectedBitmap;
    private OnStoryAddedListener listener;
    /**
     * Sent as donationDate. It is filled with today's date by updateDateFields during
     * onViewCreated, and getCommonParams falls back to today again if it is still empty.
     */
    private String serverDateString = "";
    /**
     * Used only to show the story's current image in edit mode; it is never put into the request
     * params.
     */
    private String existingImageUrl = "";
    
    /**
     * Stays -1 when no story id is passed. isEditMode becomes true only for an id above zero.
     */
    private int editStoryId = -1;
    private boolean isEditMode = false;
    /**
     * Set by the remove button and cleared when a new image is picked. updateStory sends the
     * removal flag only while this is true and no new bitmap exists.
     */
    private boolean isImageRemoved = false;

    private static final String ARG_STORY_ID = "story_id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_DATE = "date";
    private static final String ARG_HOSPITAL = "hospital";
    private static final String ARG_LOCATION = "location";
    private static final String ARG_IMAGE_URL = "image_url";

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();
                    if (imageUri != null) {
                        try {
                            // A failed decode or rotation lands in the catch. selectedBitmap then
                            // keeps whatever it held before, so an earlier pick stays selected.
                            Bitmap original = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), imageUri);
                            selectedBitmap = fixImageRotation(imageUri, original);
                            ivSelected.setImageBitmap(selectedBitmap);
                            ivSelected.setAlpha(1.0f);
                            layoutPlaceholder.setVisibility(View.GONE);
                            // Picking a replacement cancels an earlier removal, so updateStory
                            // sends the new bitmap instead of the remove flag.
                            isImageRemoved = false;
                            ivRemoveImage.setVisibility(View.VISIBLE); // Show remove button
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "ছবি লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
    );

    public interface OnStoryAddedListener { void onStoryAdded(); }
    public void setOnStoryAddedListener(OnStoryAddedListener listener) { this.listener = listener; }

    public static AddStoryBottomSheet newInstance() { return new AddStoryBottomSheet(); }

    /**
     * The story id must be above zero for edit mode. With an id of 0 the sheet opens as an empty
     * create form and posting creates a new story.
     */
    public static AddStoryBottomSheet newInstance(DonationStory story) {
        AddStoryBottomSheet sheet = new AddStoryBottomSheet();
        Bundle args = new Bundle();
        args.putInt(ARG_STORY_ID, story.getId());
        args.putString(ARG_TITLE, story.getTitle());
        args.putString(ARG_DESCRIPTION, story.getDescription());
        args.putString(ARG_DATE, story.getDonationDate());
        args.putString(ARG_HOSPITAL, story.getHospital());
        args.putString(ARG_LOCATION, story.getLocation());
        args.putString(ARG_IMAGE_URL, story.getImageLink());
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        ivRemoveImage = view.findViewById(R.id.ivRemoveImage);
        layoutPlaceholder = view.findViewById(R.id.layoutPlaceholder);
        progressBar = view.findViewById(R.id.progressBar);
        btnPostStory = view.findViewById(R.id.btnPostStory);

        // Never changed afterwards, so the date picker always opens on today, even after a date
        // was picked or loaded for editing.
        final Calendar calendar = Calendar.getInstance();
        // Fills both date fields with today before any edit-mode arguments are read. A story with
        // a usable date then overwrites them below.
        updateDateFields(calendar);

        etDonationDate.setOnClickListener(v -> {
            DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), (picker, year, month, dayOfMonth) -> {
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(year, month, dayOfMonth);
                updateDateFields(selectedDate);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Disallows future donation dates.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.show();
        });

        // Initialize Edit Mode if arguments exist
        if (getArguments() != null && getArguments().containsKey(ARG_STORY_ID)) {
            editStoryId = getArguments().getInt(ARG_STORY_ID, -1);
            // An id of 0 or a missing value (-1) leaves isEditMode false, so no field is
            // prefilled.
            isEditMode = editStoryId > 0;
            
            if (isEditMode) {
                etTitle.setText(getArguments().getString(ARG_TITLE, ""));
                etDesc.setText(getArguments().getString(ARG_DESCRIPTION, ""));
                etHospital.setText(getArguments().getString(ARG_HOSPITAL, ""));
                etLocation.setText(getArguments().getString(ARG_LOCATION, ""));
                existingImageUrl = getArguments().getString(ARG_IMAGE_URL, "");
                
                String dateStr = getArguments().getString(ARG_DATE, "");
                // The literal text "null" is treated like an absent date, so today's date set
                // above stays in place.
                if (dateStr != null && !dateStr.isEmpty() && !dateStr.equals("null")) {
                    serverDateString = dateStr;
                    try {
                        SimpleDateFormat serverFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        SimpleDateFormat displayFmt = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                        // Turns a yyyy-MM-dd string into the dd MMM yyyy display form.
                        // serverDateString keeps the original text unchanged.
                        java.util.Date d = serverFmt.parse(dateStr);
                        if (d != null) etDonationDate.setText(displayFmt.format(d));
                    } catch (Exception e) {
                        // On a parse failure the raw text is shown as is. That same unparsed text
                        // is what gets sent as donationDate.
                        etDonationDate.setText(dateStr);
                    }
                }

                // The existing image is only displayed; selectedBitmap stays null. An update
                // without a new pick or a removal therefore sends neither a bitmap nor the removal
                // flag.
                if (!existingImageUrl.isEmpty() && !existingImageUrl.equals("null")) {
                    Glide.with(requireContext()).load(existingImageUrl).into(ivSelected);
                    ivSelected.setAlpha(1.0f);
                    layoutPlaceholder.setVisibility(View.GONE);
                    ivRemoveImage.setVisibility(View.VISIBLE);
                }
                btnPostStory.setText("গল্প আপডেট করুন");
            }
        }

        // Clears both the new pick and the intent to keep the shown image. The flag is what tells
        // updateStory to ask for removal of the stored image.
        ivRemoveImage.setOnClickListener(v -> {
            selectedBitmap = null;
            isImageRemoved = true;
            
            // Reset ImageView to placeholder state
            ivSelected.setImageDrawable(null);
            // Shows the gallery icon in place of the image, dimmed with the alpha below.
            ivSelected.setImageResource(android.R.drawable.ic_menu_gallery);
            ivSelected.setAlpha(0.2f); // Draw it faintly
            layoutPlaceholder.setVisibility(View.VISIBLE);
            
            ivRemoveImage.setVisibility(View.GONE);
        });

        view.findViewById(R.id.cardSelectImage).setOnClickListener(v -> {
            // Opens the system picker for images in external storage; the result is handled by
            // pickImageLauncher.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickImageLauncher.launch(intent);
        });

        btnPostStory.setOnClickListener(v -> {
            // The mode is fixed once in onViewCreated, so the same button either creates or
            // updates for the whole life of the sheet.
            if (isEditMode) updateStory(); else submitStory();
        });
    }

    /**
     * The display text uses the device locale. The server string uses Locale.US so its digits and
     * yyyy-MM-dd layout do not change with the device language.
     */
    private void updateDateFields(Calendar calendar) {
        SimpleDateFormat displayFmt = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        SimpleDateFormat serverFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        etDonationDate.setText(displayFmt.format(calendar.getTime()));
        serverDateString = serverFmt.format(calendar.getTime());
    }

    private void submitStory() {
        if (!validate()) return;
        setLoading(true);

        Map<String, String> params = getCommonParams();
        // Only new stories carry status=pending; updates send the common params without a status.
        params.put("status", "pending");

        ApiService.getInstance(requireContext()).addStory(
                params,
                selectedBitmap,
                response -> {
                    // The reply can arrive after the sheet was dismissed. Without this guard,
                    // requireContext-based calls and the dismiss would act on a detached fragment.
                    if (!isAdded()) return;
                    setLoading(false);
                    if (response.optBoolean("success")) {
                        Toast.makeText(getContext(), "গল্পটি অনুমোদনের জন্য পাঠানো হয়েছে", Toast.LENGTH_LONG).show();
                        if (listener != null) listener.onStoryAdded();
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), response.optString("message", "ব্যর্থ"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    setLoading(false);
                    Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                }
        );
    }

    private void updateStory() {
        if (!validate()) return;
        setLoading(true);

        Map<String, String> params = getCommonParams();
        
        // A freshly picked bitmap takes priority, so the flag is sent only for a pure removal.
        if (isImageRemoved && selectedBitmap == null) {
            params.put("remove_existing_image", "true");
        }
        
        // The donor id is passed as its own argument here and also travels inside params as
        // donor_id.
        AuthManager authManager = new AuthManager(requireContext());

        ApiService.getInstance(requireContext()).updateStory(
                editStoryId,
                authManager.getDonor().getId(),
                params,
                selectedBitmap,
                response -> {
                    // Same detached-fragment guard as in submitStory.
                    if (!isAdded()) return;
                    setLoading(false);
                    if (response.optBoolean("success")) {
                        Toast.makeText(getContext(), "আপডেট হয়েছে, অনুমোদনের অপেক্ষায়", Toast.LENGTH_LONG).show();
                        if (listener != null) listener.onStoryAdded();
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), response.optString("message", "ব্যর্থ"), Toast.LENGTH_SHORT).show();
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
     * Builds the fields shared by create and update; callers add mode-specific keys to the
     * returned mutable map.
     */
    private Map<String, String> getCommonParams() {
        AuthManager authManager = new AuthManager(requireContext());
        Map<String, String> params = new HashMap<>();
        params.put("donor_id", String.valueOf(authManager.getDonor().getId()));
        // A blank or whitespace-only title is replaced by a fixed default title, so the title is
        // never sent empty.
        params.put("title", etTitle.getText().toString().trim().isEmpty() ? "আমি রক্ত দিয়েছি!" : etTitle.getText().toString().trim());
        params.put("description", etDesc.getText().toString().trim());
        // Also writes the fallback into the field, so later calls reuse the same date.
        if (serverDateString.isEmpty()) {
            serverDateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        }
        params.put("donationDate", serverDateString);
        params.put("hospital", etHospital.getText().toString().trim());
        params.put("location", etLocation.getText().toString().trim());
        return params;
    }

    /**
     * Only the description is required; every other field may be blank.
     */
    private boolean validate() {
        if (etDesc.getText().toString().trim().isEmpty()) {
            Toast.makeText(getContext(), "আপনার অভিজ্ঞতা লিখুন", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns either a new, upright copy of the bitmap or the bitmap it was given. It returns the
     * input when the stream is null, the orientation needs no rotation, or anything throws.
     */
    private Bitmap fixImageRotation(Uri uri, Bitmap bitmap) {
        try (InputStream inputStream = requireContext().getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                // This opens a second stream because getBitmap does not apply the EXIF
                // orientation. The tag is read in the constructor; the stream closes when the try
                // ends, also when the constructor throws.
                ExifInterface exif = new ExifInterface(inputStream);

                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                );

                // Mirrored and transposed EXIF orientations fall through to 0, so those images are
                // returned unrotated.
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

                if (rotationAngle != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);
                    // For a 4000x3000 photo tagged ROTATE_90, the 90-degree matrix produces a
                    // 3000x4000 bitmap. The true argument enables filtering during the transform.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(
                            bitmap, 0, 0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            matrix,
                            true
                    );
                    // createBitmap can hand back the same object, and recycling it would break the
                    // returned image. The original is recycled only when a distinct copy exists.
                    if(rotatedBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    return rotatedBitmap;
                }
            }
        } catch (Exception e) {
            // Any EXIF or stream failure keeps the decoded bitmap unrotated rather than losing the
            // pick.
            return bitmap;
        }
        return bitmap;
    }

    /**
     * Disabling the button while a request is running stops a second tap from sending a duplicate
     * create or update.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnPostStory.setEnabled(!loading);
    }
}
