/*
 * Loads committee members as raw JSON objects into a list shared with the adapter, and lets the
 * admin add, edit or delete a member. loadMembers refills that list from the server.
 * showMemberSheet builds a bottom-sheet form whose picked photo arrives through pickImageLauncher.
 * Every add, update or delete reply goes to onSaved, which reloads the list on success. Each
 * network callback checks isAdded first, so replies that arrive after the fragment is gone touch
 * no views.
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
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.admin.adapter.AdminCommitteeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin's committee list (admin/committee/list): add and edit a member in a sheet (photo, name,
 * designation, organisation, speech, order) and delete one.
 */
public class AdminCommitteeFragment extends Fragment {

    private ApiService apiService;
    /**
     * The adapter is given this same list instance, so loadMembers changes it in place and then
     * notifies the adapter instead of handing over a new list.
     */
    private final List<JSONObject> members = new ArrayList<>();
    private AdminCommitteeAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    /**
     * The photo picked in the sheet that is currently open; reset to null each time a sheet opens,
     * so a photo from an earlier sheet is not sent.
     */
    private Bitmap pickedBitmap;
    /**
     * Kept as a field so the picker callback, which runs after the sheet was built, can show the
     * preview in it; the null check covers a pick made before any sheet exists.
     */
    private ImageView sheetImage;

    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                Uri uri = result.getData().getData();
                if (uri == null) return;
                try {
                    // A failed decode leaves pickedBitmap unchanged and only shows a toast.
                    pickedBitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), uri);
                    if (sheetImage != null) sheetImage.setImageBitmap(pickedBitmap);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "ছবি লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
                }
            });

    public AdminCommitteeFragment() {
        super(R.layout.fragment_admin_committee);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        apiService = ApiService.getInstance(requireContext());
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        emptyView = view.findViewById(R.id.emptyView);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Tapping a row and tapping its edit button both open the same edit sheet.
        adapter = new AdminCommitteeAdapter(members, new AdminCommitteeAdapter.OnItemInteractionListener() {
            @Override public void onItemClick(JSONObject item) { showMemberSheet(item); }
            @Override public void onEditClick(JSONObject item) { showMemberSheet(item); }
            @Override public void onDeleteClick(int id) { confirmDelete(id); }
        });
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::loadMembers);
        view.findViewById(R.id.fabAddMember).setOnClickListener(v -> showMemberSheet(null));
        // The first load runs here; later ones come from a swipe or from onSaved.
        loadMembers();
    }

    private void loadMembers() {
        // Sets the spinner itself, so the first load and reloads after a save show it too, not
        // only swipe refreshes.
        swipeRefresh.setRefreshing(true);
        apiService.getCommitteeMembers(response -> {
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            // The old entries are cleared only on success; on error the list keeps what it showed
            // before.
            members.clear();
            JSONArray arr = response.optJSONArray("members");
            // A missing "members" array leaves the list empty and shows emptyView; entries that
            // are not objects are skipped.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                if (arr.optJSONObject(i) != null) members.add(arr.optJSONObject(i));
            }
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
        }, error -> {
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getContext(), "লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
        });
    }

    /** Adds a member (existing null) or edits one. */
    private void showMemberSheet(@Nullable JSONObject existing) {
        pickedBitmap = null;
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        View form = LayoutInflater.from(requireContext()).inflate(R.layout.bottom_sheet_add_committee, null);
        sheet.setContentView(form);
        sheetImage = form.findViewById(R.id.ivPickedImage);
        EditText etName = form.findViewById(R.id.etName);
        EditText etDesignation = form.findViewById(R.id.etDesignation);
        EditText etOrg = form.findViewById(R.id.etOrg);
        EditText etSpeech = form.findViewById(R.id.etSpeech);
        EditText etSortOrder = form.findViewById(R.id.etSortOrder);
        // In edit mode the title and button switch to the update text and the fields are filled
        // from the member's snake_case keys; the stored photo is shown only when image_link is
        // non-empty.
        if (existing != null) {
            ((TextView) form.findViewById(R.id.tvSheetTitle)).setText(R.string.update);
            ((TextView) form.findViewById(R.id.btnSave)).setText(R.string.update);
            etName.setText(existing.optString("name", ""));
            etDesignation.setText(existing.optString("designation", ""));
            etOrg.setText(existing.optString("organization", ""));
            etSpeech.setText(existing.optString("speech", ""));
            etSortOrder.setText(existing.optString("sort_order", ""));
            String image = existing.optString("image_link", "");
            if (!image.isEmpty()) Glide.with(this).load(image).into(sheetImage);
        }
        form.findViewById(R.id.cardImagePicker).setOnClickListener(v -> pickImageLauncher.launch(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));

        form.findViewById(R.id.btnSave).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String designation = etDesignation.getText().toString().trim();
            // Only name and designation are required. Organisation, speech and sort_order may go
            // out as empty strings, and sort_order is sent as typed rather than parsed as a
            // number.
            if (name.isEmpty()) { etName.setError("নাম লিখুন"); return; }
            if (designation.isEmpty()) { etDesignation.setError("পদবি লিখুন"); return; }
            Map<String, String> params = new HashMap<>();
            params.put("name", name);
            params.put("designation", designation);
            params.put("organization", etOrg.getText().toString().trim());
            params.put("speech", etSpeech.getText().toString().trim());
            params.put("sort_order", etSortOrder.getText().toString().trim());
            // The sheet closes before the request starts, so the result is reported only by toast
            // and reload.
            sheet.dismiss();
            if (existing == null) {
                // pickedBitmap is null unless a photo was picked in this sheet, so a save without
                // a new pick passes null for the image.
                apiService.addCommitteeMember(params, pickedBitmap, this::onSaved, this::onError);
            } else {
                // optInt gives 0 when the member has no id.
                params.put("id", String.valueOf(existing.optInt("id")));
                apiService.updateCommitteeMember(params, pickedBitmap, this::onSaved, this::onError);
            }
        });
        sheet.show();
    }

    /**
     * Shared by add, update and delete. Success shows a toast and reloads; otherwise the server's
     * message, or a default text, is shown and the list stays as it was.
     */
    private void onSaved(JSONObject response) {
        if (!isAdded()) return;
        if (response.optBoolean("success", false)) {
            Toast.makeText(getContext(), "সংরক্ষিত হয়েছে ✅", Toast.LENGTH_SHORT).show();
            loadMembers();
        } else {
            Toast.makeText(getContext(), response.optString("message", "ব্যর্থ হয়েছে"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any Volley failure gives the same toast; the error itself is not inspected.
     */
    private void onError(com.android.volley.VolleyError error) {
        if (!isAdded()) return;
        Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show();
    }

    private void confirmDelete(int id) {
        // The delete request is sent only from the positive button; cancelling sends nothing.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("সদস্য মুছুন")
                .setMessage("এই সদস্যকে তালিকা থেকে মুছে ফেলবেন?")
                .setPositiveButton("ডিলিট", (d, w) -> apiService.deleteCommitteeMember(id, this::onSaved, this::onError))
                .setNegativeButton("বাতিল", null)
                .show();
    }
}
