/*
 * A bottom sheet that builds a blood-request form and sends it to the server, with an optional
 * picked photo. onViewCreated binds the views and wires the date picker, the image picker and
 * submit. If the arguments hold a post, prefill loads it into the form. requiredDate and
 * selectedBitmap hold the two values that don't live in a view; the pickers write them and submit
 * reads them. submit validates the fields, builds the parameter map and chooses between update,
 * create-with-photo and create. The shared reply handler then shows a toast, notifies the listener
 * and dismisses the sheet.
 */
package com.solrivo.blooddonors.ui.posts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.BloodPost;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.BloodGroupCatalog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * A bottom sheet for asking for blood (post/create) or editing one's request (post/update). Edit
 * mode is chosen by the post in the arguments; the listener runs after the server accepts.
 */
public class RequestBloodBottomSheet extends BottomSheetDialogFragment {

    /**
     * newInstanceForEdit stores the post under this key, and its presence is what puts the sheet
     * into edit mode.
     */
    private static final String ARG_POST = "arg_post";

    /**
     * Called after the server accepts either a new or an updated post, just before the sheet
     * dismisses.
     */
    public interface OnPostCreatedListener { void onPostCreated(); }

    /**
     * Set through setOnPostCreatedListener and not kept in the arguments. It may be null, which
     * the reply handler checks.
     */
    private OnPostCreatedListener listener;
    private BloodPost editPost;
    /**
     * The photo picked during this session. Null means none was picked; in edit mode the stored
     * photo then stays.
     */
    private Bitmap selectedBitmap;
    /** The date sent to the server, yyyy-MM-dd; "" until one is picked. */
    private String requiredDate = "";

    private TextInputLayout tilPatientName, tilBloodGroup, tilHospital, tilLocation, tilUnits;
    private TextInputEditText etPatientName, etHospital, etLocation, etUnits, etRequiredDate, etContact, etDescription;
    private AutoCompleteTextView actvBloodGroup;
    private ImageView ivPickedImage;
    private View llImagePlaceholder;
    private ProgressBar progressBar;
    private MaterialButton btnSubmit;

