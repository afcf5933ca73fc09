/*
 * Shows story comments in a RecyclerView. Each row has an avatar, name, text, relative time, like
 * button and a reply section that can open and close. The host fills the list through submit and
 * reacts through the listener interfaces. Like taps change the model and redraw the row at once,
 * then notify the listener, and updateLikeAt can overwrite that state later. Replies come from the
 * comment's cached list or, on the first expand, from ApiService.getStoryReplies. parseReplies
 * reads the response and buildReplies turns it into inflated child views. Each holder records its
 * bound comment, so a late network result only draws into a holder that still shows the same
 * comment.
 */
package com.solrivo.blooddonors.ui.story;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.StoryComment;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryCommentAdapter extends RecyclerView.Adapter<StoryCommentAdapter.VH> {

    /**
     * The adapter owns this list. submit copies the entries in, so later changes to the caller's
     * list don't reach the adapter until it calls submit again.
     */
    private final List<StoryComment>          comments         = new ArrayList<>();
    private OnCommentLongClickListener        longClickListener;
    private OnCommentLikeListener             likeListener;
    private OnCommentReplyListener            replyListener;
    private OnAvatarClickListener             avatarClickListener;
    private OnReplyLikeListener               replyLikeListener;
    /**
     * Stays null until setApiService is called. Without it, expanding a comment whose replies
     * aren't cached does nothing.
     */
    private ApiService                        apiService;

    public interface OnCommentLongClickListener  { void onCommentLongClick(StoryComment c); }
    public interface OnCommentLikeListener       { void onCommentLike(StoryComment c, int position); }
    public interface OnCommentReplyListener      { void onReply(StoryComment parent, String replyToName); }
    public interface OnAvatarClickListener       { void onAvatarClick(StoryComment c); }
    public interface OnReplyLikeListener         { void onReplyLike(StoryComment reply, StoryComment parentComment); }

    public void setOnCommentLongClickListener(OnCommentLongClickListener l) { this.longClickListener = l; }
    public void setOnCommentLikeListener(OnCommentLikeListener l)           { this.likeListener = l; }
    public void setOnCommentReplyListener(OnCommentReplyListener l)         { this.replyListener = l; }
    public void setOnAvatarClickListener(OnAvatarClickListener l)           { this.avatarClickListener = l; }
    public void setOnReplyLikeListener(OnReplyLikeListener l)               { this.replyLikeListener = l; }
    public void setApiService(ApiService api)                               { this.apiService = api; }

    /**
     * A null list empties the adapter. notifyDataSetChanged rebinds every row, and binding closes
     * any open reply sections.
     */
    public void submit(List<StoryComment> list) {
        comments.clear();
        if (list != null) comments.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Positions outside the list are ignored, for example a position that went stale after submit
     * shrank the list. The like flag and count are both overwritten, replacing what the tap
     * handler set. The rebind through notifyItemChanged also closes that row's replies.
     */
    public void updateLikeAt(int position, boolean liked, int likeCount) {
        if (position >= 0 && position < comments.size()) {
            comments.get(position).setLikedByMe(liked);
            comments.get(position).setLikeCount(likeCount);
            notifyItemChanged(position);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story_comment, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        StoryComment c   = comments.get(position);
        // The reply callbacks compare against this to find out whether the holder has since been
        // reused for another comment.
        h.bound = c;
        android.content.Context ctx = h.itemView.getContext();

        // Avatar
        Glide.with(ctx)
                .load(c.getDonorImage())
                .placeholder(R.drawable.bg_avatar_circle)
                .error(R.drawable.bg_avatar_circle)
                .circleCrop()
                .into(h.ivAvatar);

        // Avatar click
        h.ivAvatar.setOnClickListener(v -> {
            if (avatarClickListener != null) avatarClickListener.onAvatarClick(c);
        });

        // Name
        h.tvName.setText(TextUtils.isEmpty(c.getDonorName()) ? "Donor" : c.getDonorName());

        // Comment text
        h.tvComment.setText(c.getComment());

        // Time
        String timeAgo = c.getCreatedAt();
        // If timeAgo throws, the raw createdAt string stays in place and is shown as is.
        try { timeAgo = TimeUtils.timeAgo(c.getCreatedAt()); } catch (Exception ignored) {}
        h.tvTime.setText(timeAgo);

        // Like initial state
        applyLikeState(h, c);

        // Like button
        h.btnCommentLike.setOnClickListener(v -> {
            // The position is read at tap time because the holder may have moved. While a change
            // is pending it is NO_POSITION, and then the tap is dropped without touching the
            // model.
            int pos = h.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            // The model changes before any listener runs, so the row shows the tap even when no
            // listener is set. applyLikeState then reads the flag and count back from the model.
            boolean newLiked = !c.isLikedByMe();
            if (newLiked) {
                c.incrementLike();
            } else {
                c.decrementLike();
            }
            applyLikeState(h, c);
            animateLike(h.btnCommentLike);

            // The live position goes to the listener, so it can be passed back to updateLikeAt.
            if (likeListener != null) likeListener.onCommentLike(c, pos);
        });

        // Reply button
        h.btnCommentReply.setOnClickListener(v -> {
            // The raw donor name is passed as the reply target. It can be null or empty, unlike
            // the "Donor" text shown in the row.
            if (replyListener != null) replyListener.onReply(c, c.getDonorName());
        });

        // Long-click
        h.itemView.setLongClickable(true);
        // Returning false when no listener is set lets the long press go on to default handling.
        h.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onCommentLongClick(c);
                return true;
            }
            return false;
        });

        // ── Replies ─────────────────────────────────────────────
        bindReplies(h, c, ctx);
    }

    /**
     * A cached list outranks the stored count. For example, 3 cached replies with replyCount 5
     * gives 3. No cache and replyCount 0 hides both the button and the section.
     */
    private void bindReplies(@NonNull VH h, StoryComment c, android.content.Context ctx) {
        // cached replies আছে নাকি
        boolean hasCached = c.getReplies() != null && !c.getReplies().isEmpty();
        int count = hasCached ? c.getReplies().size() : c.getReplyCount();

        if (count > 0) {
            h.btnViewReplies.setVisibility(View.VISIBLE);

            // A bound row starts with its replies closed, so a recycled holder never shows the
            // reply rows of the comment it held before.
            h.layoutReplies.setVisibility(View.GONE);
            // count is captured here and used again in the collapse label and the error path
            // inside the click handler.
            setRepliesBtn(h.btnViewReplies, false, count);

            h.btnViewReplies.setOnClickListener(v -> {
                // Visibility is read at click time, because earlier clicks on the same holder
                // change it.
                if (h.layoutReplies.getVisibility() == View.VISIBLE) {
                    // ── গোপন করো ──
                    h.layoutReplies.setVisibility(View.GONE);
                    // Collapsing only hides the section. The built reply views stay in place until
                    // the next expand rebuilds them.
                    setRepliesBtn(h.btnViewReplies, false, count);

                } else if (c.getReplies() != null && !c.getReplies().isEmpty()) {
                    // ── আগে থেকে cached — সরাসরি দেখাও ──
                    buildReplies(h.layoutReplies, c, c.getReplies(), ctx);
                    h.layoutReplies.setVisibility(View.VISIBLE);
                    setRepliesBtn(h.btnViewReplies, true, c.getReplies().size());

                } else {
                    // ── API থেকে লোড করো ──
                    if (apiService != null) {
                        // The button shows a loading label until one of the two callbacks replaces
                        // it.
                        h.btnViewReplies.setText("লোড হচ্ছে...");
                        // On error the collapsed label comes back with the bind-time count, but
                        // only if the holder still shows this comment.
                        apiService.getStoryReplies(c.getId(),
                                response -> {
                                    List<StoryComment> replies = parseReplies(response);
                                    // The replies are cached on the model even when the holder was
                                    // rebound, so the next expand of this comment skips the
                                    // network. The count is replaced by the fetched size, so
                                    // replyCount 5 with 4 returned becomes 4.
                                    c.setReplies(replies);
                                    c.setReplyCount(replies.size());
                                    // The holder may show another comment by now.
                                    if (h.bound != c) return;
                                    buildReplies(h.layoutReplies, c, replies, ctx);
                                    h.layoutReplies.setVisibility(View.VISIBLE);
                                    setRepliesBtn(h.btnViewReplies, true, replies.size());
                                },
                                error -> { if (h.bound == c) setRepliesBtn(h.btnViewReplies, false, count); }
                        );
                    }
                }
            });

        } else {
            h.btnViewReplies.setVisibility(View.GONE);
            h.layoutReplies.setVisibility(View.GONE);
        }
    }

    private void buildReplies(LinearLayout layout, StoryComment parent,
                              List<StoryComment> list, android.content.Context ctx) {
        // Clearing first means repeated expands never stack duplicate rows. A null or empty list
        // leaves the section empty.
        layout.removeAllViews();
        if (list == null || list.isEmpty()) return;

        LayoutInflater inf = LayoutInflater.from(ctx);
        for (StoryComment reply : list) {
            // Each view is inflated without attaching, then added once all its bindings are set.
            View rv = inf.inflate(R.layout.item_story_reply, layout, false);

            ImageView ivAv      = rv.findViewById(R.id.ivReplyAvatar);
            TextView  tvName    = rv.findViewById(R.id.tvReplyName);
            TextView  tvText    = rv.findViewById(R.id.tvReplyText);
            TextView  tvTime    = rv.findViewById(R.id.tvReplyTime);
            // The like button, reply button, time view and like-count views are each null-checked
            // before use. Avatar, name and text are used without a check.
            TextView  btnLike   = rv.findViewById(R.id.btnReplyLike);
            TextView  btnReply  = rv.findViewById(R.id.btnReplyReply);
            TextView  tvLikeCnt = rv.findViewById(R.id.tvReplyLikeCount);
            View      layCount  = rv.findViewById(R.id.layoutReplyLikeCount);

            Glide.with(ctx).load(reply.getDonorImage())
                    .placeholder(R.drawable.bg_avatar_circle)
                    .error(R.drawable.bg_avatar_circle)
                    .circleCrop().into(ivAv);

            // Avatar click
            ivAv.setOnClickListener(v -> {
                if (avatarClickListener != null) avatarClickListener.onAvatarClick(reply);
            });

            tvName.setText(TextUtils.isEmpty(reply.getDonorName()) ? "Donor" : reply.getDonorName());
            // A null reply text is shown as an empty string.
            tvText.setText(reply.getComment() != null ? reply.getComment() : "");

            String timeAgo = reply.getCreatedAt();
            try { timeAgo = TimeUtils.timeAgo(reply.getCreatedAt()); } catch (Exception ignored) {}
            if (tvTime != null) tvTime.setText(timeAgo);

            if (btnLike != null) {
                applyReplyLike(btnLike, tvLikeCnt, layCount, reply);
                btnLike.setOnClickListener(v -> {
                    // Only this reply's inflated views are redrawn, and the parent row is not
                    // rebound. Replies have no adapter position, so the listener gets the reply
                    // together with its parent to locate it.
                    boolean newLiked = !reply.isLikedByMe();
                    if (newLiked) reply.incrementLike(); else reply.decrementLike();
                    applyReplyLike(btnLike, tvLikeCnt, layCount, reply);
                    animateLike(btnLike);
                    if (replyLikeListener != null) replyLikeListener.onReplyLike(reply, parent);
                });
            }

            if (btnReply != null) {
                btnReply.setOnClickListener(v -> {
                    // Replying to a reply targets the parent comment, which keeps nesting at one
                    // level, and passes the reply author's name as the reply target.
                    if (replyListener != null) replyListener.onReply(parent, reply.getDonorName());
                });
            }

            rv.setLongClickable(true);
            rv.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    // The reply itself goes to the same long-click listener used for top-level
                    // comments.
                    longClickListener.onCommentLongClick(reply);
                    return true;
                }
                return false;
            });

            layout.addView(rv);
        }
    }

    /**
     * A liked state sets one label in color_red, an unliked state another label in text_hint. The
     * count block appears only for counts above 0: 0 hides it and 3 shows "3".
     */
    private void applyLikeState(VH h, StoryComment c) {
        boolean liked   = c.isLikedByMe();
        int     likeCnt = c.getLikeCount();

        if (liked) {
            h.btnCommentLike.setText("পছন্দ করেছি");
            h.btnCommentLike.setTextColor(
                    h.itemView.getContext().getColor(R.color.color_red));
        } else {
            h.btnCommentLike.setText("পছন্দ");
            h.btnCommentLike.setTextColor(
                    h.itemView.getContext().getColor(R.color.text_hint));
        }

        // Both count views are optional. If they are missing from the layout, only the button
        // changes.
        if (h.layoutCommentLikeCount != null) {
            h.layoutCommentLikeCount.setVisibility(likeCnt > 0 ? View.VISIBLE : View.GONE);
            if (likeCnt > 0 && h.tvCommentLikeCount != null) {
                h.tvCommentLikeCount.setText(String.valueOf(likeCnt));
            }
        }
    }

    /**
     * Follows the same rules as applyLikeState, but on the inflated reply views. It returns at
     * once when the reply layout has no like button.
     */
    private void applyReplyLike(TextView btnLike, TextView tvLikeCnt,
                                View layCount, StoryComment reply) {
        if (btnLike == null) return;
        boolean liked   = reply.isLikedByMe();
        int     likeCnt = reply.getLikeCount();

        if (liked) {
            btnLike.setText("পছন্দ করেছি");
            btnLike.setTextColor(btnLike.getContext().getColor(R.color.color_red));
        } else {
            btnLike.setText("পছন্দ");
            btnLike.setTextColor(btnLike.getContext().getColor(R.color.text_hint));
        }

        if (layCount != null) {
            layCount.setVisibility(likeCnt > 0 ? View.VISIBLE : View.GONE);
            if (likeCnt > 0 && tvLikeCnt != null) {
                tvLikeCnt.setText(String.valueOf(likeCnt));
            }
        }
    }

    /**
     * The collapsed label puts the count into its text, so count 4 gives "▶  4" followed by the
     * fixed suffix. The expanded label is fixed text.
     */
    private void setRepliesBtn(TextView btn, boolean showing, int count) {
        btn.setText(showing
                ? "উত্তরগুলো লুকান"
                : "▶  " + count + "টি উত্তর দেখুন");
    }

    /**
     * Both axes scale 1 → 1.35 → 1 at the same time over 220 ms. Each tap builds a new set, so
     * fast repeat taps start overlapping animations.
     */
    private void animateLike(View v) {
        AnimatorSet s = new AnimatorSet();
        ObjectAnimator sx = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.35f, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.35f, 1f);
        sx.setDuration(220); sy.setDuration(220);
        s.playTogether(sx, sy); s.start();
    }

    /**
     * The array is read from "replies", or from "comments" if "replies" is absent. A null
     * response, or one with neither key, gives an empty list. Entries that aren't objects are
     * skipped, so {"comments":[{…},7]} yields one reply.
     */
    private List<StoryComment> parseReplies(JSONObject res) {
        List<StoryComment> list = new ArrayList<>();
        if (res == null) return list;
        JSONArray rArr = res.optJSONArray("replies");
        if (rArr == null) rArr = res.optJSONArray("comments");
        if (rArr != null) {
            for (int i = 0; i < rArr.length(); i++) {
                JSONObject r = rArr.optJSONObject(i);
                if (r != null) list.add(StoryComment.fromJson(r));
            }
        }
        return list;
    }

    @Override public int getItemCount() { return comments.size(); }

    /**
     * Each holder looks up its views once, when it is created, and reuses them on every bind.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView  ivAvatar;
        TextView   tvName, tvComment, tvTime;
        TextView   btnCommentLike, tvCommentLikeCount;
        TextView   btnCommentReply, btnViewReplies;
        LinearLayout layoutCommentLikeCount, layoutReplies;
        StoryComment bound; // the comment this holder shows now

        VH(@NonNull View v) {
            super(v);
            ivAvatar            = v.findViewById(R.id.ivCommentAvatar);
            tvName              = v.findViewById(R.id.tvCommentName);
            tvComment           = v.findViewById(R.id.tvCommentText);
            tvTime              = v.findViewById(R.id.tvCommentTime);
            btnCommentLike      = v.findViewById(R.id.btnCommentLike);
            btnCommentReply     = v.findViewById(R.id.btnCommentReply);
            btnViewReplies      = v.findViewById(R.id.btnViewReplies);
            layoutCommentLikeCount = v.findViewById(R.id.layoutCommentLikeCount);
            layoutReplies       = v.findViewById(R.id.layoutReplies);
            tvCommentLikeCount  = v.findViewById(R.id.tvCommentLikeCount);
        }
    }
}
