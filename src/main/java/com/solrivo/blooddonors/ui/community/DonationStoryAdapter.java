/*
 * Shows blood donation stories as cards in a RecyclerView, either as a full-width vertical feed or
 * as a horizontal strip of cards 85% of the screen wide, depending on a flag read when view
 * holders are created. The adapter keeps its own copy of the story list. A full bind fills every
 * view and wires its click handlers, while a bind with any payload refreshes only the like and
 * comment counters. Like clicks change the story object in place before reporting to the listener.
 * Tapping a card opens a details bottom sheet whose like and comment callbacks write back into the
 * same story and refresh its row.
 */
package com.solrivo.blooddonors.ui.community;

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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.DonationStory;
import com.solrivo.blooddonors.ui.story.DonationStoryDetailsBottomSheet;
import com.solrivo.blooddonors.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class DonationStoryAdapter extends RecyclerView.Adapter<DonationStoryAdapter.StoryViewHolder> {

    /**
     * Callbacks to the host screen; every call site checks for a null listener, so events are
     * dropped while none is set.
     */
    public interface OnStoryInteractionListener {
        void onLikeClick(DonationStory story, int position);

        void onCommentClick(DonationStory story, int position);

        void onPhotoClick(DonationStory story);

        void onAvatarClick(DonationStory story);

        void onStoryLongClick(DonationStory story);
    }

    /**
     * Replaced wholesale by updateList and copied from the caller's list, so later changes to that
     * list don't show until the next updateList; the story objects themselves are shared, so
     * in-place like and comment edits also reach the caller's objects.
     */
    private List<DonationStory> stories;
    /**
     * Read only in onCreateViewHolder, so it must be set before holders are created; holders that
     * already exist keep their old layout.
     */
    private boolean isVertical = false;
    /**
     * Used for the Glide loads; the card click handler uses the clicked view's context instead,
     * since it needs a FragmentActivity.
     */
    private final Context context;
    private OnStoryInteractionListener listener;

    public void setOnStoryInteractionListener(OnStoryInteractionListener listener) {
        this.listener = listener;
    }

    public DonationStoryAdapter(List<DonationStory> stories, Context context) {
        this.stories = stories != null ? new ArrayList<>(stories) : new ArrayList<>();
        this.context = context;
    }

    public void setVertical(boolean isVertical) {
        this.isVertical = isVertical;
    }

    public void updateList(List<DonationStory> newList) {
        // A null list gives an empty adapter; notifyDataSetChanged rebinds every visible row
        // without item animations.
        this.stories = newList != null ? new ArrayList<>(newList) : new ArrayList<>();
        notifyDataSetChanged();
    }

    /** Update like state at a specific position without full rebind */
    public void updateLikeAt(int position, boolean liked, int likeCount) {
        // Out-of-range positions are ignored. The "like" payload routes to the partial bind, so
        // only the heart and counters refresh and no image is reloaded; for example,
        // updateLikeAt(3, true, 12) marks story 3 liked and shows 12.
        if (position >= 0 && position < stories.size()) {
            stories.get(position).setLikedByMe(liked);
            stories.get(position).setLikeCount(likeCount);
            notifyItemChanged(position, "like");
        }
    }

    /** Update comment count at a specific position */
    public void updateCommentCountAt(int position, int commentCount) {
        // Same bounds rule as updateLikeAt; the "comment" payload also takes the partial bind
        // path.
        if (position >= 0 && position < stories.size()) {
            stories.get(position).setCommentCount(commentCount);
            notifyItemChanged(position, "comment");
        }
    }

    @NonNull
    @Override
    public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the inflated layout
        // params are replaced below.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_donation_story, parent, false);

        // Vertical feed: full width, height wraps the content and margins are zeroed.
        if (isVertical) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
        } else {
            // On a 1080-pixel-wide screen this gives 918-pixel cards, so the next card shows at
            // the edge; MATCH_PARENT height makes every card in the strip as tall as the list.
            int cardWidth = (int) (parent.getContext().getResources().getDisplayMetrics().widthPixels * 0.85f);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    cardWidth,
                    RecyclerView.LayoutParams.MATCH_PARENT
            );
            // 4dp converted to pixels; at density 2.75 this is 11 pixels on each side.
            int margin = (int) (4 * parent.getContext().getResources().getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);

            MaterialCardView card = view.findViewById(R.id.cardStory);
            if (card != null) {
                // The cast relies on the card's parent in the layout being a LinearLayout;
                // stretching the card lets it fill the full-height item.
                LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.getLayoutParams();
                cardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                card.setLayoutParams(cardParams);

                // MaterialCardView is a FrameLayout, so its child carries FrameLayout params; that
                // child is stretched only when it is a LinearLayout.
                View inner = card.getChildAt(0);
                if (inner instanceof LinearLayout) {
                    FrameLayout.LayoutParams innerParams = (FrameLayout.LayoutParams) inner.getLayoutParams();
                    innerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    inner.setLayoutParams(innerParams);
                }
            }
        }

        return new StoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StoryViewHolder holder, int position) {
        DonationStory story = stories.get(position);
        bindStory(holder, story, position);
    }

    @Override
    public void onBindViewHolder(@NonNull StoryViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Any non-empty payload, whatever its value, refreshes both like and comment views; an
        // empty list goes through super, which calls the two-argument onBindViewHolder for a full
        // bind.
        if (!payloads.isEmpty()) {
            // Only update like and comment state
            DonationStory story = stories.get(position);
            bindLikeState(holder, story);
            bindCommentCount(holder, story);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Visibility is set on both branches of each check because holders are recycled; otherwise a
     * view hidden for one story would stay hidden when the holder shows the next.
     */
    private void bindStory(StoryViewHolder holder, DonationStory story, int position) {
        holder.tvBloodGroup.setText(story.getBloodGroupLabel());

        // Story photo
        String imgSrc = story.getImageLink();
        if (!TextUtils.isEmpty(imgSrc)) {
            holder.ivPhoto.setVisibility(View.VISIBLE);
            // Glide cancels an earlier request for the same ImageView, so a recycled holder
            // doesn't show the previous story's photo once loading starts.
            Glide.with(context)
                    .load(imgSrc)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.bg_story_default)
                            .error(R.drawable.bg_story_default)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.ivPhoto);
        } else {
            holder.ivPhoto.setVisibility(View.GONE);
        }

        // Load donor avatar from profile image
        String donorImage = story.getDonorImage();
        if (!TextUtils.isEmpty(donorImage)) {
            holder.ivAvatar.setVisibility(View.VISIBLE);
            holder.tvAvatarInitial.setVisibility(View.GONE);
            Glide.with(context)
                    .load(donorImage)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.bg_avatar_circle)
                            .error(R.drawable.bg_avatar_circle)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .circleCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.ivAvatar);
        } else {
            holder.ivAvatar.setVisibility(View.GONE);
            if (holder.tvAvatarInitial != null) {
                holder.tvAvatarInitial.setVisibility(View.VISIBLE);
                String name = story.getDonorName();
                // A name such as "rahim" gives "R"; a null or empty name gives "?".
                String initial = (name != null && !name.isEmpty()) ? String.valueOf(name.charAt(0)).toUpperCase() : "?";
                holder.tvAvatarInitial.setText(initial);
            }
        }

        // Time ago
        String timeAgo = TextUtils.isEmpty(story.getCreatedAt()) ? "" : TimeUtils.timeAgo(story.getCreatedAt());
        // An empty created-at skips TimeUtils entirely; an empty result hides the view.
        holder.tvTimeAgo.setText(timeAgo);
        holder.tvTimeAgo.setVisibility(TextUtils.isEmpty(timeAgo) ? View.GONE : View.VISIBLE);

        // Fixed fallback texts stand in when the donor name, address or title is empty.
        holder.tvName.setText(TextUtils.isEmpty(story.getDonorName()) ? "রক্তদাতা" : story.getDonorName());
        holder.tvAddress.setText(TextUtils.isEmpty(story.getDonorAddress()) ? "হাজরাবাড়ী" : story.getDonorAddress());
        holder.tvTotalDonate.setText(String.valueOf(story.getTotalDonateInt()));
        holder.tvTitle.setText(TextUtils.isEmpty(story.getTitle()) ? "আমি রক্ত দিয়েছি!" : story.getTitle());

        if (!TextUtils.isEmpty(story.getDescription())) {
            holder.tvDesc.setText(story.getDescription());
            holder.tvDesc.setVisibility(View.VISIBLE);
        } else {
            holder.tvDesc.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(story.getHospital())) {
            holder.tvHospital.setText(story.getHospital());
            holder.chipHospital.setVisibility(View.VISIBLE);
        } else {
            holder.chipHospital.setVisibility(View.GONE);
        }

        // The donation date is used as it is; otherwise the first 10 characters of created-at are
        // used, and Math.min keeps a shorter string whole, so a 7-character value is shown in
        // full.
        String dateStr = "";
        if (!TextUtils.isEmpty(story.getDonationDate())) {
            dateStr = story.getDonationDate();
        } else if (!TextUtils.isEmpty(story.getCreatedAt())) {
            dateStr = story.getCreatedAt().substring(0, Math.min(10, story.getCreatedAt().length()));
        }
        if (!TextUtils.isEmpty(dateStr)) {
            holder.tvDate.setText(dateStr);
            holder.tvDate.setVisibility(View.VISIBLE);
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

        // ✅ ইন্টারঅ্যাকশন সেটআপ
        bindLikeState(holder, story);
        bindCommentCount(holder, story);

        // The handlers capture this bind's story and holder; each bind replaces them, so a
        // recycled holder never acts on an earlier story.
        holder.card.setOnClickListener(v -> {
            Context context = v.getContext();
            // When the view's context is not a FragmentActivity, the tap does nothing.
            if (context instanceof FragmentActivity) {
                DonationStoryDetailsBottomSheet bottomSheet = DonationStoryDetailsBottomSheet.newInstance(story);
                bottomSheet.setListeners(
                        s -> {
                            if (listener != null) listener.onAvatarClick(s);
                        },
                        s -> {
                            if (listener != null) listener.onPhotoClick(s);
                        },
                        (s, isLiked, likeCount) -> {
                            s.setLikedByMe(isLiked);
                            s.setLikeCount(likeCount);
                            // The position is read when the bottom sheet reports back, not when
                            // the click happened, because the item may have moved or been removed
                            // meanwhile. The story object is updated even when the refresh is
                            // skipped. The like goes on to the server as a like in the list does.
                            int adapterPos = holder.getAdapterPosition();
                            if (adapterPos != RecyclerView.NO_POSITION) {
                                notifyItemChanged(adapterPos, "like");
                                if (listener != null) listener.onLikeClick(s, adapterPos);
                            }
                        },
                        (s, commentCount) -> {
                            s.setCommentCount(commentCount);
                            int adapterPos = holder.getAdapterPosition();
                            if (adapterPos != RecyclerView.NO_POSITION) {
                                notifyItemChanged(adapterPos, "comment");
                            }
                        }
                );
                // The sheet is shown with the tag "StoryDetails".
                bottomSheet.show(((FragmentActivity) context).getSupportFragmentManager(), "StoryDetails");
            }
        });

        // The long click is consumed only when a listener exists; returning false tells the view
        // the click was not handled.
        holder.card.setOnLongClickListener(v -> {
            if (listener != null) { listener.onStoryLongClick(story); return true; }
            return false;
        });

        holder.flAvatar.setOnClickListener(v -> {
            if (listener != null) listener.onAvatarClick(story);
        });

        holder.ivPhoto.setOnClickListener(v -> {
            if (listener != null) listener.onPhotoClick(story);
        });

        // ✅ LIKE — instant feedback, optimistic UI
        holder.btnLike.setOnClickListener(v -> {
            // A click on a holder that is being removed has no position and is ignored.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // The story is changed and redrawn before the listener hears of it; for example, 5
            // likes not liked becomes 6 liked with a filled heart. Nothing here undoes the change,
            // but updateLikeAt can write a corrected state back.
            boolean nowLiked = !story.isLikedByMe();
            if (nowLiked) story.incrementLikeCount(); else story.decrementLikeCount();
            story.setLikedByMe(nowLiked);
            // The row is redrawn directly rather than through notifyItemChanged, so the animation
            // below runs on the view that stays on screen.
            bindLikeState(holder, story);
            animateLike(holder.ivLike);
            if (listener != null) listener.onLikeClick(story, pos);
        });

        // কমেন্ট  
        holder.btnComment.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // The position is read when the click happens, like the like button, so it reflects
            // any moves since the bind.
            if (listener != null) listener.onCommentClick(story, pos);
        });
    }

    /**
     * Zero likes shows a word label in place of "0", while the overlay counter shows the bare
     * number even at zero; 7 likes shows "7" in both.
     */
    private void bindLikeState(StoryViewHolder holder, DonationStory story) {
        int likes = story.getLikeCount();
        holder.tvLikeCount.setText(likes > 0 ? String.valueOf(likes) : "পছন্দ");
        holder.ivLike.setImageResource(
                story.isLikedByMe() ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline
        );
        // ইমেজ ওভারলে র উপরে ও লাইক কাউন্ট দেখায়
        if (holder.tvLikeCountAbove != null) {
            holder.tvLikeCountAbove.setText(String.valueOf(likes));
        }
    }

    /**
     * Zero comments shows a word label; the overlay always shows the number followed by a label,
     * such as "3" with the label appended.
     */
    private void bindCommentCount(StoryViewHolder holder, DonationStory story) {
        int comments = story.getCommentCount();
        holder.tvCommentCount.setText(comments > 0 ? String.valueOf(comments) : "মন্তব্য");
        // ইমেজ ওভারলে র উপরে ও কমেন্ট কাউন্ট দেখায়
        if (holder.tvCommentCountAbove != null) {
            holder.tvCommentCountAbove.setText(comments + " মন্তব্য");
        }
    }

    private void animateLike(ImageView imageView) {
        // Both axes scale to 1.5 and back over 250 ms together; a new set is made on each tap, so
        // quick taps can start overlapping animations.
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator sx = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 1.5f, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 1.5f, 1f);
        sx.setDuration(250);
        sy.setDuration(250);
        set.playTogether(sx, sy);
        set.start();
    }

    /** Find adapter position by story id, returns -1 if not found */
    public int findPositionById(int id) {
        if (stories == null) return -1;
        // Linear scan that returns the first matching id, giving a position to pass to
        // updateLikeAt or updateCommentCountAt.
        for (int i = 0; i < stories.size(); i++) {
            if (stories.get(i).getId() == id) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // Returns zero when the list is null.
        return (stories != null) ? stories.size() : 0;
    }

    /**
     * Looks up each view once per created item view so binds don't search the hierarchy again;
     * tvAvatarInitial and the two overlay counters are null-checked in the binds because the
     * layout may lack them.
     */
    static class StoryViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        ImageView ivAvatar;
        TextView tvAvatarInitial;
        FrameLayout flAvatar;
        TextView tvName, tvAddress, tvTotalDonate, tvTitle, tvDesc, tvDate, tvTimeAgo, tvBloodGroup;
        TextView tvHospital;
        LinearLayout chipHospital;
        ImageView ivPhoto;
        LinearLayout btnLike, btnComment;
        ImageView ivLike;
        TextView tvLikeCount, tvCommentCount;
        TextView tvLikeCountAbove, tvCommentCountAbove;

        StoryViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cardStory);
            ivPhoto = itemView.findViewById(R.id.ivStoryPhoto);
            tvBloodGroup = itemView.findViewById(R.id.tvStoryBloodGroup);
            tvTimeAgo = itemView.findViewById(R.id.tvTimeAgo);
            flAvatar = itemView.findViewById(R.id.flAvatar);
            ivAvatar = itemView.findViewById(R.id.ivDonorAvatar);
            tvAvatarInitial = itemView.findViewById(R.id.tvAvatarInitial);
            tvName = itemView.findViewById(R.id.tvDonorName);
            tvAddress = itemView.findViewById(R.id.tvDonorAddress);
            tvTotalDonate = itemView.findViewById(R.id.tvTotalDonate);
            tvTitle = itemView.findViewById(R.id.tvStoryTitle);
            tvDesc = itemView.findViewById(R.id.tvStoryDesc);
            tvHospital = itemView.findViewById(R.id.tvHospital);
            tvDate = itemView.findViewById(R.id.tvDonationDate);
            chipHospital = itemView.findViewById(R.id.chipHospital);
            btnLike = itemView.findViewById(R.id.btnStoryLike);
            btnComment = itemView.findViewById(R.id.btnStoryComment);
            ivLike = itemView.findViewById(R.id.ivStoryLike);
            tvLikeCount = itemView.findViewById(R.id.tvStoryLikeCount);
            tvCommentCount = itemView.findViewById(R.id.tvStoryCommentCount);
            tvLikeCountAbove = itemView.findViewById(R.id.tvLikeCountAbove);
            tvCommentCountAbove = itemView.findViewById(R.id.tvCommentCountAbove);
        }
    }
}
