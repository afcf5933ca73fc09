/*
 * Shows donation stories as cards in a RecyclerView, either as a full-width vertical list or as a
 * horizontal row of cards sized to 85% of the screen width. The adapter keeps its own list of
 * stories. bindStory fills every view of a card from one DonationStory and wires its clicks, which
 * go to an optional OnStoryInteractionListener or open a details bottom sheet. Like and comment
 * state lives on the story objects. updateLikeAt, updateCommentCountAt and the like button's
 * optimistic toggle all change the stored item and then redraw that row. setVertical must be
 * called before view holders are created, because orientation is read only in onCreateViewHolder.
 */
package com.solrivo.blooddonors.ui.story;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.DonationStory;
import com.solrivo.blooddonors.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DonationStoryAdapter extends RecyclerView.Adapter<DonationStoryAdapter.StoryViewHolder> {

    /**
     * A new list is built from the caller's list, but its elements are the caller's story objects,
     * so setter calls made here also change those objects for the caller.
     */
    private List<DonationStory> items;
    private final Context context;
    private OnStoryInteractionListener listener;
    /**
     * Read only in onCreateViewHolder, so changing it later affects only holders created
     * afterwards.
     */
    private boolean isVertical = false;

    /**
     * Every call site checks the listener for null first, so leaving it unset just drops these
     * events.
     */
    public interface OnStoryInteractionListener {
        void onLikeClick(DonationStory story, int position);
        void onCommentClick(DonationStory story, int position);
        void onAvatarClick(DonationStory story);
        void onPhotoClick(DonationStory story);
        void onStoryLongClick(DonationStory story);
    }

    public DonationStoryAdapter(List<DonationStory> items, Context context) {
        // A null list becomes an empty one, so items is never null after construction.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
        this.context = context;
    }

    public void setOnStoryInteractionListener(OnStoryInteractionListener listener) {
        this.listener = listener;
    }

    public void setVertical(boolean vertical) {
        this.isVertical = vertical;
    }

    public void updateList(List<DonationStory> newList) {
        // No diff is computed, so every visible row is rebound.
        this.items = newList != null ? new ArrayList<>(newList) : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void updateLikeAt(int position, boolean liked, int likeCount) {
        // Out-of-range positions are silently ignored, including the -1 that RecyclerView reports
        // for a holder no longer attached.
        if (position >= 0 && position < items.size()) {
            items.get(position).setLikedByMe(liked);
            items.get(position).setLikeCount(likeCount);
            // This adapter does not override the payload overload of onBindViewHolder, so the
            // default passes on to the two-argument version and the whole card is rebound.
            notifyItemChanged(position, "like");
        }
    }

    public void updateCommentCountAt(int position, int count) {
        if (position >= 0 && position < items.size()) {
            items.get(position).setCommentCount(count);
            notifyItemChanged(position, "comment");
        }
    }

    @NonNull
    @Override
    public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_donation_story, parent, false);

        // In vertical mode the card spans the full width and takes its height from its content.
        if (isVertical) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(params);
        } else {
            // 85% of the screen width
            int width = (int) (parent.getContext().getResources().getDisplayMetrics().widthPixels * 0.85f);
            // Example: a 1080 px wide screen gives a 918 px card, and its height fills the
            // horizontal RecyclerView.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            // Converts 4 dp to pixels; at density 2.75 this gives 11 px on each side.
            int margin = (int) (4 * parent.getContext().getResources().getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin);
            v.setLayoutParams(params);
            
            // Inner card for horizontal layout should match its parent height
            MaterialCardView card = v.findViewById(R.id.cardStory);
            if (card != null) {
                // The cast assumes that cardStory's parent in the item layout is a LinearLayout;
                // any other parent type throws ClassCastException here.
                android.widget.LinearLayout.LayoutParams cardParams = (android.widget.LinearLayout.LayoutParams) card.getLayoutParams();
                cardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                card.setLayoutParams(cardParams);
            }
        }
        return new StoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull StoryViewHolder holder, int position) {
        DonationStory story = items.get(position);
        bindStory(holder, story, position);
    }

    /**
     * Holders are recycled, so every visibility, text and listener is set in both branches;
     * otherwise values from the previously bound story would remain.
     */
    private void bindStory(StoryViewHolder h, DonationStory story, int position) {
        // ── Blood group badge ──────────────────────────────────
        h.tvBloodGroup.setText(story.getBloodGroupLabel());

        // ── Story photo ────────────────────────────────────────
        String photoUrl = story.getImageLink();
        // A null or empty URL hides the photo entirely rather than showing the placeholder
        // drawable.
        if (!TextUtils.isEmpty(photoUrl)) {
            h.ivPhoto.setVisibility(View.VISIBLE);
            Glide.with(context)
                .load(photoUrl)
                .apply(new RequestOptions()
                    .placeholder(R.drawable.bg_story_default)
                    .error(R.drawable.bg_story_default)
                    .centerCrop())
                .into(h.ivPhoto);
        } else {
            h.ivPhoto.setVisibility(View.GONE);
        }

        // ── Donor avatar ───────────────────────────────────────
        String donorImg = story.getDonorImage();
        // Without a donor image the avatar is replaced by the donor name's first character in
        // upper case, or "?" when the name is empty too.
        if (!TextUtils.isEmpty(donorImg)) {
            h.ivAvatar.setVisibility(View.VISIBLE);
            h.tvAvatarInitial.setVisibility(View.GONE);
            Glide.with(context).load(donorImg)
                .placeholder(R.drawable.bg_avatar_circle)
                .circleCrop()
                .into(h.ivAvatar);
        } else {
            h.ivAvatar.setVisibility(View.GONE);
            h.tvAvatarInitial.setVisibility(View.VISIBLE);
            String name = story.getDonorName();
            h.tvAvatarInitial.setText(!TextUtils.isEmpty(name)
                    ? String.valueOf(name.charAt(0)).toUpperCase() : "?");
        }

        // ── Metadata & Relative Time ──────────────────────────
        h.tvTimeAgo.setText(TextUtils.isEmpty(story.getCreatedAt()) ? "" : TimeUtils.timeAgo(story.getCreatedAt()));
        // An empty name, address or title each falls back to a fixed label.
        h.tvName.setText(TextUtils.isEmpty(story.getDonorName()) ? "রক্তদাতা" : story.getDonorName());
        h.tvAddress.setText(TextUtils.isEmpty(story.getDonorAddress()) ? "হাজরাবাড়ী" : story.getDonorAddress());
        h.tvTotalDonate.setText(String.valueOf(story.getTotalDonateInt()));

        // ── Content ────────────────────────────────────────────
        h.tvTitle.setText(TextUtils.isEmpty(story.getTitle()) ? "আমি রক্ত দিয়েছি!" : story.getTitle());

        h.tvDesc.setText(story.getDescription());
        // The description view is hidden when there is no text, so no blank gap is left.
        h.tvDesc.setVisibility(TextUtils.isEmpty(story.getDescription()) ? View.GONE : View.VISIBLE);

        h.tvHospital.setText(story.getHospital());
        h.chipHospital.setVisibility(TextUtils.isEmpty(story.getHospital()) ? View.GONE : View.VISIBLE);

        // ── Donation Date (yyyy-MM-dd → dd MMM yyyy) ──────────
        String rawDate = story.getDonationDate();
        // The all-zero date string is treated the same as a missing date.
        if (!TextUtils.isEmpty(rawDate) && !rawDate.equals("0000-00-00")) {
            try {
                // The input is parsed with Locale.US so the digits read the same on any device,
                // while the output month name follows the device locale, giving day, abbreviated
                // month and year.
                SimpleDateFormat inFmt  = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SimpleDateFormat outFmt = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                // parse throws ParseException when the text does not begin with a yyyy-MM-dd date;
                // the catch then shows the raw string unchanged.
                java.util.Date d = inFmt.parse(rawDate);
                if (d != null) {
                    h.tvDate.setText(outFmt.format(d));
                    h.tvDate.setVisibility(View.VISIBLE);
                } else {
                    h.tvDate.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Show the raw date string if parsing fails
                h.tvDate.setText(rawDate);
                h.tvDate.setVisibility(View.VISIBLE);
            }
        } else {
            h.tvDate.setVisibility(View.GONE);
        }

        // ── Like & Comment counts ────────────────────────────
        bindLikeState(h, story);
        bindCommentCount(h, story);

        // ── Click listeners ───────────────────────────────────
        h.card.setOnClickListener(v -> {
            // The sheet needs a support fragment manager, so a tap opens it only when the
            // adapter's context is a FragmentActivity; with any other context the tap does
            // nothing.
            if (context instanceof androidx.fragment.app.FragmentActivity) {
                DonationStoryDetailsBottomSheet sheet = DonationStoryDetailsBottomSheet.newInstance(story);
                // The like and comment callbacks read the holder's position when they fire, not
                // when they are registered, so a row that has moved is updated at its new index;
                // -1 is dropped by the update methods.
                sheet.setListeners(
                    s -> { if (listener != null) listener.onAvatarClick(s); },
                    s -> { if (listener != null) listener.onPhotoClick(s); },
                    (s, liked, count) -> updateLikeAt(h.getAdapterPosition(), liked, count),
                    (s, count) -> updateCommentCountAt(h.getAdapterPosition(), count)
                );
                sheet.show(((androidx.fragment.app.FragmentActivity) context).getSupportFragmentManager(), "StoryDetails");
            }
        });

        h.flAvatar.setOnClickListener(v -> { if (listener != null) listener.onAvatarClick(story); });
        h.ivPhoto.setOnClickListener(v -> { if (listener != null) listener.onPhotoClick(story); });

        h.btnLike.setOnClickListener(v -> {
            // Example: a liked story with 5 likes becomes unliked with 4 and an outline heart. The
            // story is changed and redrawn before the listener is called, so the listener sees the
            // new state.
            boolean currentlyLiked = story.isLikedByMe();
            // Optimistic toggle
            boolean newState = !currentlyLiked;
            if (currentlyLiked) story.decrementLikeCount();
            else story.incrementLikeCount();
            story.setLikedByMe(newState);
            bindLikeState(h, story);
            animateLike(h.ivLike);
            if (listener != null) {
                listener.onLikeClick(story, h.getAdapterPosition());
            }
        });

        h.btnComment.setOnClickListener(v -> {
            if (listener != null) listener.onCommentClick(story, h.getAdapterPosition());
        });
    }

    // ── Like state binding ────────────────────────────────────
    private void bindLikeState(StoryViewHolder h, DonationStory story) {
        int count = story.getLikeCount();
        // A count of zero or less shows a text label instead of a number.
        h.tvLikeCount.setText(count > 0 ? String.valueOf(count) : "পছন্দ");
        h.ivLike.setImageResource(story.isLikedByMe()
                ? R.drawable.ic_heart_filled
                : R.drawable.ic_heart_outline);
        // The "above" views are optional in the layout; when they are missing, findViewById
        // returned null, hence the check.
        if (h.tvLikeCountAbove != null) {
            h.tvLikeCountAbove.setText(String.valueOf(count));
        }
    }

    private void bindCommentCount(StoryViewHolder h, DonationStory story) {
        int c = story.getCommentCount();
        h.tvCommentCount.setText(c > 0 ? String.valueOf(c) : "মন্তব্য");
        if (h.tvCommentCountAbove != null) {
            // Unlike tvCommentCount, this line always shows the number, even zero, followed by a
            // label.
            h.tvCommentCountAbove.setText(String.valueOf(c) + " মন্তব্য");
        }
    }

    // ── Animations ────────────────────────────────────────────
    private void animateLike(ImageView iv) {
        AnimatorSet set = new AnimatorSet();
        // Scales the icon 1 to 1.5 and back to 1 on both axes at once over 250 ms, giving a short
        // pulse.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(iv, "scaleX", 1f, 1.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(iv, "scaleY", 1f, 1.5f, 1f);
        scaleX.setDuration(250);
        scaleY.setDuration(250);
        set.playTogether(scaleX, scaleY);
        set.start();
    }

    /**
     * A linear scan that returns the first index whose story id matches, or -1 when none matches.
     */
    public int findPositionById(int id) {
        if (items == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() { return items != null ? items.size() : 0; }

    // ── ViewHolder ────────────────────────────────────────────
    static class StoryViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        ImageView ivPhoto, ivAvatar, ivLike;
        TextView tvBloodGroup, tvTimeAgo, tvName, tvAddress, tvTotalDonate, tvTitle, tvDesc, tvHospital, tvDate, tvAvatarInitial;
        TextView tvLikeCount, tvCommentCount, tvLikeCountAbove, tvCommentCountAbove;
        FrameLayout flAvatar;
        LinearLayout chipHospital, btnLike, btnComment;

        StoryViewHolder(View v) {
            super(v);
            card        = v.findViewById(R.id.cardStory);
            ivPhoto     = v.findViewById(R.id.ivStoryPhoto);
            tvBloodGroup= v.findViewById(R.id.tvStoryBloodGroup);
            tvTimeAgo   = v.findViewById(R.id.tvTimeAgo);
            flAvatar    = v.findViewById(R.id.flAvatar);
            ivAvatar    = v.findViewById(R.id.ivDonorAvatar);
            tvAvatarInitial = v.findViewById(R.id.tvAvatarInitial);
            tvName      = v.findViewById(R.id.tvDonorName);
            tvAddress   = v.findViewById(R.id.tvDonorAddress);
            tvTotalDonate = v.findViewById(R.id.tvTotalDonate);
            tvTitle     = v.findViewById(R.id.tvStoryTitle);
            tvDesc      = v.findViewById(R.id.tvStoryDesc);
            tvHospital  = v.findViewById(R.id.tvHospital);
            tvDate      = v.findViewById(R.id.tvDonationDate);
            chipHospital= v.findViewById(R.id.chipHospital);
            btnLike     = v.findViewById(R.id.btnStoryLike);
            btnComment  = v.findViewById(R.id.btnStoryComment);
            ivLike      = v.findViewById(R.id.ivStoryLike);
            tvLikeCount = v.findViewById(R.id.tvStoryLikeCount);
            tvCommentCount = v.findViewById(R.id.tvStoryCommentCount);
            // These two ids may be absent from the layout, which leaves these fields null; the
            // bind methods check for that.
            tvLikeCountAbove = v.findViewById(R.id.tvLikeCountAbove);
            tvCommentCountAbove = v.findViewById(R.id.tvCommentCountAbove);
        }
    }
}
