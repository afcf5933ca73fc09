/*
 * Fetches committee members from the API each time the view is created. Tapping a row opens a
 * bottom sheet with that member's full details. The response callback refills the members list,
 * which MemberAdapter reads directly for its count and rows. bind fills the name, designation,
 * organization and photo views shared by a row and the details sheet. An empty result or a failed
 * request shows the empty view.
 */
package com.solrivo.blooddonors.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** "Our committee": the members the admin keeps, read-only; a tap shows one member's details. */
public class CommitteeFragment extends Fragment {

    /**
     * Owned by the fragment and read by MemberAdapter. Only the response callback changes it, and
     * it always clears the list first.
     */
    private final List<JSONObject> members = new ArrayList<>();

    public CommitteeFragment() {
        // Passing the layout here lets Fragment inflate it without an onCreateView override.
        super(R.layout.fragment_committee);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        View emptyView = view.findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        MemberAdapter adapter = new MemberAdapter();
        recyclerView.setAdapter(adapter);

        // Fetched anew on every view creation, for example after returning from the back stack;
        // nothing is cached across fetches.
        ApiService.getInstance(requireContext()).getCommitteeMembers(response -> {
            // The guard is needed because the reply can arrive after the fragment has been
            // detached.
            if (!isAdded()) return;
            members.clear();
            JSONArray arr = response.optJSONArray("members");
            // The loop condition treats a missing "members" array as zero items, and entries that
            // aren't JSON objects are skipped.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                if (arr.optJSONObject(i) != null) members.add(arr.optJSONObject(i));
            }
            // The whole list is redrawn because it was replaced wholesale.
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
        }, error -> {
            if (!isAdded()) return;
            // On failure members is left unchanged and only the empty view is shown.
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), "লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
        });
    }

    /** Fills the member views a row and the details sheet share. */
    private void bind(View root, JSONObject member) {
        ((TextView) root.findViewById(R.id.tvMemberName)).setText(member.optString("name", ""));
        ((TextView) root.findViewById(R.id.tvMemberDesignation)).setText(member.optString("designation", ""));
        ((TextView) root.findViewById(R.id.tvMemberOrg)).setText(member.optString("organization", ""));
        // A missing or empty link gives "", which takes the avatar branch.
        String image = member.optString("image_link", "");
        ImageView ivImage = root.findViewById(R.id.ivMemberImage);
        // Setting the avatar explicitly also replaces any photo left in a recycled row.
        if (image.isEmpty()) {
            ivImage.setImageResource(R.drawable.bg_avatar_circle);
        } else {
            // Glide bound to the fragment ties the load to its lifecycle; the avatar shows until
            // the image arrives.
            Glide.with(this).load(image).placeholder(R.drawable.bg_avatar_circle).into(ivImage);
        }
    }

    private void showDetails(JSONObject member) {
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        // Inflated with no parent because setContentView makes the sheet its container.
        View details = LayoutInflater.from(requireContext()).inflate(R.layout.bottom_sheet_committee_details, null);
        bind(details, member);
        String speech = member.optString("speech", "");
        ((TextView) details.findViewById(R.id.tvMemberSpeech)).setText(speech);
        // The speech section appears only when the member has a non-empty speech.
        details.findViewById(R.id.layoutSpeech).setVisibility(speech.isEmpty() ? View.GONE : View.VISIBLE);
        sheet.setContentView(details);
        sheet.show();
    }

    private class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_committee, parent, false);
            // An anonymous ViewHolder is enough, since bind looks the views up by id each time.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject member = members.get(position);
            bind(holder.itemView, member);
            // The listener is replaced on every bind, so a recycled row opens the member now at
            // its position.
            holder.itemView.setOnClickListener(v -> showDetails(member));
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }
}