    /**
     * Registered in a field initializer so registration happens while the fragment is being
     * created, which the Activity Result API requires before the fragment starts.
     */
    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled picker, or one that returns no data, leaves any earlier choice in
                // place.
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                Uri imageUri = result.getData().getData();
                if (imageUri == null) return;
                try {
                    // Decodes the whole image at full size into memory. Any failure shows a toast
                    // and keeps the previous bitmap.
                    selectedBitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), imageUri);
                    ivPickedImage.setImageBitmap(selectedBitmap);
                    llImagePlaceholder.setVisibility(View.GONE);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "ছবি লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * The framework recreates fragments through this no-argument constructor, so edit data has to
     * travel in the arguments, as newInstanceForEdit does.
     */
    public RequestBloodBottomSheet() {
    }

    /**
     * Stores the post as a Parcelable argument so it survives recreation of the sheet.
     */
    public static RequestBloodBottomSheet newInstanceForEdit(BloodPost post) {
        RequestBloodBottomSheet sheet = new RequestBloodBottomSheet();
        Bundle args = new Bundle();
        args.putParcelable(ARG_POST, post);
        sheet.setArguments(args);
        return sheet;
    }

    public void setOnPostCreatedListener(OnPostCreatedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_request_blood, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tilPatientName = view.findViewById(R.id.tilPatientName);
        tilBloodGroup = view.findViewById(R.id.tilBloodGroup);
        tilHospital = view.findViewById(R.id.tilHospital);
        tilLocation = view.findViewById(R.id.tilLocation);
        tilUnits = view.findViewById(R.id.tilUnits);
        etPatientName = view.findViewById(R.id.etPatientName);
        actvBloodGroup = view.findViewById(R.id.actvBloodGroup);
        etHospital = view.findViewById(R.id.etHospital);
        etLocation = view.findViewById(R.id.etLocation);
        etUnits = view.findViewById(R.id.etUnits);
        etRequiredDate = view.findViewById(R.id.etRequiredDate);
        etContact = view.findViewById(R.id.etContact);
        etDescription = view.findViewById(R.id.etDescription);
        ivPickedImage = view.findViewById(R.id.ivPickedImage);
        llImagePlaceholder = view.findViewById(R.id.llImagePlaceholder);
        progressBar = view.findViewById(R.id.progressBar);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        actvBloodGroup.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_dropdown_item_1line, BloodGroupCatalog.getGroups()));
        etRequiredDate.setOnClickListener(v -> pickDate());
        // Opens the system picker on external images; the result arrives in pickImageLauncher.
        view.findViewById(R.id.cardImagePicker).setOnClickListener(v -> pickImageLauncher.launch(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        btnSubmit.setOnClickListener(v -> submit());

        // Read only after the views are bound, because prefill writes into them.
        if (getArguments() != null) editPost = getArguments().getParcelable(ARG_POST);
        if (editPost != null) prefill(view);
    }

    /**
     * Fills the form from editPost and retitles the sheet and its button for an update.
     */
    private void prefill(View view) {
        ((TextView) view.findViewById(R.id.tvSheetTitle)).setText(R.string.update);
        btnSubmit.setText(R.string.update);
        etPatientName.setText(editPost.getPatientName());
        actvBloodGroup.setText(editPost.getBloodGroup(), false);
        etHospital.setText(editPost.getHospital());
        etLocation.setText(editPost.getLocation());
        etUnits.setText(editPost.getUnitsNeeded());
        // Keeps the server's date string so it is sent back unchanged unless a new date is picked.
        requiredDate = editPost.getRequiredDate() != null ? editPost.getRequiredDate() : "";
        // The stored value is parsed as yyyy-MM-dd and shown in the local format. A value that
        // doesn't parse, including "", is shown as it stands.
        try {
            etRequiredDate.setText(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(requiredDate)));
        } catch (ParseException e) {
            etRequiredDate.setText(requiredDate);
        }
        etContact.setText(editPost.getContactNumber());
        etDescription.setText(editPost.getDescription());
        // The stored photo is only shown; it is replaced only when a new one is picked.
        String image = editPost.getImageLink();
        if (image != null && !image.isEmpty()) {
            // Glide ties the load to this fragment's lifecycle.
            Glide.with(this).load(image).into(ivPickedImage);
            llImagePlaceholder.setVisibility(View.GONE);
        }
    }

    private void pickDate() {
        Calendar calendar = Calendar.getInstance();
        // The zero-based month from the listener goes straight into Calendar.set. The server copy
        // uses Locale.US digits, and the field uses the device locale.
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            requiredDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(picked.getTime());
            etRequiredDate.setText(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(picked.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Blood is asked for today or later.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }

    private void submit() {
        // Clears previous errors so that only the first field failing this time is marked.
        for (TextInputLayout til : new TextInputLayout[]{tilPatientName, tilBloodGroup, tilHospital, tilLocation, tilUnits}) {
            til.setError(null);
        }
        String patientName = text(etPatientName);
        String bloodGroup = actvBloodGroup.getText().toString().trim();
        String hospital = text(etHospital);
        String location = text(etLocation);
        String units = text(etUnits);
        // Required fields are checked in order, and the first empty one stops the submit; its
        // layout shows the field's own hint text as the error. Contact, description, date and
        // photo may be left empty.
        if (patientName.isEmpty()) {
            tilPatientName.setError(getString(R.string.bs_patient_name_hint));
            return;
        }
        if (bloodGroup.isEmpty()) {
            tilBloodGroup.setError(getString(R.string.error_blood_required));
            return;
        }
        if (hospital.isEmpty()) {
            tilHospital.setError(getString(R.string.bs_hospital_hint));
            return;
        }
        if (location.isEmpty()) {
            tilLocation.setError(getString(R.string.bs_location_hint));
            return;
        }
        if (units.isEmpty()) {
            tilUnits.setError(getString(R.string.bs_units_hint));
            return;
        }

        // With no stored donor, donor_id is sent as "0".
        Donor donor = new AuthManager(requireContext()).getDonor();
        Map<String, String> params = new HashMap<>();
        params.put("donor_id", String.valueOf(donor != null ? donor.getId() : 0));
        params.put("patientName", patientName);
        params.put("bloodGroup", bloodGroup);
        params.put("hospital", hospital);
        params.put("location", location);
        params.put("unitsNeeded", units);
        // Sent as "" when no date was picked for a new post.
        params.put("requiredDate", requiredDate);
        params.put("contactNumber", text(etContact));
        params.put("description", text(etDescription));

        // Disables submit until a reply or an error arrives.
        setLoading(true);
        Response.Listener<JSONObject> onReply = response -> {
            // Replies can arrive after the sheet is dismissed.
            if (!isAdded()) return;
            setLoading(false);
            if (response.optBoolean("success", false)) {
                Toast.makeText(getContext(), response.optString("message", "পোস্ট সংরক্ষিত হয়েছে"), Toast.LENGTH_LONG).show();
                // The listener runs before dismiss, while the sheet is still attached.
                if (listener != null) listener.onPostCreated();
                dismiss();
            } else {
                Toast.makeText(getContext(), response.optString("message", getString(R.string.update_failed)), Toast.LENGTH_SHORT).show();
            }
        };
        // Every network or HTTP error shows the same fixed toast; nothing from the error itself is
        // used.
        Response.ErrorListener onError = error -> {
            if (!isAdded()) return;
            setLoading(false);
            Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
        };
        ApiService api = ApiService.getInstance(requireContext());
        // Edit mode always calls updatePost with selectedBitmap, which is null when no new photo
        // was picked. New posts choose the create overload by whether a photo exists.
        if (editPost != null) {
            api.updatePost(editPost.getId(), params, selectedBitmap, onReply, onError);
        } else if (selectedBitmap != null) {
            api.createBloodPost(params, selectedBitmap, onReply, onError);
        } else {
            api.createBloodPost(params, onReply, onError);
        }
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSubmit.setEnabled(!loading);
    }

    /**
     * Returns trimmed text, or "" for a null Editable.
     */
    private static String text(TextInputEditText et) {
        return et.getText() != null ? et.getText().toString().trim() : "";
    }
}
