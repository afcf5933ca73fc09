/*
 * Shows the comments and replies on one story in a bottom sheet, and lets a signed-in donor post,
 * reply, like and delete them. newInstance stores the story and sender ids in the arguments
 * bundle, and onViewCreated reads them back. onViewCreated then wires each adapter callback to an
 * ApiService call and starts the first loadComments. Reply mode lives in replyTarget and
 * replyMentionName: the reply button sets both, and a sent reply or a tap on the indicator clears
 * them through cancelReply. After each successful post or delete, the list is fetched again and
 * the count of main comments plus replies goes to the optional listener.
 */
package com.solrivo.blooddonors.ui.community;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.StoryComment;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.donors.DonorDetailsBottomSheet;
import com.solrivo.blooddonors.ui.story.StoryCommentAdapter;
import com.solrivo.blooddonors.utils.AuthManager;

import java.util.List;

public class StoryCommentsBottomSheet extends BottomSheetDialogFragment {

    /**
     * These are the bundle keys that newInstance writes and onViewCreated reads, so both sides
     * must use the same constant.
     */
    private static final String ARG_STORY_ID        = "arg_story_id";
    private static final String ARG_STORY_SENDER_ID = "arg_story_sender_id";

    /**
     * Both ids stay 0 when the fragment has no arguments, because onViewCreated assigns them only
     * when the bundle exists.
     */
    private int storyId;
    private int storySenderId;
    /**
     * This is read once per view creation. A null user, or a user with no donor profile, is
     * treated as signed out and cannot post, like or delete.
     */
    private User currentUser;
    private ApiService apiService;

    private StoryCommentAdapter adapter;
    private EditText etComment;
    private TextView tvReplyIndicator;
    private ProgressBar progressComments;

    /** Non-null when replying to a specific comment. */
    private StoryComment replyTarget = null;
    /** Donor name of the person we're replying to (shown in hint). */
    private String replyMentionName = null;

    /**
     * The host gets the new total after each successful load, including the loads that follow a
     * post or a delete.
     */
    public interface OnCommentCountChangedListener {
        /** Called with the total (main + reply) comment count after a change. */
        void onCountChanged(int totalCount);
    }

    /**
     * The listener is optional and is checked only when a response arrives, so every count report
     * is dropped while it is null.
     */
    private OnCommentCountChangedListener countChangedListener;

    public void setOnCommentCountChangedListener(OnCommentCountChangedListener l) {
        this.countChangedListener = l;
    }

