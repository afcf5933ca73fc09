/*
 * Binds a list of emergency service records into cards in a RecyclerView. onCreateViewHolder
 * inflates the item layout, the ViewHolder looks up its child views once, and onBindViewHolder
 * fills them from the record at the given position. Each bind wires three actions: dialing the
 * phone number, opening the map link, and passing a card tap to an optional listener. A category
 * key such as "hospital" or "fire" selects both an emoji icon and a display label. New data goes
 * through updateList, which rebinds every row.
 */
package com.solrivo.blooddonors.ui.emergency;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.EmergencyService;

import java.util.List;

/**
 * The stored Context is used for inflating, image loading and starting the dial and map
 * activities.
 */
public class EmergencyAdapter extends RecyclerView.Adapter<EmergencyAdapter.ViewHolder> {

    /**
     * Receives the record that was bound to the tapped card.
     */
    public interface OnItemClickListener {
        void onItemClick(EmergencyService item);
    }

    private final Context context;
    /**
     * Not final so that updateList can swap it. getItemCount and onBindViewHolder read it
     * directly, so it must not be null.
     */
    private List<EmergencyService> list;
    private OnItemClickListener itemClickListener;

    public EmergencyAdapter(Context context, List<EmergencyService> list) {
        this.context = context;
        this.list    = list;
    }

    /**
     * Keeps the given list reference as is, then reports a full data change so every visible row
     * is rebound.
     */
    public void updateList(List<EmergencyService> newList) {
        this.list = newList;
        notifyDataSetChanged();
    }

    /**
     * The card click lambda reads this field at tap time, so a listener set after binding still
     * applies to rows already on screen.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_emergency_service, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EmergencyService item = list.get(position);

        // ── imageLink আছে কিনা check ───────────────────────────
        boolean hasImage = !TextUtils.isEmpty(item.getImageLink()) && !item.getImageLink().equals("null");

        // ── Category label ────────────────────────────────────
        if (holder.tvCategoryLabel != null) {
            // A null category gives an empty label, and an unknown one is shown as its raw text.
            holder.tvCategoryLabel.setText(getCategoryName(item.getCategory()));
        }

        // ── Category image / icon toggle ──────────────────────
        if (holder.ivCategoryImage != null) {
            // hasImage treats an empty link and the literal text "null" as missing, so such
            // records show the emoji icon instead.
            if (hasImage) {
                holder.ivCategoryImage.setVisibility(View.VISIBLE);
                holder.tvCategoryIcon.setVisibility(View.GONE);
                // Loads the image with 12-pixel rounded corners. The placeholder shows while
                // loading and also replaces a failed load, so a broken link leaves the placeholder
                // rather than the emoji.
                Glide.with(context)
                        .load(item.getImageLink())
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(12)))
                        .placeholder(R.drawable.ic_image_placeholder)
                        .error(R.drawable.ic_image_placeholder)
                        .into(holder.ivCategoryImage);
            } else {
                // Both views are set on every bind because holders are recycled: a holder that
                // last showed an image must hide it for a row without one.
                holder.ivCategoryImage.setVisibility(View.GONE);
                holder.tvCategoryIcon.setVisibility(View.VISIBLE);
                holder.tvCategoryIcon.setText(getIcon(item.getCategory()));
            }
        } else {
            // fallback — icon বসাও
            holder.tvCategoryIcon.setVisibility(View.VISIBLE);
            holder.tvCategoryIcon.setText(getIcon(item.getCategory()));
        }

        // ── Name ─────────────────────────────────────────────
        holder.tvName.setText(item.getName());

        // ── Address ──────────────────────────────────────────
        if (!TextUtils.isEmpty(item.getAddress())) {
            holder.tvAddress.setText(item.getAddress());
            holder.tvAddress.setVisibility(View.VISIBLE);
        } else {
            // Hiding the view here keeps a recycled row from showing the previous record's
            // address.
            holder.tvAddress.setVisibility(View.GONE);
        }

        // ── Phone / Call ──────────────────────────────────────
        holder.tvPhone.setText(item.getPhone());
        // ACTION_DIAL only fills the number into the dialer without placing the call. If no app
        // handles it, a short toast is shown instead.
        holder.btnCall.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + item.getPhone()));
            try { context.startActivity(intent); }
            catch (android.content.ActivityNotFoundException e) { android.widget.Toast.makeText(context, R.string.error_open_link, android.widget.Toast.LENGTH_SHORT).show(); }
        });

        // ── Map ───────────────────────────────────────────────
        if (!TextUtils.isEmpty(item.getMapLink())) {
            holder.btnMap.setVisibility(View.VISIBLE);
            holder.btnMap.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(item.getMapLink()));
                // Tries the Google Maps app first. If resolveActivity finds no match, the same
                // link is sent as a plain view intent to any app that accepts it.
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(item.getMapLink())));
                }
            });
        } else {
            holder.btnMap.setVisibility(View.GONE);
        }

        // ── Extra info ────────────────────────────────────────
        boolean hasOpenTime = !TextUtils.isEmpty(item.getOpenTime());
        boolean hasOffDay   = !TextUtils.isEmpty(item.getOffDay());

        // The open-24-hours flag takes precedence over any stored times and hides the off-day line
        // even when one is set.
        if (item.isOpen24Hours()) {
            holder.layoutExtraInfo.setVisibility(View.VISIBLE);
            holder.tvOpenTime.setText("⏰ ২৪ ঘণ্টা খোলা");
            holder.tvOffDay.setVisibility(View.GONE);
        } else if (hasOpenTime || hasOffDay) {
            holder.layoutExtraInfo.setVisibility(View.VISIBLE);
            // Joins the open and close times; for example, "9:00" and "17:00" become "⏰ 9:00 —
            // 17:00".
            holder.tvOpenTime.setText(
                    hasOpenTime ? "⏰ " + item.getOpenTime() + " — " + item.getCloseTime() : "");
            holder.tvOffDay.setText(hasOffDay ? "বন্ধ: " + item.getOffDay() : "");
            // When only an off day exists, the open-time line stays visible with empty text, while
            // the off-day line is collapsed whenever it is absent.
            holder.tvOffDay.setVisibility(hasOffDay ? View.VISIBLE : View.GONE);
        } else {
            holder.layoutExtraInfo.setVisibility(View.GONE);
        }

        // ── Card click ───────────────────────────────────────
        holder.itemView.setOnClickListener(v -> {
            // With no listener set, a card tap does nothing.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() { return list.size(); }

    // ── ViewHolder ────────────────────────────────────────────
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are found once per inflated layout. tvCategoryLabel and ivCategoryImage are
         * null-checked in onBindViewHolder, so layouts without them still bind.
         */
        TextView       tvCategoryIcon, tvCategoryLabel, tvName, tvAddress,
                tvPhone, tvOpenTime, tvOffDay;
        MaterialButton btnCall, btnMap;
        LinearLayout   layoutExtraInfo;
        ImageView      ivCategoryImage;

