/*
 * Holds a comment on a story, with its nested replies, parsed from JSON. fromJson reads each field
 * under a camelCase key with a snake_case fallback, and builds replies by calling itself on each
 * item of the "replies" array. listFromResponse turns a response's "comments" array into a list.
 * The like methods change the count and the liked flag together for local updates.
 */
package com.solrivo.blooddonors.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryComment {

private int id;
private int storyId;
private int donorId;
private String donorName;
private String donorImage;
private String comment;
private String createdAt;
private int likeCount;
private boolean likedByMe;
private int replyCount;
private int parentId;
private List<StoryComment> replies;

public static StoryComment fromJson(JSONObject obj) {
StoryComment c = new StoryComment();
// A null object gives an empty comment whose getters return defaults rather than null.
if (obj == null) return c;

c.id = obj.optInt("id", 0);
c.storyId = obj.optInt("storyId", obj.optInt("story_id", 0));
c.donorId = obj.optInt("donorId", obj.optInt("donor_id", 0));
// The name falls back to "name" and then to "Donor".
c.donorName = obj.optString("donorName", obj.optString("name", "Donor"));
c.donorImage = obj.optString("donorImage", obj.optString("imageLink", ""));
c.comment = obj.optString("comment", "");
c.createdAt = obj.optString("createdAt", obj.optString("created_at", ""));
c.likeCount = obj.optInt("likeCount", obj.optInt("like_count", 0));
c.likedByMe = obj.optBoolean("likedByMe", obj.optBoolean("liked_by_me", false));
c.replyCount = obj.optInt("replyCount", obj.optInt("reply_count", 0));
c.parentId = obj.optInt("parentId", obj.optInt("parent_id", 0));

JSONArray repliesArr = obj.optJSONArray("replies");
// replies stays null when the array is missing or empty, so getReplies can return null.
if (repliesArr != null && repliesArr.length() > 0) {
c.replies = new ArrayList<>();
for (int i = 0; i < repliesArr.length(); i++) {
JSONObject r = repliesArr.optJSONObject(i);
if (r != null) c.replies.add(StoryComment.fromJson(r));
}
}

return c;
}

public static List<StoryComment> listFromResponse(JSONObject response) {
List<StoryComment> list = new ArrayList<>();
if (response == null) return list;
JSONArray arr = response.optJSONArray("comments");
if (arr != null) {
for (int i = 0; i < arr.length(); i++) {
// Items that are not JSON objects are skipped.
JSONObject item = arr.optJSONObject(i);
if (item != null) list.add(StoryComment.fromJson(item));
}
}
return list;
}

public int getId() { return id; }
public int getStoryId() { return storyId; }
public int getDonorId() { return donorId; }
public String getDonorName() { return donorName != null ? donorName : "Donor"; }
public String getDonorImage() { return donorImage != null ? donorImage : ""; }
public String getComment() { return comment != null ? comment : ""; }
public String getCreatedAt() { return createdAt != null ? createdAt : ""; }
public int getLikeCount() { return likeCount; }
public boolean isLikedByMe() { return likedByMe; }
public int getReplyCount() { return replyCount; }
public List<StoryComment> getReplies() { return replies; }
public int getParentId() { return parentId; }
/**
 * Top-level comments have parentId 0.
 */
public boolean isReply() { return parentId > 0; }

/**
 * Negative counts are stored as 0; setReplyCount does not clamp.
 */
public void setLikeCount(int count) { this.likeCount = Math.max(0, count); }
public void setLikedByMe(boolean liked) { this.likedByMe = liked; }
public void setReplies(List<StoryComment> replies) { this.replies = replies; }
public void setReplyCount(int count) { this.replyCount = count; }

/**
 * Does not check likedByMe, so two calls add 2.
 */
public void incrementLike() {
likeCount++;
likedByMe = true;
}

public void decrementLike() {
// Never goes below 0.
likeCount = Math.max(0, likeCount - 1);
likedByMe = false;
}

}
