/*
 * Shows a story's comments in a bottom sheet and lets the signed-in donor post comments or
 * replies, like comments and replies, delete comments, and open a commenter's profile.
 * onViewCreated reads the story ids from the arguments, wires each adapter callback to an
 * ApiService request, and starts the first loadComments. Reply mode is shared state: the reply
 * callback sets replyTarget and replyMentionName, the send button reads them, and cancelReply
 * clears them. After a successful post or delete, the list is reloaded and the parent card gets
 * the new total through the optional count listener. Most response callbacks check isAdded before
 * touching the UI, since the sheet may be gone when a request returns.
 */
package com.solrivo.blooddonors.ui.story;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.StoryComment;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.DonorProfileLoader;

import java.util.List;

/**
 * Created through newInstance so the ids live in the fragment arguments, which Android keeps when
 * it recreates the fragment, unlike constructor-set fields.
 */
public class StoryCommentsBottomSheet extends BottomSheetDialogFragment {

    private static final String TAG = "StoryCommentsSheet";
    private static final String ARG_STORY_ID        = "arg_story_id";
    private static final String ARG_STORY_SENDER_ID = "arg_story_sender_id";

    /**
     * Set from the arguments in onViewCreated; both stay 0 when there are no arguments or the key
     * is absent.
     */
    private int   storyId;
    private int   storySenderId;
    private ApiService apiService;
    /**
     * Null, or a user without a donor profile, means signed out; posting, deleting and liking
     * check both before using the donor id, while loading falls back to donor id 0.
     */
    private User  currentUser;

    private StoryCommentAdapter adapter;
    private EditText            etComment;
    private ProgressBar         progressComments;

    // Reply state
    private StoryComment replyTarget = null;
    private TextView tvReplyIndicator;
    /**
     * Name placed after @ at the start of reply text when the text doesn't already start with @;
     * null outside reply mode.
     */
    private String replyMentionName = null;
    private DonorProfileLoader profileLoader;

    /** Listener to update comment count on the parent story card. */
    public interface OnCommentCountChangedListener { void onCountChanged(int newCount); }
    /**
     * Optional; when null, count updates are skipped and notifyCountChanged returns before making
     * any request.
     */
    private OnCommentCountChangedListener countChangedListener;

    public void setOnCommentCountChangedListener(OnCommentCountChangedListener l) {
        this.countChangedListener = l;
    }

    public static StoryCommentsBottomSheet newInstance(int storyId, int storySenderId) {
        StoryCommentsBottomSheet sheet = new StoryCommentsBottomSheet();
        Bundle args = new Bundle();
        args.putInt(ARG_STORY_ID, storyId);
        args.putInt(ARG_STORY_SENDER_ID, storySenderId);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_story_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            storyId        = getArguments().getInt(ARG_STORY_ID, 0);
            storySenderId  = getArguments().getInt(ARG_STORY_SENDER_ID, 0);
        }

        currentUser = new AuthManager(requireContext()).getUser();
        apiService  = ApiService.getInstance(requireContext());
        profileLoader = new DonorProfileLoader(requireContext(), getChildFragmentManager());

        RecyclerView rvComments = view.findViewById(R.id.rvComments);
        etComment              = view.findViewById(R.id.etComment);
        TextView btnSendComment = view.findViewById(R.id.btnSendComment);
        tvReplyIndicator       = view.findViewById(R.id.tvReplyIndicator);
        progressComments       = view.findViewById(R.id.progressComments);

        adapter = new StoryCommentAdapter();
        adapter.setApiService(apiService);
        rvComments.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvComments.setAdapter(adapter);