    /**
     * Create the sheet through this method so the ids travel in the arguments bundle, which
     * Android restores when the fragment is re-created.
     */
    public static StoryCommentsBottomSheet newInstance(int storyId, int storySenderId) {
        StoryCommentsBottomSheet s = new StoryCommentsBottomSheet();
        Bundle b = new Bundle();
        b.putInt(ARG_STORY_ID, storyId);
        b.putInt(ARG_STORY_SENDER_ID, storySenderId);
        s.setArguments(b);
        return s;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_story_comments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ids are read before loadComments below, because every request uses storyId.
        if (getArguments() != null) {
            storyId        = getArguments().getInt(ARG_STORY_ID);
            storySenderId  = getArguments().getInt(ARG_STORY_SENDER_ID);
        }
        currentUser = new AuthManager(requireContext()).getUser();
        apiService  = ApiService.getInstance(requireContext());

        RecyclerView rvComments       = view.findViewById(R.id.rvComments);
        etComment                     = view.findViewById(R.id.etComment);
        TextView btnSend              = view.findViewById(R.id.btnSendComment);
        tvReplyIndicator              = view.findViewById(R.id.tvReplyIndicator);
        progressComments              = view.findViewById(R.id.progressComments);

        // The adapter gets the same ApiService instance, so any requests it makes share this
        // sheet's client.
        adapter = new StoryCommentAdapter();
        adapter.setApiService(apiService);
        rvComments.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvComments.setAdapter(adapter);

        // ── Long press: delete own comment (or admin) ───────────────────────
        adapter.setOnCommentLongClickListener(comment -> {
            // A signed-out long press shows a short toast and stops before any ownership check,
            // because the check needs a donor profile.
            if (currentUser == null || currentUser.getDonorProfile() == null) {
                Toast.makeText(requireContext(),
                        "মন্তব্য মুছতে লগইন করুন", Toast.LENGTH_SHORT).show();
                return;
            }
            // Deletion is allowed when the comment's donor id matches the user's donor profile id,
            // or when the user is an admin. Anyone else gets a toast.
            boolean isOwner = currentUser.getDonorProfile().getId() == comment.getDonorId();
            boolean isAdmin = currentUser.isAdmin();
            if (!isOwner && !isAdmin) {
                Toast.makeText(requireContext(),
                        "শুধু নিজের মন্তব্য মুছতে পারবেন", Toast.LENGTH_SHORT).show();
                return;
            }
            showDeleteDialog(comment);
        });

        // ── Like: main comment ──────────────────────────────────────────────
        adapter.setOnCommentLikeListener((comment, position) -> {
            // When signed out, the row is set to the opposite of the comment's liked flag, with
            // the count moved by one. For example, liked with 5 likes becomes unliked with 4, and
            // unliked with 5 becomes liked with 6.
            if (currentUser == null || currentUser.getDonorProfile() == null) {
                Toast.makeText(requireContext(), "লাইক করতে লগইন করুন", Toast.LENGTH_SHORT).show();
                adapter.updateLikeAt(position, !comment.isLikedByMe(), comment.getLikeCount() + (comment.isLikedByMe() ? -1 : 1));
                return;
            }
            int donorId = currentUser.getDonorProfile().getId();
            apiService.toggleCommentLike(comment.getId(), donorId,
                    response -> {
                        // Responses can arrive after the sheet is dismissed. At that point
                        // requireContext would throw and the adapter is no longer on screen, so
                        // the callback returns early.
                        if (!isAdded()) return;
                        // The server's liked flag and count win. If either field is missing, the
                        // comment's current value is kept.
                        boolean liked  = response.optBoolean("liked", comment.isLikedByMe());
                        int count      = response.optInt("likeCount", comment.getLikeCount());
                        adapter.updateLikeAt(position, liked, count);
                    },
                    error -> {
                        // The optimistic like is undone, as for a signed-out tap.
                        if (!isAdded()) return;
                        adapter.updateLikeAt(position, !comment.isLikedByMe(), comment.getLikeCount() + (comment.isLikedByMe() ? -1 : 1));
                        Toast.makeText(requireContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                    });
        });

        // ── Like: reply ─────────────────────────────────────────────────────
        adapter.setOnReplyLikeListener((reply, mainComment) -> {
            // For replies, the change is made directly on the reply object through decrementLike
            // or incrementLike, chosen by its current liked flag, instead of through the adapter.
            if (currentUser == null || currentUser.getDonorProfile() == null) {
                // revert, as the failed request below does
                if (reply.isLikedByMe()) reply.decrementLike();
                else reply.incrementLike();
                return;
            }
            int donorId = currentUser.getDonorProfile().getId();
            apiService.toggleCommentLike(reply.getId(), donorId,
                    response -> {
                        if (!isAdded()) return;
                        // Both fields fall back to the reply's current values when the response
                        // lacks them.
                        reply.setLikedByMe(response.optBoolean("liked", reply.isLikedByMe()));
                        reply.setLikeCount(response.optInt("likeCount", reply.getLikeCount()));
                    },
                    error -> {
                        // Revert the optimistic UI update
                        if (reply.isLikedByMe()) reply.decrementLike();
                        else reply.incrementLike();
                    });
        });

        // ── Reply button → set reply target ────────────────────────────────
        adapter.setOnCommentReplyListener((comment, donorName) -> {
            // Storing the target switches the next send into the reply flow. The name is kept so
            // the text can be prefixed with a mention.
            replyTarget    = comment;
            replyMentionName = donorName;
            String hint = "@" + donorName + " কে উত্তর দিন...";
            etComment.setHint(hint);
            etComment.requestFocus();

            // Show / style the reply indicator bar
            if (tvReplyIndicator != null) {
                // The indicator is tappable, and a tap leaves reply mode without sending anything.
                tvReplyIndicator.setVisibility(View.VISIBLE);
                tvReplyIndicator.setText("↪ @" + donorName + " — বাতিল করতে নিচে ট্যাপ করুন");
                tvReplyIndicator.setOnClickListener(v -> cancelReply());
            }
        });

        // ── Avatar click → open donor details ──────────────────────────────
        adapter.setOnAvatarClickListener(comment -> {
            // Only the id, name and image are filled in, because those are the only donor fields a
            // comment carries.
            Donor tempDonor = new Donor();
            tempDonor.setId(comment.getDonorId());
            tempDonor.setName(comment.getDonorName());
            tempDonor.setImageLink(comment.getDonorImage());

            DonorDetailsBottomSheet details =
                    DonorDetailsBottomSheet.newInstance(tempDonor);
            // Because it uses the child fragment manager, the details sheet is tied to this
            // sheet's lifecycle.
            details.show(getChildFragmentManager(), "CommentDonorProfile");
        });

        // Listeners are attached before the first load, so rows from that load already respond to
        // taps.
        loadComments();

        btnSend.setOnClickListener(v -> {
            // The text is trimmed, so whitespace-only input counts as empty and the tap does
            // nothing, with no toast.
            String text = etComment.getText() != null
                    ? etComment.getText().toString().trim() : "";
            if (TextUtils.isEmpty(text)) return;

            if (currentUser == null || currentUser.getDonorProfile() == null) {
                Toast.makeText(requireContext(),
                        "মন্তব্য করতে লগইন করুন", Toast.LENGTH_SHORT).show();
                return;
            }

            int donorId = currentUser.getDonorProfile().getId();

            // In reply mode, a mention is added unless the text already starts with "@". For
            // example, the name X and the text "thanks" are sent as "@X thanks".
            if (replyTarget != null) {
                // Reply flow
                String mention = replyMentionName != null && !text.startsWith("@")
                        ? "@" + replyMentionName + " " + text : text;
                int commentId = replyTarget.getId();

                // The button stays disabled until the request finishes, so a second tap cannot
                // send a duplicate post. Both callbacks enable it again.
                btnSend.setEnabled(false);
                apiService.addStoryReply(storyId, donorId, mention, commentId,
                        response -> {
                            if (!isAdded()) return;
                            btnSend.setEnabled(true);
                            etComment.setText("");
                            // Reply mode is cleared only after success. On failure, the target and
                            // the typed text stay in place for another attempt.
                            cancelReply();
                            loadComments();
                            notifyCountChanged();
                        },
                        error -> {
                            if (!isAdded()) return;
                            btnSend.setEnabled(true);
                            Toast.makeText(requireContext(),
                                    "উত্তর পাঠাতে ব্যর্থ", Toast.LENGTH_SHORT).show();
                        });
            } else {
                // Main comment flow
                btnSend.setEnabled(false);
                // A main comment is sent without the mention logic, using the trimmed text as
                // typed.
                apiService.addStoryComment(storyId, donorId, text,
                        response -> {
                            if (!isAdded()) return;
                            btnSend.setEnabled(true);
                            etComment.setText("");
                            loadComments();
                            notifyCountChanged();
                        },
                        error -> {
                            if (!isAdded()) return;
                            btnSend.setEnabled(true);
                            Toast.makeText(requireContext(),
                                    "মন্তব্য পাঠাতে ব্যর্থ", Toast.LENGTH_SHORT).show();
                        });
            }
        });
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private void loadComments() {
        if (progressComments != null) progressComments.setVisibility(View.VISIBLE);
        // Signed-out users load with donor id 0, which still returns the list.
        int donorId = (currentUser != null && currentUser.getDonorProfile() != null)
                ? currentUser.getDonorProfile().getId() : 0;

        apiService.getStoryComments(storyId, donorId,
                response -> {
                    if (!isAdded()) return;
                    if (progressComments != null) progressComments.setVisibility(View.GONE);
                    // The adapter list is replaced as a whole, and the count comes from the same
                    // list, so the two always match.
                    List<StoryComment> list = StoryComment.listFromResponse(response);
                    adapter.submit(list);
                    if (countChangedListener != null)
                        countChangedListener.onCountChanged(totalCount(list));
                },
                error -> {
                    // On error, only the progress bar is hidden, and the previous list stays on
                    // screen.
                    if (isAdded() && progressComments != null)
                        progressComments.setVisibility(View.GONE);
                });
    }

    /** Total = main comment count + all reply counts */
    private int totalCount(List<StoryComment> list) {
        // A null list counts as 0. Otherwise, each main comment counts once plus its reply count.
        // For example, three comments with 2, 0 and 1 replies give 3 + 3 = 6.
        if (list == null) return 0;
        int total = list.size();
        for (StoryComment c : list) total += c.getReplyCount();
        return total;
    }

    private void cancelReply() {
        replyTarget      = null;
        replyMentionName = null;
        // The null checks let this run safely even when the views were never found.
        if (etComment != null) etComment.setHint("একটি মন্তব্য লিখুন...");
        if (tvReplyIndicator != null) tvReplyIndicator.setVisibility(View.GONE);
    }

    private void showDeleteDialog(StoryComment comment) {
        // Nothing is deleted until the positive button is pressed. The negative button only closes
        // the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("মন্তব্য মুছুন")
                .setMessage("আপনি কি এই মন্তব্যটি মুছে ফেলতে চান?")
                .setPositiveButton("মুছুন", (dialog, which) ->
                        apiService.deleteStoryComment(comment.getId(),
                                response -> {
                                    if (!isAdded()) return;
                                    // An HTTP success is not enough: the list is reloaded only
                                    // when the response has success true. Otherwise the server
                                    // message is shown, or a default text if there is none.
                                    if (response.optBoolean("success")) {
                                        Toast.makeText(getContext(),
                                                "মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                                        loadComments();
                                        notifyCountChanged();
                                    } else {
                                        Toast.makeText(getContext(),
                                                response.optString("message", "ব্যর্থ হয়েছে"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                },
                                error -> { if (isAdded()) Toast.makeText(getContext(),
                                        "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show(); }))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /** Re-fetch total count and propagate to listener. */
    private void notifyCountChanged() {
        // Without a listener or an attached fragment, no request is made at all.
        if (!isAdded() || countChangedListener == null) return;
        int donorId = (currentUser != null && currentUser.getDonorProfile() != null)
                ? currentUser.getDonorProfile().getId() : 0;
        apiService.getStoryComments(storyId, donorId,
                response -> {
                    List<StoryComment> list = StoryComment.listFromResponse(response);
                    // The count is based on a fresh getStoryComments response, separate from the
                    // list the adapter is showing.
                    countChangedListener.onCountChanged(totalCount(list));
                },
                error -> { /* ignore */ });
    }
}