        ViewHolder(@NonNull View v) {
            super(v);
            tvCategoryIcon  = v.findViewById(R.id.tvCategoryIcon);
            tvCategoryLabel = v.findViewById(R.id.tvCategoryLabel);
            tvName          = v.findViewById(R.id.tvName);
            tvAddress       = v.findViewById(R.id.tvAddress);
            tvPhone         = v.findViewById(R.id.tvPhone);
            tvOpenTime      = v.findViewById(R.id.tvOpenTime);
            tvOffDay        = v.findViewById(R.id.tvOffDay);
            btnCall         = v.findViewById(R.id.btnCall);
            btnMap          = v.findViewById(R.id.btnMap);
            layoutExtraInfo = v.findViewById(R.id.layoutExtraInfo);
            ivCategoryImage = v.findViewById(R.id.ivCategoryImage);
        }
    }

    // ── Icon দাও category অনুযায়ী ──────────────────────────
    private String getIcon(String category) {
        // Maps the five known category keys to emoji. Null, any other key, or a key in different
        // letter case gets the generic fallback icon.
        if (category == null) return "📋";
        switch (category) {
            case "hospital":  return "🏥";
            case "doctor":    return "👨‍⚕️";
            case "pharmacy":  return "💊";
            case "ambulance": return "🚑";
            case "fire":      return "🚒";
            default:          return "📋";
        }
    }

    // ── Category নাম বাংলায় ──────────────────────────────────
    private String getCategoryName(String category) {
        // Returns the label for the five known keys. Any other value is returned unchanged, so a
        // new category still shows readable text.
        if (category == null) return "";
        switch (category) {
            case "hospital":  return "হাসপাতাল";
            case "doctor":    return "ডাক্তার";
            case "pharmacy":  return "ফার্মেসি";
            case "ambulance": return "এম্বুলেন্স";
            case "fire":      return "\u09ab\u09be\u09af\u09bc\u09be\u09b0";
            default:          return category;
        }
    }
}