        // ── Long-press: delete (own comment or admin) ──────────
        adapter.setOnCommentLongClickListener(comment -> {
            if (currentUser == null || currentUser.getDonorProfile() == null) {
                Toast.makeText(requireContext(), "মন্তব্য মুছতে লগইন করুন", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog is offered when the donor profile id equals the comment's donorId or the
            // user is an admin; the server's response still decides the outcome in
            // showDeleteDialog.
            boolean isOwner = currentUser.getDonorProfile().getId() == comment.getDonorId();
            boolean isAdmin = currentUser.isAdmin();
            if (!isOwner && !isAdmin) {
                Toast.makeText(requireContext(), "শুধু নিজের মন্তব্য মুছতে পারবেন", Toast.LENGTH_SHORT).show();
                return;
            }
            showDeleteDialog(comment);
        });

        // ── Like click on top-level comment ───────────────────
        adapter.setOnCommentLikeListener((comment, position) -> {
            if (currentUser == null || currentUser.getDonorProfile() == null) {
                Toast.makeText(requireContext(), "লাইক করতে লগইন করুন", Toast.LENGTH_SHORT).show();
                // Flips both the liked flag and the count: a comment shown liked with 5 likes
                // becomes not liked with 4, and a not-liked one with 5 becomes liked with 6.
                adapter.updateLikeAt(position, !comment.isLikedByMe(), comment.getLikeCount() + (comment.isLikedByMe() ? -1 : 1));
                return;
            }
            int donorId = currentUser.getDonorProfile().getId();
            apiService.toggleCommentLike(comment.getId(), donorId,
                    response -> {
                        if (!isAdded()) return;
                        // Server values win; if the response lacks liked or likeCount, the
                        // comment's current value is kept for that field.
                        adapter.updateLikeAt(position,
                                response.optBoolean("liked", comment.isLikedByMe()),
                                response.optInt("likeCount", comment.getLikeCount()));
                    },
                    error -> {
                        // The optimistic like is undone, as for a signed-out tap.
                        if (!isAdded()) return;
                        adapter.updateLikeAt(position, !comment.isLikedByMe(), comment.getLikeCount() + (comment.isLikedByMe() ? -1 : 1));
                        Toast.makeText(requireContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                    });
        });

        // ── Like click on reply ───────────────────────────────
        adapter.setOnReplyLikeListener((reply, parentComment) -> {
            if (currentUser == null || currentUser.getDonorProfile() == null) {
                // Signed out, the optimistic toggle is undone, the same step the failed request
                // below takes.
                if (reply.isLikedByMe()) reply.decrementLike(); else reply.incrementLike();
                return;
            }
            int donorId = currentUser.getDonorProfile().getId();
            apiService.toggleCommentLike(reply.getId(), donorId,
                    response -> {
                        if (!isAdded()) return;
                        // The reply model is updated directly rather than through
                        // adapter.updateLikeAt, keeping the current value when a key is absent.
                        reply.setLikedByMe(response.optBoolean("liked", reply.isLikedByMe()));
                        reply.setLikeCount(response.optInt("likeCount", reply.getLikeCount()));
                    },
                    error -> {
                        // Revert optimistic update
                        if (reply.isLikedByMe()) reply.decrementLike(); else reply.incrementLike();
                    });
        });

        // ── Reply click → set reply target ────────────────────
        adapter.setOnCommentReplyListener((comment, mentionName) -> {
            // Kept until a send succeeds or the banner is tapped; a second reply tap simply
            // replaces the target and mention.
            replyTarget      = comment;
            replyMentionName = mentionName;

            // Show @mention hint in the input
            etComment.setHint("@" + mentionName + " কে উত্তর দিন...");
            etComment.requestFocus();

            // Show reply indicator banner
            if (tvReplyIndicator != null) {
                tvReplyIndicator.setVisibility(View.VISIBLE);
                tvReplyIndicator.setText("↪ @" + mentionName + " — বাতিল করতে নিচে ট্যাপ করুন");
                // Tapping the banner leaves reply mode but keeps any typed text.
                tvReplyIndicator.setOnClickListener(v -> cancelReply());
            }
        });

        // ── Avatar click ───────────────────────
        adapter.setOnAvatarClickListener(comment ->
                profileLoader.fetchAndShowProfile(comment.getDonorId()));

        loadComments();

        // ── Send comment / reply ───────────────────────────────
        btnSendComment.setOnClickListener(v -> {
            // Whitespace-only input trims to empty and is ignored before the sign-in check, so no
            // toast appears for it.
            String text = etComment.getText() != null ? etComment.getText().toString().trim() : "";
            if (TextUtils.isEmpty(text)) return;
            if (currentUser == null || currentUser.getDonorProfile() == null) {
                Toast.makeText(requireContext(), "মন্তব্য করতে লগইন করুন", Toast.LENGTH_SHORT).show();
                return;
            }
            int donorId = currentUser.getDonorProfile().getId();

            // In reply mode the mention is prepended unless the text already starts with @: with
            // mention name ab, "thanks" is sent as "@ab thanks", while "@ab hi" is sent as typed.
            if (replyTarget != null) {
                // ── Reply mode ────────────────────────────────
                String finalText = replyMentionName != null && !text.startsWith("@")
                        ? "@" + replyMentionName + " " + text : text;
                final int replyToId = replyTarget.getId();
                // Disabling the button until a callback runs keeps a double tap from posting
                // twice; both callbacks turn it back on.
                btnSendComment.setEnabled(false);
                apiService.addStoryReply(storyId, donorId, finalText, replyToId,
                        response -> {
                            if (!isAdded()) return;
                            btnSendComment.setEnabled(true);
                            etComment.setText("");
                            // Reply mode ends only on success, so after a failure the target and
                            // text stay and the user can send again.
                            cancelReply();
                            // loadComments reports the count itself after its fetch, and
                            // notifyCountChanged then fetches the list a second time for the same
                            // listener.
                            loadComments();
                            notifyCountChanged();
                        },
                        error -> {
                            if (!isAdded()) return;
                            btnSendComment.setEnabled(true);
                            Toast.makeText(requireContext(), "উত্তর পাঠাতে ব্যর্থ", Toast.LENGTH_SHORT).show();
                        });
            } else {
                // ── Normal comment mode ────────────────────
                btnSendComment.setEnabled(false);
                // Normal mode sends the trimmed text as typed, with no mention added and no reply
                // id.
                apiService.addStoryComment(storyId, donorId, text,
                        response -> {
                            if (!isAdded()) return;
                            btnSendComment.setEnabled(true);
                            etComment.setText("");
                            loadComments();
                            notifyCountChanged();
                        },
                        error -> {
                            if (!isAdded()) return;
                            btnSendComment.setEnabled(true);
                            Toast.makeText(requireContext(), "মন্তব্য পাঠাতে ব্যর্থ", Toast.LENGTH_SHORT).show();
                        });
            }
        });
    }

    /**
     * The donor id goes with the request; 0 is used when nobody is signed in.
     */
    private void loadComments() {
        if (progressComments != null) progressComments.setVisibility(View.VISIBLE);
        int donorId = (currentUser != null && currentUser.getDonorProfile() != null)
                ? currentUser.getDonorProfile().getId() : 0;
        apiService.getStoryComments(storyId, donorId,
                response -> {
                    if (!isAdded()) return;
                    if (progressComments != null) progressComments.setVisibility(View.GONE);
                    List<StoryComment> list = StoryComment.listFromResponse(response);
                    adapter.submit(list);
                    // Update parent comment count on card
                    if (countChangedListener != null) {
                        // The reported total includes replies, computed by totalCount, not just
                        // the top-level list size.
                        countChangedListener.onCountChanged(totalCount(list));
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    // On failure the spinner hides and the previously shown list stays, with no
                    // message.
                    if (progressComments != null) progressComments.setVisibility(View.GONE);
                });
    }

    /**
     * Adds each top-level comment's reply count to the number of top-level comments: three
     * comments with 2, 0 and 1 replies give 3 + 3 = 6. A null list gives 0.
     */
    private int totalCount(List<StoryComment> comments) {
        if (comments == null) return 0;
        int n = comments.size();
        for (StoryComment c : comments) n += c.getReplyCount();
        return n;
    }

    /**
     * Null checks let this run even when the views were never bound.
     */
    private void cancelReply() {
        replyTarget      = null;
        replyMentionName = null;
        if (etComment != null) etComment.setHint("একটি মন্তব্য লিখুন...");
        if (tvReplyIndicator != null) tvReplyIndicator.setVisibility(View.GONE);
    }

    /**
     * Nothing is sent until the positive button is pressed. A response with success false shows
     * the server's message, or a fallback text when the response has none.
     */
    private void showDeleteDialog(StoryComment comment) {
        new AlertDialog.Builder(requireContext())
                .setTitle("মন্তব্য মুছুন")
                .setMessage("আপনি কি এই মন্তব্যটি মুছে ফেলতে চান?")
                .setPositiveButton("মুছুন", (dialog, which) ->
                    apiService.deleteStoryComment(comment.getId(),
                            response -> {
                                if (!isAdded()) return;
                                // optBoolean gives false when success is absent, so a missing flag
                                // is treated as a failed delete.
                                if (response.optBoolean("success")) {
                                    Toast.makeText(getContext(), "মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                                    loadComments();
                                    notifyCountChanged();
                                } else {
                                    Toast.makeText(getContext(), response.optString("message", "ব্যর্থ হয়েছে"), Toast.LENGTH_SHORT).show();
                                }
                            },
                            error -> { if (isAdded()) Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show(); }
                    ))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /** Fetches updated total count and calls the count listener. */
    private void notifyCountChanged() {
        // Returns before any request when the sheet is detached or no listener is set.
        if (!isAdded() || countChangedListener == null) return;
        int donorId = (currentUser != null && currentUser.getDonorProfile() != null)
                ? currentUser.getDonorProfile().getId() : 0;
        apiService.getStoryComments(storyId, donorId,
                response -> {
                    // Uses the same counting rule as loadComments, so both paths report the same
                    // total for the same list.
                    List<StoryComment> list = StoryComment.listFromResponse(response);
                    countChangedListener.onCountChanged(totalCount(list));
                },
                error -> { /* silently ignore */ });
    }

}
