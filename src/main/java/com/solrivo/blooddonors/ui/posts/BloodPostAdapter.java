/*
 * Renders a list of blood-request posts as cards, either in a horizontal carousel or a full-width
 * vertical list, and reports every tap to one OnPostActionListener. The adapter keeps its own copy
 * of the posts, replaced through updateList. It also holds the viewer's donor id and admin flag,
 * which decide on each bind which actions a card shows: call, edit and delete, approve and reject,
 * or got blood. onCreateViewHolder sizes the card from the vertical flag. onBindViewHolder fills
 * text, images and buttons from one post. formatRequiredDate and getRelativeTimeAgo turn stored
 * date strings into display text and fall back to fixed labels or the raw value when parsing
 * fails.
 */
package com.solrivo.blooddonors.ui.posts;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.BloodPost;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BloodPostAdapter extends RecyclerView.Adapter<BloodPostAdapter.PostViewHolder> {

    /**
     * Callbacks for card actions; each receives the bound post. Every click handler checks for a
     * null listener, so taps before setOnPostActionListener do nothing.
     */
    public interface OnPostActionListener {
        void onPosterAvatarClick(BloodPost post);
        void onCallClick(BloodPost post);
        void onShareClick(BloodPost post);
        void onEditClick(BloodPost post);
        void onDeleteClick(BloodPost post);
        void onApproveClick(BloodPost post);
        void onRejectClick(BloodPost post);
        void onGotBloodClick(BloodPost post);
        void onPostClick(BloodPost post);
    }

    /**
     * Owned copy of the posts; both constructors and updateList copy into it, so later changes to
     * the caller's list are not seen until updateList is called again.
     */
    private final List<BloodPost> postList;
    private OnPostActionListener postActionListener;
    /**
     * -1 means no signed-in donor; ownership needs an id above zero, so neither this default nor 0
     * matches any post.
     */
    private int currentDonorId = -1;
    private boolean currentUserAdmin = false;
    /**
     * Read only in onCreateViewHolder, so changing it affects only holders created afterwards, not
     * cards already on screen.
     */
    private boolean isVertical = false;

    public BloodPostAdapter(List<BloodPost> postList) {
        this.postList = postList != null ? new ArrayList<>(postList) : new ArrayList<>();
    }

    public BloodPostAdapter(List<BloodPost> postList, boolean isVertical) {
        this.postList = postList != null ? new ArrayList<>(postList) : new ArrayList<>();
        this.isVertical = isVertical;
    }

    public void setVertical(boolean vertical) {
        this.isVertical = vertical;
    }

    public void setOnPostActionListener(OnPostActionListener listener) {
        this.postActionListener = listener;
    }

    /**
     * Does not refresh the list by itself; visible cards keep their old buttons until they are
     * bound again, for example after updateList.
     */
    public void setCurrentUser(int donorId, boolean isAdmin) {
        this.currentDonorId = donorId;
        this.currentUserAdmin = isAdmin;
    }

    /**
     * Clears and refills the same list object, then redraws every row, because no per-item change
     * notifications are computed; a null list leaves the adapter empty.
     */
    public void updateList(List<BloodPost> newList) {
        postList.clear();
        if (newList != null) {
            postList.addAll(newList);
        }
        notifyDataSetChanged();
    }

    public int getPostCount() {
        return postList.size();
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_blood_post, parent, false);
        
        // Dynamically calculate width for carousel mode, or fit full width for vertical mode
        if (isVertical) {
            // Vertical mode: full width, height from content, 28 px below each card (setMargins
            // takes pixels, not dp).
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // add bottom spacing
            params.setMargins(0, 0, 0, 28);
            view.setLayoutParams(params);
        } else {
            // Carousel mode: each card takes 85% of the screen width so the next card peeks in,
            // e.g. 1080 px wide gives (int)(1080 × 0.85) = 918 px, plus 24 px right and 8 px
            // bottom margins.
            int screenWidth = parent.getContext().getResources().getDisplayMetrics().widthPixels;
            int cardWidth = (int) (screenWidth * 0.85);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    cardWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // add horizontal spacing margins
            params.setMargins(0, 0, 24, 8);
            view.setLayoutParams(params);
        }

        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        // Every view state below is set in both branches because holders are recycled; a branch
        // that only showed a view would leave a previous post's buttons or image on a reused card.
        BloodPost post = postList.get(position);
        Context context = holder.itemView.getContext();

        // 1. Header info
        holder.tvPosterName.setText(nonEmpty(post.getPosterName(), context.getString(R.string.donor_name_placeholder)));

        // Time ago formatting using created_at if available
        String createdAt = post.getCreatedAt();
        // A non-blank created_at is rendered relative to now; otherwise the post's own time-ago
        // text is used, or an empty string.
        if (!isEmpty(createdAt)) {
            String relativeTime = getRelativeTimeAgo(createdAt);
            holder.tvPostTime.setText(relativeTime);
        } else {
            holder.tvPostTime.setText(nonEmpty(post.getTimeAgo(), ""));
        }

        // Poster avatar
        String posterImage = post.getPosterImage();
        // A blank avatar URL sets the placeholder directly; a URL is loaded through Glide with the
        // same drawable as placeholder and error image, cropped to a circle.
        if (!isEmpty(posterImage)) {
            Glide.with(context)
                    .load(posterImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_avatar_circle)
                    .error(R.drawable.bg_avatar_circle)
                    .circleCrop()
                    .into(holder.ivPosterAvatar);
        } else {
            holder.ivPosterAvatar.setImageResource(R.drawable.bg_avatar_circle);
        }

        holder.ivPosterAvatar.setOnClickListener(v -> {
            if (postActionListener != null) postActionListener.onPosterAvatarClick(post);
        });

        // Status label
        boolean isActive = "active".equalsIgnoreCase(post.getStatus());
        // Status matching ignores case, and a null status makes both flags false, so the label is
        // hidden. Active uses a string resource, while the pending label is a literal.
        boolean isPending = "pending".equalsIgnoreCase(post.getStatus());
        
        if (isActive) {
            holder.tvPostStatus.setText(context.getString(R.string.status_urgent));
            holder.tvPostStatus.setVisibility(View.VISIBLE);
            holder.tvPostStatus.setBackgroundResource(R.drawable.bg_status_active);
        } else if (isPending) {
            holder.tvPostStatus.setText("পেন্ডিং");
            holder.tvPostStatus.setVisibility(View.VISIBLE);
            holder.tvPostStatus.setBackgroundResource(R.drawable.bg_status_pending);
        } else {
            holder.tvPostStatus.setVisibility(View.GONE);
        }

        // Pending banner is shown only to admins for pending posts
        if (currentUserAdmin && isPending) {
            // The banner and the other null-checked views may be absent from the inflated layout;
            // views without this check must exist, or binding throws.
            if (holder.layoutPendingBanner != null) {
                holder.layoutPendingBanner.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.layoutPendingBanner != null) {
                holder.layoutPendingBanner.setVisibility(View.GONE);
            }
        }

        // 2. Body details
        holder.tvBloodGroup.setText(nonEmpty(post.getBloodGroup(), "?"));
        // Blank fields fall back to resource labels, and a blank blood group shows "?".
        holder.tvPatientName.setText(nonEmpty(post.getPatientName(), context.getString(R.string.detail_na)));
        holder.tvHospital.setText(nonEmpty(post.getHospital(), context.getString(R.string.label_hospital)));
        holder.tvLocation.setText(nonEmpty(post.getLocation(), context.getString(R.string.label_location)));

        // Required date formatting based on URGENT / NORMAL / concrete date return configurations
        holder.tvRequiredDate.setText(formatRequiredDate(post, context));

        // A blank unit count is shown as 1, followed by the units label.
        holder.tvUnitsNeeded.setText(nonEmpty(post.getUnitsNeeded(), "1") + " " + context.getString(R.string.label_units_unit));

        // Description
        String desc = post.getDescription();
        if (!isEmpty(desc)) {
            holder.tvDescription.setText(desc);
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.layoutDescription.setVisibility(View.VISIBLE);
        } else {
            holder.tvDescription.setVisibility(View.GONE);
            holder.layoutDescription.setVisibility(View.GONE);
        }

        // Post Image
        String imageLink = post.getImageLink();
        // The image card is hidden when there is no link; a tap on the image opens a preview of
        // the same link.
        if (!isEmpty(imageLink)) {
            holder.cardPostImage.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(imageLink)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.ivPostImage);
            holder.ivPostImage.setOnClickListener(v -> ImagePreviewDialog.show(context, imageLink, ""));
        } else {
            holder.cardPostImage.setVisibility(View.GONE);
        }

        // 3. Set Action icons visibility based on ownership
        boolean isOwnerOfPost = currentDonorId > 0 && post.getDonorId() == currentDonorId;
        // Admins can manage every post; other viewers only posts whose donor id equals theirs.
        boolean isManageable = currentUserAdmin || isOwnerOfPost;
        boolean isFulfilled = "fulfilled".equalsIgnoreCase(post.getStatus());

        // Call is visible for active posts, owners and admins; Edit/Delete for owners and admins
        holder.btnCall.setVisibility(isActive || isOwnerOfPost || currentUserAdmin ? View.VISIBLE : View.GONE);
        // Call shows for active posts and always for owners and admins; a fulfilled post seen by
        // someone else has no call button.
        holder.btnCall.setOnClickListener(v -> {
            if (postActionListener != null) postActionListener.onCallClick(post);
        });

        holder.btnShare.setOnClickListener(v -> {
            if (postActionListener != null) postActionListener.onShareClick(post);
        });

        if (isManageable) {
            holder.btnEdit.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.VISIBLE);
            if (holder.dividerEdit != null) holder.dividerEdit.setVisibility(View.VISIBLE);
            if (holder.dividerDelete != null) holder.dividerDelete.setVisibility(View.VISIBLE);
            
            // Edit and delete listeners are attached only while the buttons are visible.
            holder.btnEdit.setOnClickListener(v -> {
                if (postActionListener != null) postActionListener.onEditClick(post);
            });
            holder.btnDelete.setOnClickListener(v -> {
                if (postActionListener != null) postActionListener.onDeleteClick(post);
            });
        } else {
            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
            if (holder.dividerEdit != null) holder.dividerEdit.setVisibility(View.GONE);
            if (holder.dividerDelete != null) holder.dividerDelete.setVisibility(View.GONE);
        }

        // Approve / Reject review actions (visible only to Admin for pending requests)
        if (currentUserAdmin && isPending) {
            // Approve and reject appear together with their divider only when an admin views a
            // pending post.
            if (holder.btnApprove != null) holder.btnApprove.setVisibility(View.VISIBLE);
            if (holder.btnReject != null) holder.btnReject.setVisibility(View.VISIBLE);
            if (holder.dividerReject != null) holder.dividerReject.setVisibility(View.VISIBLE);
            if (holder.btnApprove != null) {
                holder.btnApprove.setOnClickListener(v -> {
                    if (postActionListener != null) postActionListener.onApproveClick(post);
                });
            }
            if (holder.btnReject != null) {
                holder.btnReject.setOnClickListener(v -> {
                    if (postActionListener != null) postActionListener.onRejectClick(post);
                });
            }
        } else {
            if (holder.btnApprove != null) holder.btnApprove.setVisibility(View.GONE);
            if (holder.btnReject != null) holder.btnReject.setVisibility(View.GONE);
            if (holder.dividerReject != null) holder.dividerReject.setVisibility(View.GONE);
        }

        // Card click listener
        holder.itemView.setOnClickListener(v -> {
            // Tapping anywhere else on the card reports a general post click.
            if (postActionListener != null) postActionListener.onPostClick(post);
        });

        // "Got blood" action, shown only to the post owner until the post is fulfilled
        if (isOwnerOfPost && !isFulfilled) {
            // Only the owner sees got blood, and only while the status is not fulfilled; an admin
            // who does not own the post never sees it.
            holder.btnGotBlood.setVisibility(View.VISIBLE);
            if (holder.dividerGotBlood != null) holder.dividerGotBlood.setVisibility(View.VISIBLE);
            holder.btnGotBlood.setOnClickListener(v -> {
                if (postActionListener != null) postActionListener.onGotBloodClick(post);
            });
        } else {
            holder.btnGotBlood.setVisibility(View.GONE);
            if (holder.dividerGotBlood != null) holder.dividerGotBlood.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Same count as getPostCount.
        return postList.size();
    }

    private String nonEmpty(String val, String fallback) {
        // Returns the value unchanged (untrimmed) unless it is null or whitespace only.
        return !isEmpty(val) ? val : fallback;
    }

    private boolean isEmpty(String val) {
        return val == null || val.trim().isEmpty();
    }

    /**
     * Resolves display text in a fixed order: a preformatted value wins, then blank input or the
     * keywords normal, urgent and emergency give the "soon" label, then the parse attempts below,
     * then a short-string check, and finally the raw text.
     */
    private String formatRequiredDate(BloodPost post, Context context) {
        if (!isEmpty(post.getRequiredDateFormatted())) {
            return post.getRequiredDateFormatted();
        }

        String reqDate = post.getRequiredDate();
        if (isEmpty(reqDate)) {
            return context.getString(R.string.label_soon);
        }

        // The keyword check lowercases with the device locale and ignores surrounding spaces, so "
        // URGENT " also gives the "soon" label.
        String lower = reqDate.toLowerCase(Locale.getDefault()).trim();
        if (lower.equals("normal") || lower.equals("urgent") || lower.equals("emergency")) {
            return context.getString(R.string.label_soon);
        }

        // SimpleDateFormat.parse(String) accepts a matching prefix and ignores trailing text, so
        // the longer year-first patterns must come before "yyyy-MM-dd". A year-first value whose
        // time fits no earlier pattern is still accepted by its date prefix and shown at midnight,
        // e.g. "at 12:00 AM" in an English locale.
        String[] formats = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd",
                "dd-MM-yyyy HH:mm",
                "dd/MM/yyyy HH:mm"
        };

        // A new formatter per attempt and per call; the first pattern that parses decides the
        // result, which is printed in the device locale and time zone with a 12-hour clock.
        for (String f : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
                // Strict, so a day-first date is not misread by a year-first pattern; a literal
                // Z marks UTC.
                sdf.setLenient(false);
                // Patterns without the literal Z, including the numeric offset pattern, parse in
                // the device's default zone, or in the parsed offset for the "Z" letter.
                if (f.endsWith("'Z'")) sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(reqDate);
                if (d != null) {
                    SimpleDateFormat out = new SimpleDateFormat("dd MMMM, yyyy, 'at' hh:mm a", Locale.getDefault());
                    return out.format(d);
                }
            } catch (Exception ignored) {}
        }

        try {
            // Last parse attempt: T becomes a space and every Z is dropped, then the default
            // lenient formatter tries the space-separated form, so a value ending in Z is read in
            // local time here.
            String cleaned = reqDate.replace("T", " ").replace("Z", "").trim();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date d = sdf.parse(cleaned);
            if (d != null) {
                SimpleDateFormat out = new SimpleDateFormat("dd MMMM, yyyy, 'at' hh:mm a", Locale.getDefault());
                return out.format(d);
            }
        } catch (Exception ignored) {}

        // Unparsed text of five characters or fewer, e.g. "12:00", gives the "soon" label; longer
        // unparsed text is shown as is.
        if (reqDate.length() <= 5) {
            return context.getString(R.string.label_soon);
        }
        return reqDate;
    }

    /**
     * Expects exactly "yyyy-MM-dd HH:mm:ss" in the device zone and reports the gap to now in whole
     * units, at least minutes. For example, 90 minutes earlier gives one hour, because counts are
     * truncated. Text that cannot be parsed is returned unchanged, after a stack trace is logged.
     */
    private String getRelativeTimeAgo(String dateString) {
        if (isEmpty(dateString)) return "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date createdAt = sdf.parse(dateString);
            if (createdAt != null) {
                return DateUtils.getRelativeTimeSpanString(
                        createdAt.getTime(),
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE
                ).toString();
            }
            return dateString;
        } catch (Exception e) {
            e.printStackTrace();
            return dateString;
        }
    }

    /**
     * ViewHolder caching the item views
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        /**
         * References looked up once per inflated card; fields for views missing from the layout
         * stay null.
         */
        MaterialCardView card;
        LinearLayout layoutPendingBanner;
        ImageView ivPosterAvatar;
        TextView tvPosterName, tvPostTime, tvPostStatus;
        TextView tvBloodGroup, tvPatientName, tvHospital, tvLocation, tvUnitsNeeded, tvRequiredDate, tvDescription;
        LinearLayout layoutDescription;
        MaterialCardView cardPostImage;
        ImageView ivPostImage;
        LinearLayout btnCall, btnShare, btnDelete, btnEdit;
        View dividerDelete, dividerEdit;
        View dividerReject;
        LinearLayout btnApprove, btnReject;
        LinearLayout btnGotBlood;
        View dividerGotBlood;

        PostViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cardRoot);
            layoutPendingBanner = itemView.findViewById(R.id.layoutPendingBanner);
            ivPosterAvatar = itemView.findViewById(R.id.ivPosterAvatar);
            tvPosterName = itemView.findViewById(R.id.tvPosterName);
            tvPostTime = itemView.findViewById(R.id.tvPostTime);
            tvPostStatus = itemView.findViewById(R.id.tvPostStatus);
            
            tvBloodGroup = itemView.findViewById(R.id.tvBloodGroup);
            tvPatientName = itemView.findViewById(R.id.tvPatientName);
            tvHospital = itemView.findViewById(R.id.tvHospital);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvUnitsNeeded = itemView.findViewById(R.id.tvUnitsNeeded);
            tvRequiredDate = itemView.findViewById(R.id.tvRequiredDate);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            layoutDescription = itemView.findViewById(R.id.layoutDescription);
            
            cardPostImage = itemView.findViewById(R.id.cardPostImage);
            ivPostImage = itemView.findViewById(R.id.ivPostImage);
            
            btnCall = itemView.findViewById(R.id.btnCall);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            dividerDelete = itemView.findViewById(R.id.dividerDelete);
            dividerEdit = itemView.findViewById(R.id.dividerEdit);
            
            dividerReject = itemView.findViewById(R.id.dividerReject);
            btnApprove = itemView.findViewById(R.id.btnApprove);
            btnReject = itemView.findViewById(R.id.btnReject);
            btnGotBlood = itemView.findViewById(R.id.btnGotBlood);
            dividerGotBlood = itemView.findViewById(R.id.dividerGotBlood);
        }
    }
}
