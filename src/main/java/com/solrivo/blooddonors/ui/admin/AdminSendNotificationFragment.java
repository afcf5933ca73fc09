/*
 * Admin screen for composing a notification with a title, a message, an optional image and a
 * target of all donors or one chosen donor, then either sending it as new or updating an existing
 * one. An existing notification arrives as JSON under the argument key "notification_json"; when
 * it parses, the form is prefilled and the send button switches from create to update. Listeners
 * store the admin's choices in the fields selectedDonorId, selectedBitmap and imageRemoved, and
 * sendNotification or updateNotification reads them when the request is built. Donors are fetched
 * from ApiService only when a specific target is needed, and they fill the dropdown.
 */
package com.solrivo.blooddonors.ui.admin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.AppNotification;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminSendNotificationFragment extends Fragment {

    private static final String TAG = "AdminSendNotif";

    private ApiService apiService;
    private AuthManager authManager;

    private RadioGroup rgTarget;
    private TextInputLayout tilDonorSearch;
    private MaterialAutoCompleteTextView actvDonor;
    private TextView tvSelectedDonor;
    private TextInputEditText etTitle, etMessage;
    private MaterialCardView cardSelectImage;
    private ImageView ivSelectedImage, ivRemoveImage;
    private LinearLayout layoutPlaceholder;
    private MaterialButton btnSend;
    private ProgressBar progressBar;

    /**
     * donorList holds the donors from the last fetch, and its emptiness decides whether a fetch is
     * needed. donorMap finds a donor from the dropdown text "name — mobile"; two donors with the
     * same name and mobile share a key, and the later one wins.
     */
    private final List<Donor>        donorList     = new ArrayList<>();
    private final Map<String, Donor> donorMap      = new HashMap<>();
    /**
     * Zero or less means no donor is picked, and both submit paths refuse a specific target in
     * that state.
     */
    private int                      selectedDonorId = 0;
    /**
     * Null means no new image is picked. The bitmap is passed to ApiService as it is.
     */
    private Bitmap                   selectedBitmap  = null;
    // Set when an edit removes the stored image, so the update clears it on the server
    private boolean                  imageRemoved    = false;
    /**
     * A non-null value puts the screen in edit mode, and it is set only once, from the fragment
     * arguments.
     */
    private AppNotification          existingNotification = null;

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, before it starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick, or one that returns no data, leaves the current image
                    // selection unchanged.
                    if (result.getResultCode() == android.app.Activity.RESULT_OK
                            && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        try {
                            // The full-size image is decoded from the content URI. If decoding
                            // fails, the previous bitmap and preview stay in place and only a
                            // toast is shown.
                            selectedBitmap = MediaStore.Images.Media.getBitmap(
                                    requireContext().getContentResolver(), uri);
                            ivSelectedImage.setImageBitmap(selectedBitmap);
                            ivSelectedImage.setAlpha(1.0f);
                            layoutPlaceholder.setVisibility(View.GONE);
                            ivRemoveImage.setVisibility(View.VISIBLE);
                            // A newly picked image cancels an earlier "remove", so an update sends
                            // the new image rather than clearing the stored one.
                            imageRemoved = false;
                        } catch (IOException e) {
                            Log.e(TAG, "Image pick error", e);
                            Toast.makeText(getContext(), "ছবি লোড করতে ব্যর্থ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    public AdminSendNotificationFragment() {
        // Passing the layout to the super constructor lets Fragment inflate it, so no onCreateView
        // override is needed.
        super(R.layout.fragment_admin_send_notification);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService  = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());

        rgTarget          = view.findViewById(R.id.rgTarget);
        tilDonorSearch    = view.findViewById(R.id.tilDonorSearch);
        actvDonor         = view.findViewById(R.id.actvDonor);
        tvSelectedDonor   = view.findViewById(R.id.tvSelectedDonor);
        etTitle           = view.findViewById(R.id.etTitle);
        etMessage         = view.findViewById(R.id.etMessage);
        cardSelectImage   = view.findViewById(R.id.cardSelectImage);
        ivSelectedImage   = view.findViewById(R.id.ivSelectedImage);
        ivRemoveImage     = view.findViewById(R.id.ivRemoveImage);
        layoutPlaceholder = view.findViewById(R.id.layoutPlaceholder);
        btnSend           = view.findViewById(R.id.btnSend);
        progressBar       = view.findViewById(R.id.progressBar);

        // Load existing notification if editing
        if (getArguments() != null) {
            String jsonStr = getArguments().getString("notification_json");
            if (jsonStr != null) {
                try {
                    existingNotification = AppNotification.fromJson(new JSONObject(jsonStr));
                    setupEditMode();
                } catch (Exception e) {
                    Log.e(TAG, "Edit parse error", e);
                }
            }
        }

        // ── Target radio buttons ──
        rgTarget.setOnCheckedChangeListener((group, checkedId) -> {
            // Every target change drops the picked donor, so switching to "all" and back to
            // "specific" needs a new pick. Donors are fetched only while the list is empty, either
            // on the first switch or after a fetch that returned none.
            boolean showDonorSearch = (checkedId == R.id.rbSpecific);
            tilDonorSearch.setVisibility(showDonorSearch ? View.VISIBLE : View.GONE);
            tvSelectedDonor.setVisibility(View.GONE);
            selectedDonorId = 0;
            if (showDonorSearch && donorList.isEmpty()) loadDonors();
        });

        // ── Donor dropdown click ──
        actvDonor.setOnItemClickListener((parent, row, position, id) -> {
            // The donor is resolved only by picking a dropdown row. Typing text without picking a
            // row leaves selectedDonorId as it was.
            String displayName = (String) parent.getItemAtPosition(position);
            Donor donor = donorMap.get(displayName);
            if (donor != null) {
                selectedDonorId = donor.getId();
                tvSelectedDonor.setText("✓ " + donor.getName() + " (" + donor.getMobileNumber() + ")");
                tvSelectedDonor.setVisibility(View.VISIBLE);
            }
        });

        // ── Image picker ──
        cardSelectImage.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagePickerLauncher.launch(intent);
        });

        // clearImageSelection does not touch imageRemoved, so the flag is set here.
        // sendNotification never reads it.
        ivRemoveImage.setOnClickListener(v -> { clearImageSelection(); imageRemoved = true; });

        // ── Send or update ──
        btnSend.setOnClickListener(v -> {
            if (existingNotification != null) {
                updateNotification();
            } else {
                sendNotification();
            }
        });
    }

    /**
     * The targetDonorId is shown at first, and loadDonors replaces it with the name once the donor
     * list arrives.
     */
    private void setupEditMode() {
        if (existingNotification == null) return;
        etTitle.setText(existingNotification.getTitle());
        etMessage.setText(existingNotification.getMessage());
        btnSend.setText("আপডেট করুন");
        
        // Any target type other than "specific", including null, is shown as "all".
        if ("specific".equals(existingNotification.getTargetType())) {
            rgTarget.check(R.id.rbSpecific);
            selectedDonorId = existingNotification.getTargetDonorId();
            tvSelectedDonor.setText("রক্তদাতা আইডি: " + selectedDonorId);
            tvSelectedDonor.setVisibility(View.VISIBLE);
            // Load donors so the label can show the donor's name
            loadDonors(); 
        } else {
            rgTarget.check(R.id.rbAll);
        }

        if (existingNotification.getImageLink() != null && !existingNotification.getImageLink().isEmpty()) {
            // This only displays the stored image. selectedBitmap stays null unless a new image is
            // picked; with that null, updateNotification keeps the stored image unless it was
            // removed.
            Glide.with(this).load(existingNotification.getImageLink()).into(ivSelectedImage);
            ivSelectedImage.setAlpha(1.0f);
            layoutPlaceholder.setVisibility(View.GONE);
            ivRemoveImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each response replaces both donorList and donorMap, then installs a new adapter. If any
     * donor fails to parse, the loop stops with the lists partly filled and no adapter set,
     * because the exception skips setAdapter.
     */
    private void loadDonors() {
        apiService.getAllDonors(response -> {
            // The response can arrive after the fragment is detached. Without this check,
            // requireContext below would throw.
            if (!isAdded()) return;
            try {
                JSONArray arr = response.optJSONArray("donors");
                donorList.clear();
                donorMap.clear();
                List<String> names = new ArrayList<>();

                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        Donor d = Donor.fromJson(arr.getJSONObject(i));
                        donorList.add(d);
                        // The key must match the text the dropdown returns to the item click
                        // listener, because donorMap is looked up with that text.
                        String display = d.getName() + " — " + d.getMobileNumber();
                        names.add(display);
                        donorMap.put(display, d);
                        
                        // Update label if editing
                        if (existingNotification != null && d.getId() == existingNotification.getTargetDonorId()) {
                            tvSelectedDonor.setText("✓ " + d.getName() + " (" + d.getMobileNumber() + ")");
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_dropdown_item_1line, names);
                actvDonor.setAdapter(adapter);

            } catch (Exception e) {
                Log.e(TAG, "Error loading donors", e);
            }
        }, error -> Log.e(TAG, "Error: " + error));
    }

    /**
     * Checks run in a fixed order (title, message, donor, logged-in admin), and the first failure
     * stops the send. The admin's id and name from AuthManager go with the request as the sender.
     */
    private void sendNotification() {
        String title   = etTitle.getText()   != null ? etTitle.getText().toString().trim()   : "";
        String message = etMessage.getText() != null ? etMessage.getText().toString().trim() : "";

        if (title.isEmpty())   { etTitle.setError("শিরোনাম লিখুন");    return; }
        if (message.isEmpty()) { etMessage.setError("বার্তা লিখুন");    return; }

        boolean isSpecific = rgTarget.getCheckedRadioButtonId() == R.id.rbSpecific;
        // For the "all" target the radio listener has reset selectedDonorId to 0, so 0 is what
        // gets sent.
        if (isSpecific && selectedDonorId <= 0) {
            Toast.makeText(getContext(), "রক্তদাতা নির্বাচন করুন", Toast.LENGTH_SHORT).show();
            return;
        }

        Donor admin = authManager.getDonor();
        if (admin == null) {
            Toast.makeText(getContext(), "লগইন প্রয়োজন", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled while the request is in flight to block duplicate sends. Both
        // callbacks re-enable it.
        btnSend.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        String targetType = isSpecific ? "specific" : "all";

        apiService.sendNotification(
                title, message, selectedBitmap,
                targetType, selectedDonorId,
                admin.getId(), admin.getName(),
                response -> {
                    // If the fragment was detached while waiting, the callback returns before
                    // touching views that may no longer exist.
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    btnSend.setEnabled(true);
                    // A response without "success" counts as a failure. The server's "message" is
                    // shown, or a fallback text if it has none.
                    if (response.optBoolean("success", false)) {
                        Toast.makeText(getContext(), "নোটিফিকেশন পাঠানো হয়েছে! ✓",
                                Toast.LENGTH_LONG).show();
                        // After a successful send the form resets so the next notification starts
                        // empty and targeted at all donors.
                        clearForm();
                    } else {
                        Toast.makeText(getContext(),
                                response.optString("message", "ত্রুটি"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    btnSend.setEnabled(true);
                    Toast.makeText(getContext(), "পাঠাতে ব্যর্থ", Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * The same validation as sendNotification, minus the logged-in admin check. It sends the
     * stored notification's id together with imageRemoved, so the server can tell "keep the image"
     * (null bitmap, false) from "clear it" (null bitmap, true).
     */
    private void updateNotification() {
        if (existingNotification == null) return;
        
        String title   = etTitle.getText()   != null ? etTitle.getText().toString().trim()   : "";
        String message = etMessage.getText() != null ? etMessage.getText().toString().trim() : "";

        if (title.isEmpty())   { etTitle.setError("শিরোনাম লিখুন");    return; }
        if (message.isEmpty()) { etMessage.setError("বার্তা লিখুন");    return; }

        boolean isSpecific = rgTarget.getCheckedRadioButtonId() == R.id.rbSpecific;
        if (isSpecific && selectedDonorId <= 0) {
            Toast.makeText(getContext(), "রক্তদাতা নির্বাচন করুন", Toast.LENGTH_SHORT).show();
            return;
        }

        btnSend.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        String targetType = isSpecific ? "specific" : "all";

        apiService.updateNotification(
                existingNotification.getId(),
                title, message, selectedBitmap, imageRemoved,
                targetType, selectedDonorId,
                response -> {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    btnSend.setEnabled(true);
                    if (response.optBoolean("success", false)) {
                        Toast.makeText(getContext(), "আপডেট সফল হয়েছে! ✓", Toast.LENGTH_LONG).show();
                        // After a successful update the screen closes and returns to the previous
                        // destination instead of clearing the form.
                        Navigation.findNavController(requireView()).navigateUp();
                    } else {
                        Toast.makeText(getContext(),
                                response.optString("message", "আপডেট ব্যর্থ"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // The same detached-fragment check as in sendNotification's callbacks.
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    btnSend.setEnabled(true);
                    Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Resets both the bitmap and the preview to the placeholder look (gallery icon at 0.2 alpha).
     */
    private void clearImageSelection() {
        selectedBitmap = null;
        ivSelectedImage.setImageResource(android.R.drawable.ic_menu_gallery);
        ivSelectedImage.setAlpha(0.2f);
        layoutPlaceholder.setVisibility(View.VISIBLE);
        ivRemoveImage.setVisibility(View.GONE);
    }

    /**
     * Checking rbAll fires the radio listener when the target was "specific", which also hides the
     * donor search and sets selectedDonorId to 0 a second time.
     */
    private void clearForm() {
        etTitle.setText("");
        etMessage.setText("");
        actvDonor.setText("");
        tvSelectedDonor.setVisibility(View.GONE);
        selectedDonorId = 0;
        rgTarget.check(R.id.rbAll);
        clearImageSelection();
    }
}
