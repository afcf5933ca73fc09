/*
 * Shows one donation story, passed in through newInstance as a Parcelable argument, in a bottom
 * sheet with every field bound and the description shown without a line limit. If the argument is
 * missing, the sheet dismisses itself before touching any view. A like tap flips the story's flag
 * and count in place, redraws the counters and reports the new state through the like listener.
 * The comment button opens a StoryCommentsBottomSheet, whose count updates flow back into the same
 * story object, the on-screen counters and the comment-count listener. Avatar and photo taps go to
 * the host only through the optional listeners given to setListeners.
 */
package com.solrivo.blooddonors.ui.story;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.DonationStory;
import com.solrivo.blooddonors.utils.TimeUtils;

/**
 * Shows full details of a donation story in a bottom sheet.
 * Allows like & comment.
 * Shows full title, full description, all metadata fields.
 */
public class DonationStoryDetailsBottomSheet extends BottomSheetDialogFragment {

    /**
     * Bundle key under which newInstance stores the story and onViewCreated reads it back.
     */
    private static final String ARG_STORY = "arg_story";

    /**
     * Read from the arguments in onViewCreated, then changed in place by the like handler and the
     * comment callback; both refresh methods take their counts from it.
     */
    private DonationStory story;

    // ── Interface callbacks ──
    public interface OnAvatarClickListener {
        /**
         * Called with the shown story when either the avatar frame or the avatar image itself is
         * tapped.
         */
        void onAvatarClick(DonationStory story);
    }

    public interface OnPhotoClickListener {
        /**
         * Fires only while a photo link exists, because the photo view is set to GONE otherwise
         * and cannot be tapped.
         */
        void onPhotoClick(DonationStory story);
    }

    public interface OnLikeChangedListener {
        /**
         * Receives the flag and count after the local toggle has already been applied to the
         * story.
         */
        void onLikeChanged(DonationStory story, boolean liked, int likeCount);
    }

    public interface OnCommentCountChangedListener {
        /**
         * Fired after the comments sheet reports a new count, and only while this sheet still has
         * its view.
         */
        void onCommentCountChanged(DonationStory story, int commentCount);
    }

    /** Avatar/name tap listener */
    private OnAvatarClickListener avatarClickListener;

    /** Photo tap listener */
    private OnPhotoClickListener photoClickListener;

    /** Notified when the like state changes, if provided. */
    private OnLikeChangedListener likeChangedListener;

    /** Notified when the comment count changes, if provided. */
    private OnCommentCountChangedListener commentCountChangedListener;

