/*
 * Binds a list of slider JSON objects to admin rows that show an image, a title and an active or
 * inactive status, each row with edit and delete icons. The adapter keeps its own copy of the
 * list, which updateList replaces as a whole before a full redraw. Edit and delete clicks pass the
 * row's JSON object to the registered listeners, which are looked up at click time and ignored
 * when unset.
 */
package com.solrivo.blooddonors.ui.main;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solrivo.blooddonors.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.VH> {

    public interface OnDeleteListener {
        void onDelete(JSONObject slider);
    }

    public interface OnEditListener {
        void onEdit(JSONObject slider);
    }

    /**
     * Adapter-owned copy, so later changes to a caller's list have no effect until updateList is
     * called.
     */
    private final List<JSONObject> list;
    private OnDeleteListener deleteListener;
    private OnEditListener editListener;

    /**
     * A null list gives an empty adapter instead of failing in getItemCount.
     */
    public SliderAdapter(List<JSONObject> list) {
        this.list = list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnEditListener(OnEditListener listener) {
        this.editListener = listener;
    }

    /**
     * The new list is copied before the old one is cleared, so passing null just empties the
     * adapter; notifyDataSetChanged then rebinds every row.
     */
    public void updateList(List<JSONObject> newList) {
        List<JSONObject> safeList = newList != null ? new ArrayList<>(newList) : new ArrayList<>();
        list.clear();
        list.addAll(safeList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_slider, parent, false);
        return new VH(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        JSONObject slider = list.get(position);

        // Missing keys fall back to defaults: no image, an empty title, and isActive true, so a
        // slider without that flag shows as Active.
        String imageLink = slider.optString("imageLink", "");
        String title     = slider.optString("title", "");
        boolean isActive = slider.optBoolean("isActive", true);

        // An empty title is replaced by a 1-based label; the row at position 0 reads "Slider #1".
        holder.tvTitle.setText(title.isEmpty() ? "Slider #" + (position + 1) : title);
        holder.tvStatus.setText(isActive ? "Active" : "Inactive");
        // Opaque ARGB colours, one for Active and the other for Inactive.
        holder.tvStatus.setTextColor(isActive ? 0xFF2E7D32 : 0xFFD32F2F);

        if (!imageLink.isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(imageLink)
                    .centerCrop()
                    .into(holder.ivImage);
        } else {
            // Clears any image, or pending load, a recycled holder kept from a previous row.
            Glide.with(holder.itemView.getContext()).clear(holder.ivImage);
            holder.ivImage.setImageResource(android.R.color.transparent);
        }

        // The listener field is read when the icon is tapped, so a listener set after binding
        // still receives the click.
        holder.ivEdit.setOnClickListener(v -> {
            if (editListener != null) editListener.onEdit(slider);
        });

        holder.ivDelete.setOnClickListener(v -> {
            if (deleteListener != null) deleteListener.onDelete(slider);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the row's views once per holder, so binding does not repeat the findViewById lookups.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView ivImage, ivEdit, ivDelete;
        TextView  tvTitle, tvStatus;

        VH(@NonNull View itemView) {
            super(itemView);
            ivImage  = itemView.findViewById(R.id.ivSliderImage);
            ivEdit   = itemView.findViewById(R.id.ivEditSlider);
            ivDelete = itemView.findViewById(R.id.ivDeleteSlider);
            tvTitle  = itemView.findViewById(R.id.tvSliderTitle);
            tvStatus = itemView.findViewById(R.id.tvSliderStatus);
        }
    }
}
