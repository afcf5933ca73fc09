/*
 * Shows a list of committee members, held as JSON objects, in a RecyclerView, with name,
 * designation and photo on each row. Taps on a row and on its edit and delete buttons go to an
 * OnItemInteractionListener. The adapter never changes the list itself; the caller owns it.
 */
package com.solrivo.blooddonors.ui.admin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solrivo.blooddonors.R;

import java.util.List;

import org.json.JSONObject;

public class AdminCommitteeAdapter extends RecyclerView.Adapter<AdminCommitteeAdapter.ViewHolder> {

    /**
     * Edit and row taps receive the whole member object, while delete receives only its numeric
     * "id".
     */
    public interface OnItemInteractionListener {
        void onItemClick(JSONObject item);
        void onEditClick(JSONObject item);
        void onDeleteClick(int id);
    }

    /**
     * The caller's list is stored by reference, so getItemCount and binding always read its
     * current contents; the caller must notify the adapter after changing it.
     */
    private final List<JSONObject> list;
    private final OnItemInteractionListener listener;

    public AdminCommitteeAdapter(List<JSONObject> list, OnItemInteractionListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_committee, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject member = list.get(position);

        holder.tvName.setText(member.optString("name", ""));
        holder.tvDesignation.setText(member.optString("designation", ""));

        String imageUrl = member.optString("image_link", "");
        // An empty or missing "image_link" takes the else branch. That branch sets the placeholder
        // directly, so a recycled row does not keep the previous member's photo.
        if (!imageUrl.isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.bg_avatar_circle)
                    .into(holder.ivImage);
        } else {
            holder.ivImage.setImageResource(R.drawable.bg_avatar_circle);
        }

        // Listeners are reassigned on every bind because holders are reused; each lambda captures
        // the member for this position. optInt returns 0 when "id" is absent or not numeric.
        holder.btnEdit.setOnClickListener(v -> listener.onEditClick(member));
        holder.btnDelete.setOnClickListener(v -> listener.onDeleteClick(member.optInt("id")));
        holder.itemView.setOnClickListener(v -> listener.onItemClick(member));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding does no findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName;
        TextView tvDesignation;
        ImageView btnEdit;
        ImageView btnDelete;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivMemberImage);
            tvName = itemView.findViewById(R.id.tvMemberName);
            tvDesignation = itemView.findViewById(R.id.tvMemberDesignation);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