    /**
     * The story travels in the arguments Bundle, which the fragment framework keeps across
     * recreation. The listeners are plain fields, so a recreated sheet has none until setListeners
     * is called again.
     */
    public static DonationStoryDetailsBottomSheet newInstance(DonationStory story) {
        DonationStoryDetailsBottomSheet sheet = new DonationStoryDetailsBottomSheet();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STORY, story);
        sheet.setArguments(args);
        return sheet;
    }

    // ── External listener setters ──

    public void setListeners(OnAvatarClickListener avatarClick,
                             OnPhotoClickListener photoClick,
                             OnLikeChangedListener likeChanged,
                             OnCommentCountChangedListener commentChanged) {
        // Any of the four may be null. Every use checks for null before calling, so passing null
        // simply disables that callback.
        this.avatarClickListener = avatarClick;
        this.photoClickListener = photoClick;
        this.likeChangedListener = likeChanged;
        this.commentCountChangedListener = commentChanged;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container; all binding waits for onViewCreated.
        return inflater.inflate(R.layout.bottom_sheet_story_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments, or a null story in them, there is nothing to render, so the sheet
        // dismisses and returns before any view lookup.
        if (getArguments() != null) {
            story = getArguments().getParcelable(ARG_STORY);
        }
        if (story == null) {
            dismiss();
            return;
        }

        // ── bind views ──
        TextView tvDonorName = view.findViewById(R.id.tvDonorName);
        // Many of these views are null-checked before use, but tvDonorName, tvTimeAgo,
        // ivDonorAvatar, tvStoryBloodGroup and tvStoryTitle are used directly, so the layout must
        // contain them.
        TextView tvTimeAgo = view.findViewById(R.id.tvTimeAgo);
        FrameLayout flAvatar = view.findViewById(R.id.flAvatar);
        ImageView ivDonorAvatar = view.findViewById(R.id.ivDonorAvatar);
        TextView tvAvatarInitial = view.findViewById(R.id.tvAvatarInitial);
        TextView tvStoryBloodGroup = view.findViewById(R.id.tvStoryBloodGroup);
        TextView tvStoryTitle = view.findViewById(R.id.tvStoryTitle);
        TextView tvStoryDesc = view.findViewById(R.id.tvStoryDesc);
        TextView tvDonationDate = view.findViewById(R.id.tvDonationDate);
        TextView tvHospital = view.findViewById(R.id.tvHospital);
        TextView tvDonorAddress = view.findViewById(R.id.tvDonorAddress);
        TextView tvTotalDonate = view.findViewById(R.id.tvTotalDonate);
        ImageView ivStoryPhoto = view.findViewById(R.id.ivStoryPhoto);
        LinearLayout btnLike = view.findViewById(R.id.btnStoryLike);
        LinearLayout btnComment = view.findViewById(R.id.btnStoryComment);
        ImageView ivStoryLike = view.findViewById(R.id.ivStoryLike);
        TextView tvLikeCount = view.findViewById(R.id.tvStoryLikeCount);
        TextView tvCommentCount = view.findViewById(R.id.tvStoryCommentCount);
        TextView tvLikeCountAbove = view.findViewById(R.id.tvLikeCountAbove);
        TextView tvCommentCountAbove = view.findViewById(R.id.tvCommentCountAbove);

        // Conditional visibility sections
        LinearLayout chipHospital = view.findViewById(R.id.chipHospital);
        LinearLayout layoutReactions = view.findViewById(R.id.layoutReactions);

        // ── ensure full (non-collapsed) text ──
        if (tvStoryDesc != null) {
            // Overrides any maxLines or ellipsize set in the layout, so a long description is
            // never cut off with an ellipsis.
            tvStoryDesc.setMaxLines(Integer.MAX_VALUE);
            tvStoryDesc.setEllipsize(null);
        }

        // ── donor name ──
        tvDonorName.setText(story.getDonorName());

        // ── time ago ──
        tvTimeAgo.setText(TextUtils.isEmpty(story.getCreatedAt())
                ? story.getTimeAgo()
                : TimeUtils.timeAgo(story.getCreatedAt()));

        // ── avatar ──
        String donorImage = story.getDonorImage();
        // With an image URL the photo is shown and the initial hidden. Glide loads the image
        // circle-cropped and uses the circle background both while loading and on failure.
        if (!TextUtils.isEmpty(donorImage)) {
            ivDonorAvatar.setVisibility(View.VISIBLE);
            if (tvAvatarInitial != null) {
                tvAvatarInitial.setVisibility(View.GONE);
            }
            Glide.with(requireContext())
                    .load(donorImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_avatar_circle)
                    .error(R.drawable.bg_avatar_circle)
                    .circleCrop()
                    .into(ivDonorAvatar);
        } else {
            // Without an image, the initial view shows the first character of the donor name, so a
            // name starting with K shows "K". A null or empty name shows "?".
            ivDonorAvatar.setVisibility(View.GONE);
            if (tvAvatarInitial != null) {
                tvAvatarInitial.setVisibility(View.VISIBLE);
                String name = story.getDonorName();
                tvAvatarInitial.setText(name != null && !name.isEmpty() ? String.valueOf(name.charAt(0)) : "?");
            }
        }

        // ── blood group ──
        tvStoryBloodGroup.setText(story.getBloodGroupLabel());

        // ── title (full text) ──
        tvStoryTitle.setText(story.getTitle());

        // ── full description ──
        if (tvStoryDesc != null) {
            tvStoryDesc.setText(story.getDescription());
            // The description view is hidden when the description is null or empty, so no blank
            // gap remains.
            tvStoryDesc.setVisibility(TextUtils.isEmpty(story.getDescription()) ? View.GONE : View.VISIBLE);
        }

        // ── donation date (conditionally visible) ──
        if (tvDonationDate != null) {
            tvDonationDate.setText(story.getDonationDate());
            // The date view is hidden when the donation date is null or empty.
            tvDonationDate.setVisibility(TextUtils.isEmpty(story.getDonationDate()) ? View.GONE : View.VISIBLE);
        }

        // ── hospital (conditionally visible) ──
        if (tvHospital != null && chipHospital != null) {
            tvHospital.setText(story.getHospital());
            // The whole chip container is hidden when the hospital is empty, not just the text
            // inside it.
            chipHospital.setVisibility(TextUtils.isEmpty(story.getHospital()) ? View.GONE : View.VISIBLE);
        }

        // ── donor address ──
        if (tvDonorAddress != null) {
            // Unlike the date and hospital, the address view is never hidden, even when the
            // address is empty.
            tvDonorAddress.setText(story.getDonorAddress());
        }

        // ── total donations ──
        if (tvTotalDonate != null) {
            // Shows the integer from getTotalDonateInt as plain digits.
            tvTotalDonate.setText(String.valueOf(story.getTotalDonateInt()));
        }

        // ── story photo ──
        String photoUrl = story.getImageLink();
        if (ivStoryPhoto != null) {
            // The photo view is shown only with a non-empty link. Glide uses the default story
            // background as placeholder and on error.
            if (!TextUtils.isEmpty(photoUrl)) {
                Glide.with(requireContext())
                        .load(photoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_story_default)
                        .error(R.drawable.bg_story_default)
                        .into(ivStoryPhoto);
                ivStoryPhoto.setVisibility(View.VISIBLE);
            } else {
                ivStoryPhoto.setVisibility(View.GONE);
            }
        }

        // ── like & comment state ──
        refreshLikeUI(ivStoryLike, tvLikeCount, tvLikeCountAbove);
        // Both counters are drawn from the story's current values before any click handler can
        // change them.
        refreshCommentUI(tvCommentCount, tvCommentCountAbove);

        // ── like button ──
        if (btnLike != null) {
            btnLike.setOnClickListener(v -> {
                // Local toggle only, with no request sent here: liking adds one to the count and
                // unliking removes one, so a liked story with 4 becomes unliked with 3. The flag
                // is set before the refresh so the icon and counts agree. It is left to the
                // listener to act on the result.
                boolean wasLiked = story.isLikedByMe();
                boolean nowLiked = !wasLiked;
                if (nowLiked) {
                    story.incrementLikeCount();
                } else {
                    story.decrementLikeCount();
                }
                story.setLikedByMe(nowLiked);
                refreshLikeUI(ivStoryLike, tvLikeCount, tvLikeCountAbove);
                if (likeChangedListener != null) {
                    likeChangedListener.onLikeChanged(story, nowLiked, story.getLikeCount());
                }
            });
        }

        // ── comment button ──
        if (btnComment != null) {
            // The comments sheet opens from here; its count changes come back through
            // openComments.
            btnComment.setOnClickListener(v -> openComments());
        }

        // ── avatar tap → avatar listener ──
        if (flAvatar != null) {
            flAvatar.setOnClickListener(v -> {
                if (avatarClickListener != null) {
                    avatarClickListener.onAvatarClick(story);
                }
            });
        }
        // The frame and the image both forward to the same avatar listener, so a tap on either
        // target reaches it.
        ivDonorAvatar.setOnClickListener(v -> {
            if (avatarClickListener != null) {
                avatarClickListener.onAvatarClick(story);
            }
        });

        // ── photo tap → photo listener ──
        if (ivStoryPhoto != null) {
            ivStoryPhoto.setOnClickListener(v -> {
                if (photoClickListener != null) {
                    photoClickListener.onPhotoClick(story);
                }
            });
        }
    }

    // ── like UI refresh ──
    private void refreshLikeUI(ImageView icon, TextView countTv, TextView countAboveTv) {
        // The icon follows isLikedByMe. The inline counter shows the number only when it is above
        // zero and a fixed text label otherwise, while the counter above always shows the number,
        // including 0.
        if (icon != null) {
            icon.setImageResource(story.isLikedByMe() ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        }
        int likeCount = story.getLikeCount();
        if (countTv != null) {
            countTv.setText(likeCount > 0 ? String.valueOf(likeCount) : "পছন্দ");
        }
        if (countAboveTv != null) {
            countAboveTv.setText(String.valueOf(likeCount));
        }
    }

    // ── comment UI refresh ──
    private void refreshCommentUI(TextView countTv, TextView countAboveTv) {
        // The inline counter shows the number only when it is above zero, otherwise a fixed label.
        // The counter above always shows the number followed by a space and a fixed word, so 3
        // gives "3 " plus that word.
        int commentCount = story.getCommentCount();
        if (countTv != null) {
            countTv.setText(commentCount > 0 ? String.valueOf(commentCount) : "মন্তব্য");
        }
        if (countAboveTv != null) {
            countAboveTv.setText(commentCount + " মন্তব্য");
        }
    }

    // ── open comments bottom sheet ──
    private void openComments() {
        // Stops a tap that arrives after the sheet is detached, when getChildFragmentManager would
        // throw.
        if (!isAdded()) return;
        StoryCommentsBottomSheet sheet = StoryCommentsBottomSheet.newInstance(story.getId(), story.getDonorId());
        sheet.setOnCommentCountChangedListener(newCount -> {
            story.setCommentCount(newCount);
            // The view is looked up again when the callback runs instead of being captured, since
            // the comments sheet may report after this sheet's view is gone. With no view, the new
            // count is stored on the story but neither redrawn nor reported to the listener.
            View root = getView();
            if (root != null) {
                refreshCommentUI(
                        root.findViewById(R.id.tvStoryCommentCount),
                        root.findViewById(R.id.tvCommentCountAbove));
                if (commentCountChangedListener != null) {
                    commentCountChangedListener.onCommentCountChanged(story, newCount);
                }
            }
        });
        // The sheet is shown through this fragment's child manager, so it is nested under this
        // bottom sheet.
        sheet.show(getChildFragmentManager(), "StoryComments");
    }
}
