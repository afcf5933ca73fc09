/*
 * Lists every slider for the admin and lets them add, edit, delete and switch sliders on or off.
 * The list is held by SliderAdapter and replaced through updateList on each load. showSliderDialog
 * builds a dialog form whose photo arrives through pickImageLauncher, and an edit that changes the
 * active switch chains a toggle request after a successful update. Every save and delete reply
 * ends in onSaved, which reloads on success, and each callback checks isAdded before touching
 * views.
 */
package com.solrivo.blooddonors.ui.admin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.main.SliderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin's list of home sliders (slider/all): add and edit one in a dialog (photo, title, link,
 * active), delete it, and switch it on or off.
 */
public class AdminSliderFragment extends Fragment {

    private ApiService apiService;
    private SliderAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    /**
     * Reset to null whenever a dialog opens, so only a photo picked in the current dialog is sent.
     */
    private Bitmap pickedBitmap;
    /**
     * Kept as a field so the picker callback can put the preview into the open dialog's image
     * view.
     */
    private ImageView dialogImage;

    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                Uri uri = result.getData().getData();
                if (uri == null) return;
                try {
                    // If decoding throws, pickedBitmap keeps its previous value.
                    pickedBitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), uri);
                    if (dialogImage != null) dialogImage.setImageBitmap(pickedBitmap);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "ছবি লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
                }
            });

    public AdminSliderFragment() {
        super(R.layout.fragment_admin_sliders);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        apiService = ApiService.getInstance(requireContext());
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        emptyView = view.findViewById(R.id.emptyView);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new SliderAdapter(new ArrayList<>());
        // Edit and delete come back from the adapter with the slider's JSON object.
        adapter.setOnEditListener(this::showSliderDialog);
        adapter.setOnDeleteListener(this::confirmDelete);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::loadSliders);
        view.findViewById(R.id.btnAddSlider).setOnClickListener(v -> showSliderDialog(null));
        loadSliders();
    }

    private void loadSliders() {
        swipeRefresh.setRefreshing(true);
        apiService.getAllSliders(response -> {
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            // A new list is built on every success and handed to the adapter, which then shows
            // exactly the server's sliders; entries that are not objects are skipped.
            List<JSONObject> sliders = new ArrayList<>();
            JSONArray arr = response.optJSONArray("sliders");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                if (arr.optJSONObject(i) != null) sliders.add(arr.optJSONObject(i));
            }
            adapter.updateList(sliders);
            emptyView.setVisibility(sliders.isEmpty() ? View.VISIBLE : View.GONE);
        }, error -> {
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            // On failure emptyView is shown, but the adapter keeps its previous items.
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), "লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
        });
    }

    /** Adds a slider (existing null) or edits one; a changed "active" goes through slider/toggle. */
    private void showSliderDialog(@Nullable JSONObject existing) {
        pickedBitmap = null;
        View form = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_add_edit_slider, null);
        dialogImage = form.findViewById(R.id.ivDialogSliderImage);
        EditText etTitle = form.findViewById(R.id.etTitle);
        EditText etLink = form.findViewById(R.id.etLink);
        SwitchCompat switchActive = form.findViewById(R.id.switchActive);
        // True for a new slider, and for an existing one whose JSON lacks "isActive". The switch
        // starts from this value, and the edit path compares against it later.
        boolean wasActive = existing == null || existing.optBoolean("isActive", true);
        if (existing != null) {
            etTitle.setText(existing.optString("title", ""));
            etLink.setText(existing.optString("linkUrl", ""));
            // Existing values are read from the camelCase keys title, linkUrl and imageLink.
            Glide.with(this).load(existing.optString("imageLink", "")).into(dialogImage);
        }
        switchActive.setChecked(wasActive);
        dialogImage.setOnClickListener(v -> pickImageLauncher.launch(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(existing == null ? "নতুন স্লাইডার" : "স্লাইডার সম্পাদনা")
                .setView(form)
                .setPositiveButton("সংরক্ষণ করুন", (d, w) -> {
                    // A new slider needs a photo. An edit may go without one, in which case
                    // pickedBitmap is passed as null.
                    if (existing == null && pickedBitmap == null) {
                        Toast.makeText(getContext(), "একটি ছবি বেছে নিন", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("title", etTitle.getText().toString().trim());
                    params.put("linkUrl", etLink.getText().toString().trim());
                    if (existing == null) {
                        // Only a new slider sends isActive, as "1" or "0"; edits never send it and
                        // change the state through toggleSlider instead.
                        params.put("isActive", switchActive.isChecked() ? "1" : "0");
                        apiService.addSlider(params, pickedBitmap, this::onSaved, this::onError);
                    } else {
                        int id = existing.optInt("id");
                        // A toggle is needed only when the switch differs from its starting state.
                        // For example, wasActive true with the switch turned off gives toggle
                        // true, so after a successful update toggleSlider flips the slider and its
                        // reply goes to onSaved.
                        boolean toggle = switchActive.isChecked() != wasActive;
                        apiService.updateSlider(id, params, pickedBitmap, response -> {
                            if (toggle && response.optBoolean("success", false)) {
                                apiService.toggleSlider(id, this::onSaved, this::onError);
                            } else {
                                onSaved(response);
                            }
                        }, this::onError);
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * Shared by add, update, toggle and delete. On success it reloads the list; otherwise it shows
     * the server's message or a default text.
     */
    private void onSaved(JSONObject response) {
        if (!isAdded()) return;
        if (response.optBoolean("success", false)) {
            Toast.makeText(getContext(), "সংরক্ষিত হয়েছে ✅", Toast.LENGTH_SHORT).show();
            loadSliders();
        } else {
            Toast.makeText(getContext(), response.optString("message", "ব্যর্থ হয়েছে"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every Volley error gives the same generic toast.
     */
    private void onError(com.android.volley.VolleyError error) {
        if (!isAdded()) return;
        Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show();
    }

    /**
     * The id is read from the slider's JSON when the delete is confirmed; a missing id gives 0.
     */
    private void confirmDelete(JSONObject slider) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("স্লাইডার মুছুন")
                .setMessage("এই স্লাইডারটি মুছে ফেলবেন?")
                .setPositiveButton("ডিলিট", (d, w) ->
                        apiService.deleteSlider(slider.optInt("id"), this::onSaved, this::onError))
                .setNegativeButton("বাতিল", null)
                .show();
    }
}
