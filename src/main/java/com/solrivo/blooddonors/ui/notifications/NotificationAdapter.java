/*
 * Binds AppNotification objects to rows showing title, message, time, sender, an optional image,
 * an unread dot and a badge for personal notifications. The adapter works on its own copy of the
 * list, which updateList replaces as a whole. Row taps always go to the click listener when one is
 * set. The delete icon appears only when a delete listener is registered, and only if the row
 * layout contains that view.
 */
package com.solrivo.blooddonors.ui.notifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.AppNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.VH> {

    public interface OnItemClickListener {
        void onClick(AppNotification notification);
    }

    public interface OnDeleteClickListener {
        void onDelete(AppNotification notification);
    }

    /**
     * Adapter-owned copy; changes to the caller's list appear only through updateList.
     */
    private final List<AppNotification> list;
    private OnItemClickListener      clickListener;
    private OnDeleteClickListener    deleteListener;

    /**
     * A null list gives an empty adapter.
     */
    public NotificationAdapter(List<AppNotification> list) {
        this.list = list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener l) { this.clickListener = l; }
    public void setOnDeleteClickListener(OnDeleteClickListener l) { this.deleteListener = l; }

    /**
     * The new list is copied before clearing, so null empties the adapter; every row is then
     * rebound.
     */
    public void updateList(List<AppNotification> newList) {
        List<AppNotification> safe = newList != null
                ? new ArrayList<>(newList)
                : new ArrayList<>();
        list.clear();
        list.addAll(safe);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        AppNotification n = list.get(position);

        holder.tvTitle.setText(n.getTitle());
        holder.tvMessage.setText(n.getMessage());
        holder.tvTime.setText(n.getCreatedAt());
        // An empty sender name is shown as "Admin".
        holder.tvSender.setText(n.getSenderName().isEmpty() ? "Admin" : n.getSenderName());

        // ── ছবি ────────────────────────────────────────────────────
        if (n.getImageLink() != null && !n.getImageLink().isEmpty()) {
            holder.ivImage.setVisibility(View.VISIBLE);
            Glide.with(holder.itemView.getContext())
                    .load(n.getImageLink())
                    .placeholder(R.drawable.bg_shimmer_rect)
                    .into(holder.ivImage);
        } else {
            holder.ivImage.setVisibility(View.GONE);
        }

        // ── অপঠিত ডট ───────────────────────────────────────────────
        if (n.isRead()) {
            holder.ivUnread.setVisibility(View.GONE);
            holder.itemView.setAlpha(0.7f);
        } else {
            holder.ivUnread.setVisibility(View.VISIBLE);
            holder.itemView.setAlpha(1.0f);
        }

        // ── Badge ──────────────────────────────────────────────────
        if ("specific".equals(n.getTargetType())) {
            holder.tvBadge.setVisibility(View.VISIBLE);
            holder.tvBadge.setText("ব্যক্তিগত");
        } else {
            holder.tvBadge.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick(n);
        });

        // Admin delete button
        if (holder.ivDelete != null) {
            // Visibility is set on every bind, so a recycled holder does not keep a delete icon
            // once no listener is registered.
            if (deleteListener != null) {
                holder.ivDelete.setVisibility(View.VISIBLE);
                holder.ivDelete.setOnClickListener(v -> deleteListener.onDelete(n));
            } else {
                holder.ivDelete.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Looks up the row's views once per holder and reuses them for every later bind.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView  tvTitle, tvMessage, tvTime, tvSender, tvBadge;
        View      ivUnread;
        ImageView ivDelete, ivImage;

        VH(@NonNull View v) {
            super(v);
            tvTitle   = v.findViewById(R.id.tvNotifTitle);
            tvMessage = v.findViewById(R.id.tvNotifMessage);
            tvTime    = v.findViewById(R.id.tvNotifTime);
            tvSender  = v.findViewById(R.id.tvNotifSender);
            tvBadge   = v.findViewById(R.id.tvNotifBadge);
            ivUnread  = v.findViewById(R.id.ivUnreadDot);
            ivDelete  = v.findViewById(R.id.ivNotifDelete);
            ivImage   = v.findViewById(R.id.ivNotifImage);
        }
    }
}
