/*
 * Displays donors in a RecyclerView with search and category filtering, and sends row actions
 * either to listeners set from outside or straight to system intents. Two lists are kept:
 * donorListFull holds every donor last supplied, and donorList holds the subset currently shown.
 * Every filter rebuilds donorList from donorListFull and then redraws all rows. DonorViewHolder is
 * an inner class that reads the adapter's list and listener fields. The message button opens a
 * bottom sheet offering a chat link or SMS, and a guard keeps a second sheet from opening over the
 * first.
 */
package com.solrivo.blooddonors.ui.donors;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DonorAdapter extends RecyclerView.Adapter<DonorAdapter.DonorViewHolder> {

    public interface OnDonorClickListener {
        void onClick(Donor donor);
    }

    public interface OnCallClickListener {
        void onCallClick(Donor donor);
    }

    public interface OnMessageClickListener {
        void onMessageClick(Donor donor);
    }

    public interface OnSeeMoreClickListener {
        void onSeeMoreClick(Donor donor);
    }

    /**
     * Setting an approve listener is what makes the admin button row visible in bind.
     */
    public interface OnApproveClickListener { void onApproveClick(Donor donor); }
    public interface OnRejectClickListener { void onRejectClick(Donor donor); }
    public interface OnDeleteClickListener { void onDeleteClick(Donor donor); }
    public interface OnEditClickListener { void onEditClick(Donor donor); }

    /**
     * The rows currently shown; every filter method and updateList rebuild this list in place.
     */
    private List<Donor> donorList;
    /**
     * Every donor last supplied. The filters read it but never change it, so clearing a filter
     * restores the full set.
     */
    private final List<Donor> donorListFull;
    private OnDonorClickListener onItemClickListener;
    private OnCallClickListener onCallClickListener;
    private OnMessageClickListener onMessageClickListener;
    private OnSeeMoreClickListener onSeeMoreClickListener;
    private OnApproveClickListener onApproveClickListener;
    private OnRejectClickListener onRejectClickListener;
    private OnDeleteClickListener onDeleteClickListener;
    private OnEditClickListener onEditClickListener;

    /**
     * Each list is its own copy of the argument, so later changes to the caller's list don't reach
     * the adapter and filtering never disturbs the full list. The Donor objects themselves are
     * shared.
     */
    public DonorAdapter(List<Donor> donorList) {
        this.donorList = new ArrayList<>(donorList);
        this.donorListFull = new ArrayList<>(donorList);
    }

    public void setOnItemClickListener(OnDonorClickListener listener) { this.onItemClickListener = listener; }
    public void setOnCallClickListener(OnCallClickListener listener) { this.onCallClickListener = listener; }
    public void setOnMessageClickListener(OnMessageClickListener listener) { this.onMessageClickListener = listener; }
    public void setOnSeeMoreClickListener(OnSeeMoreClickListener listener) { this.onSeeMoreClickListener = listener; }
    public void setOnApproveClickListener(OnApproveClickListener l) { this.onApproveClickListener = l; }
    public void setOnRejectClickListener(OnRejectClickListener l) { this.onRejectClickListener = l; }
    public void setOnDeleteClickListener(OnDeleteClickListener l) { this.onDeleteClickListener = l; }
    public void setOnEditClickListener(OnEditClickListener l) { this.onEditClickListener = l; }

    @NonNull
    @Override
    public DonorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_donor, parent, false);
        return new DonorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DonorViewHolder holder, int position) {
        Donor donor = donorList.get(position);
        holder.bind(donor);
    }

    @Override
    public int getItemCount() { return donorList.size(); }

    /**
     * Same value as getItemCount; paired with getTotalCount so a caller can show a
     * shown-versus-total count.
     */
    public int getFilteredCount() { return donorList.size(); }

    public int getTotalCount() { return donorListFull.size(); }

    /**
     * Replaces both lists and drops any active filter. The new list's contents are copied, so the
     * caller keeps its own list.
     */
    public void updateList(List<Donor> newList) {
        donorListFull.clear();
        donorListFull.addAll(newList);
        donorList.clear();
        donorList.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * A null or blank query shows everyone. Otherwise the query is lowercased and trimmed, then
     * matched as a substring of name, blood group or mobile number, each lowercased the same way.
     * For example, " A+ " becomes "a+" and matches a donor whose group is "A+". Matching always
     * starts from donorListFull, so successive queries don't narrow each other.
     */
    public void filter(String query) {
        donorList.clear();
        if (query == null || query.trim().isEmpty()) {
            donorList.addAll(donorListFull);
        } else {
            String lowerCaseQuery = query.toLowerCase(Locale.getDefault()).trim();
            for (Donor donor : donorListFull) {
                if (contains(donor.getName(), lowerCaseQuery)
                        || contains(donor.getBloodGroup(), lowerCaseQuery)
                        || contains(donor.getMobileNumber(), lowerCaseQuery)) {
                    donorList.add(donor);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void clearFilter() {
        donorList.clear();
        donorList.addAll(donorListFull);
        notifyDataSetChanged();
    }

    /**
     * Only "available", "male" and "female", in any letter case, select donors. Any other value,
     * including null, leaves the shown list empty.
     */
    public void filterByCategory(String category) {
        donorList.clear();
        for (Donor donor : donorListFull) {
            boolean shouldAdd = false;
            if ("available".equalsIgnoreCase(category)) {
                shouldAdd = donor.isAvailable();
            } else if ("male".equalsIgnoreCase(category)) {
                shouldAdd = donor.isMale();
            } else if ("female".equalsIgnoreCase(category)) {
                shouldAdd = donor.isFemale();
            }
            if (shouldAdd) {
                donorList.add(donor);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only donors in the shown list are refreshed, so donors hidden by a filter are skipped.
     * Because both lists share the same Donor objects, the refreshed state also appears in
     * donorListFull.
     */
    public void updateDonationStatuses(Context context) {
        for (Donor donor : donorList) {
            if (donor != null) {
                donor.updateDonationStatus(context);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Null fields never match, which keeps donors with missing data out of search results.
     */
    private boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    /**
     * Holds the open message sheet. The dismiss listener resets it to null, and showMessageOptions
     * returns early while a sheet is showing, so repeated taps can't stack sheets.
     */
    private BottomSheetDialog bottomSheetDialog;

    private void showMessageOptions(Context context, String phoneNumber) {
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) return;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message_options, null);
        
        // Manual background setup
        TypedArray a = context.obtainStyledAttributes(new int[]{com.google.android.material.R.attr.colorSurface});
        // Takes colorSurface from the current theme and falls back to white when the attribute
        // isn't set.
        int color = a.getColor(0, android.graphics.Color.WHITE);
        a.recycle();
        
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // Converts 24 dp to pixels; at density 2.0 this is 48 px. The radii array lists x/y pairs
        // for top-left, top-right, bottom-right and bottom-left, so only the top corners are
        // rounded.
        float radius = 24 * context.getResources().getDisplayMetrics().density;
        shape.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        view.setBackground(shape);

        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        
        // Remove default background of BottomSheetDialog to show rounded corners
        View parent = (View) view.getParent();
        // The view has a parent only after setContentView, so this lookup must follow that call;
        // the null check skips the step when there is no parent.
        if (parent != null) {
            parent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        // The sheet listeners read the bottomSheetDialog field at click time, when it still holds
        // the sheet that is showing.
        view.findViewById(R.id.optionWhatsApp).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            try {
                // Keeps only the digits and puts 88 in front of a leading 0. For example, "(0)
                // 12-34" becomes "01234" and then "8801234".
                String number = phoneNumber.replaceAll("[^0-9]", "");
                if (number.startsWith("0")) number = "88" + number; 

                Intent intent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("https://wa.me/" + number));
                // Setting the package limits the intent to that one app. If the app isn't
                // installed, the launch throws ActivityNotFoundException and the app's store page
                // is opened by URL instead.
                intent.setPackage("com.whatsapp");
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
            }
        });

        view.findViewById(R.id.optionSms).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // The sms: URI with an sms_body extra fills the message with the blood_need_message
            // string. Unlike the chat option, the number is used unchanged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
            intent.putExtra("sms_body", context.getString(R.string.blood_need_message));
            try { context.startActivity(intent); }
            catch (ActivityNotFoundException e) { android.widget.Toast.makeText(context, R.string.error_open_link, android.widget.Toast.LENGTH_SHORT).show(); }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> bottomSheetDialog.dismiss());

        bottomSheetDialog.setOnDismissListener(dialog -> bottomSheetDialog = null);
        bottomSheetDialog.show();
    }

    /**
     * Inner rather than static, so it can read donorList and the listener fields of its adapter.
     */
    class DonorViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivImage;
        private final TextView tvName;
        private final TextView tvBloodGroup;
        private final TextView tvInfo;
        private final TextView tvStatus;
        private final TextView tvStatusUnavailable;
        private final TextView tvGenderMale;
        private final TextView tvGenderFemale;
        private final ImageView btnShare;
        private final LinearLayout btnCall;
        private final LinearLayout btnMessage;
        private final LinearLayout btnSeeMore;
        private final LinearLayout adminButtons;
        private final LinearLayout btnApprove, btnReject, btnDelete, btnEdit;

        DonorViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivDonorImage);
            tvName = itemView.findViewById(R.id.tvDonorName);
            tvBloodGroup = itemView.findViewById(R.id.tvDonorBloodGroup);
            tvInfo = itemView.findViewById(R.id.tvDonorInfo);
            tvStatus = itemView.findViewById(R.id.tvDonorStatus);
            tvStatusUnavailable = itemView.findViewById(R.id.tvDonorStatusUnavailable);
            tvGenderMale = itemView.findViewById(R.id.tvGenderMale);
            tvGenderFemale = itemView.findViewById(R.id.tvGenderFemale);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnCall = itemView.findViewById(R.id.btnCall);
            btnMessage = itemView.findViewById(R.id.btnMessage);
            btnSeeMore = itemView.findViewById(R.id.btnSeeMore);
            
            adminButtons = itemView.findViewById(R.id.adminButtons);
            btnApprove = itemView.findViewById(R.id.btnApprove);
            btnReject = itemView.findViewById(R.id.btnReject);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnEdit = itemView.findViewById(R.id.btnEdit);

            // This listener is set once per holder, so it looks up the donor by the holder's
            // binding position at click time. NO_POSITION comes back while the row is being
            // removed or rebound, and such clicks are ignored.
            itemView.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onClick(donorList.get(position));
                }
            });
        }

        /**
         * Runs on every reuse of a holder, so each visibility is set both ways and each button
         * listener is replaced with one that captures this donor, leaving nothing from the
         * previous donor.
         */
        void bind(Donor donor) {
            tvName.setText(donor.getName());
            tvBloodGroup.setText(donor.getBloodGroup());
            tvInfo.setText(donor.getShortInfo());

            String imageLink = donor.getImageLink();
            // Glide shows the placeholder while loading and crops the result to a circle. With no
            // link, the placeholder drawable is set directly instead.
            if (imageLink != null && !imageLink.isEmpty()) {
                Glide.with(ivImage.getContext())
                        .load(imageLink)
                        .placeholder(R.drawable.bg_avatar_circle)
                        .circleCrop()
                        .into(ivImage);
            } else {
                ivImage.setImageResource(R.drawable.bg_avatar_circle);
            }

            // A donor who is neither male nor female shows no gender label.
            if (donor.isMale()) {
                tvGenderMale.setVisibility(View.VISIBLE);
                tvGenderFemale.setVisibility(View.GONE);
            } else if (donor.isFemale()) {
                tvGenderMale.setVisibility(View.GONE);
                tvGenderFemale.setVisibility(View.VISIBLE);
            } else {
                tvGenderMale.setVisibility(View.GONE);
                tvGenderFemale.setVisibility(View.GONE);
            }

            if (donor.isAvailable()) {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatusUnavailable.setVisibility(View.GONE);
            } else {
                tvStatus.setVisibility(View.GONE);
                tvStatusUnavailable.setVisibility(View.VISIBLE);
            }

            // Shares a plain-text summary of name, group and phone through the system chooser.
            btnShare.setOnClickListener(v -> {
                String shareText = "Blood Donor: " + donor.getName() + "\n"
                        + "Group: " + donor.getBloodGroup() + "\n"
                        + "Phone: " + donor.getMobileNumber();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                v.getContext().startActivity(Intent.createChooser(sendIntent, "Share"));
            });

            btnCall.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + donor.getMobileNumber()));
                // On a device with no dialer, ActivityNotFoundException is raised and shown as a
                // toast.
                try { v.getContext().startActivity(intent); }
                catch (ActivityNotFoundException e) { android.widget.Toast.makeText(v.getContext(), R.string.error_open_link, android.widget.Toast.LENGTH_SHORT).show(); }
            });

            ivImage.setOnClickListener(v -> ImagePreviewDialog.show(v.getContext(), donor.getImageLink(), donor.getGender()));

            btnMessage.setOnClickListener(v -> showMessageOptions(v.getContext(), donor.getMobileNumber()));
            
            btnSeeMore.setOnClickListener(v -> {
                if (onSeeMoreClickListener != null) {
                    onSeeMoreClickListener.onSeeMoreClick(donor);
                }
            });

            // Only whether an approve listener is set decides whether the admin row is shown.
            if (adminButtons != null) {
                adminButtons.setVisibility(onApproveClickListener != null ? View.VISIBLE : View.GONE);
                if (btnApprove != null) btnApprove.setOnClickListener(v -> onApproveClickListener.onApproveClick(donor));
                if (btnReject != null) btnReject.setOnClickListener(v -> onRejectClickListener.onRejectClick(donor));
                if (btnDelete != null) btnDelete.setOnClickListener(v -> onDeleteClickListener.onDeleteClick(donor));
                if (btnEdit != null) btnEdit.setOnClickListener(v -> {
                    if (onEditClickListener != null) {
                        onEditClickListener.onEditClick(donor);
                    }
                });
            }
        }
    }
}
