package com.solrivo.blooddonors.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/** Donation stories, their likes and comments. */
final class StoryApi {
    private StoryApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("story/list", StoryApi::list);
        routes.put("story/my", StoryApi::my);
        routes.put("story/admin", StoryApi::admin);
        routes.put("story/create", StoryApi::create);
        routes.put("story/update", StoryApi::update);
        routes.put("story/delete", StoryApi::delete);
        routes.put("story/like", StoryApi::like);
        routes.put("story/comments", StoryApi::comments);
        routes.put("story/comment-replies", StoryApi::replies);
        routes.put("story/comment", StoryApi::comment);
        routes.put("story/comment-reply", StoryApi::comment);
        routes.put("story/comment-like", StoryApi::commentLike);
        routes.put("story/comment-delete", StoryApi::commentDelete);
    }

    private static final String[] FIELDS = {"title", "description", "donationDate", "hospital", "location"};

    private static JsonObject admin(StubServer.Call call) {
        call.requireAdmin();
        String status = call.str("status");
        JsonArray list = new JsonArray();
        for (int i = Store.stories.size() - 1; i >= 0; i--) {
            JsonObject story = Store.stories.get(i);
            if (status.isEmpty() || story.get("status").getAsString().equals(status)) list.add(render(story, 0));
        }
        JsonObject reply = StubServer.ok(null);
        reply.add("stories", list);
        return reply;
    }

    /** A story waits for an admin's approval. */
    private static JsonObject create(StubServer.Call call) {
        JsonObject me = call.requireUser();
        if (call.str("description").isEmpty()) throw new StubServer.Reply(400, "Write your experience");
        JsonObject story = new JsonObject();
        story.addProperty("id", Store.nextId());
        story.add("donorId", me.get("id"));
        for (String key : FIELDS) story.addProperty(key, call.str(key));
        String image = call.savedImage();
        story.addProperty("imageLink", image != null ? image : "");
        story.addProperty("status", "pending");
        story.addProperty("createdAt", Store.now());
        Store.stories.add(story);
        return StubServer.ok("Story sent for approval");
    }

    /** The story, when the caller wrote it or is an admin. */
    private static JsonObject own(StubServer.Call call) {
        JsonObject me = call.requireUser();
        JsonObject story = Store.byId(Store.stories, call.num("id"));
        if (story == null) throw new StubServer.Reply(404, "No such story");
        if (!isAdmin(me) && story.get("donorId").getAsInt() != me.get("id").getAsInt()) {
            throw new StubServer.Reply(403, "This is not your story");
        }
        return story;
    }

    private static boolean isAdmin(JsonObject user) {
        return user.get("role").getAsString().equals("admin");
    }

    /** The admin sets the status; an owner's edit goes back to pending. */
    private static JsonObject update(StubServer.Call call) {
        JsonObject story = own(call);
        for (String key : FIELDS) {
            if (call.has(key)) story.addProperty(key, call.str(key));
        }
        if (call.str("remove_existing_image").equals("true")) story.addProperty("imageLink", "");
        String image = call.savedImage();
        if (image != null) story.addProperty("imageLink", image);
        if (isAdmin(call.user()) && call.has("status")) {
            story.addProperty("status", call.str("status"));
        } else {
            story.addProperty("status", "pending");
        }
        return StubServer.ok("Story updated");
    }

    private static JsonObject delete(StubServer.Call call) {
        JsonObject story = own(call);
        Store.stories.remove(story);
        Store.comments.removeIf(c -> c.get("storyId").getAsInt() == story.get("id").getAsInt());
        return StubServer.ok("Story deleted");
    }

    /** Likes or unlikes for the donor; "key" is a story id or "comment:<id>". */
    private static JsonObject toggle(String key, int donorId) {
        String like = key + ":" + donorId;
        boolean liked = !Store.likes.remove(like);
        if (liked) Store.likes.add(like);
        int count = 0;
        for (String l : Store.likes) {
            if (l.startsWith(key + ":")) count++;
        }
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("liked", liked);
        reply.addProperty("likeCount", count);
        return reply;
    }

    private static JsonObject like(StubServer.Call call) {
        call.requireUser();
        if (Store.byId(Store.stories, call.num("story_id")) == null) throw new StubServer.Reply(404, "No such story");
        return toggle(String.valueOf(call.num("story_id")), call.num("donor_id"));
    }

    private static JsonObject commentLike(StubServer.Call call) {
        call.requireUser();
        return toggle("comment:" + call.num("comment_id"), call.num("donor_id"));
    }

    /** A comment with its writer, likes (likedByMe a boolean) and number of replies. */
    private static JsonObject renderComment(JsonObject comment, int viewerId) {
        JsonObject o = comment.deepCopy();
        int id = comment.get("id").getAsInt();
        JsonObject donor = Store.user(comment.get("donorId").getAsInt());
        o.addProperty("donorName", donor == null ? "" : donor.get("name").getAsString());
        o.addProperty("donorImage", donor == null ? "" : donor.get("image_link").getAsString());
        int likes = 0;
        for (String l : Store.likes) {
            if (l.startsWith("comment:" + id + ":")) likes++;
        }
        int replies = 0;
        for (JsonObject c : Store.comments) {
            if (c.get("parentId").getAsInt() == id) replies++;
        }
        o.addProperty("likeCount", likes);
        o.addProperty("likedByMe", Store.likes.contains("comment:" + id + ":" + viewerId));
        o.addProperty("replyCount", replies);
        return o;
    }

    private static JsonArray thread(int storyId, int parentId, int viewerId) {
        JsonArray list = new JsonArray();
        for (JsonObject c : Store.comments) {
            if ((storyId == 0 || c.get("storyId").getAsInt() == storyId) && c.get("parentId").getAsInt() == parentId) {
                list.add(renderComment(c, viewerId));
            }
        }
        return list;
    }

    /** The top-level comments of a story, oldest first. */
    private static JsonObject comments(StubServer.Call call) {
        JsonObject reply = StubServer.ok(null);
        reply.add("comments", thread(call.num("story_id"), 0, call.num("donor_id")));
        return reply;
    }

    private static JsonObject replies(StubServer.Call call) {
        JsonObject reply = StubServer.ok(null);
        reply.add("replies", thread(0, call.num("comment_id"), call.num("donor_id")));
        return reply;
    }

    /** A comment, or with parent_id a reply to one. */
    private static JsonObject comment(StubServer.Call call) {
        call.requireUser();
        if (Store.byId(Store.stories, call.num("story_id")) == null) throw new StubServer.Reply(404, "No such story");
        if (call.str("comment").isEmpty()) throw new StubServer.Reply(400, "Write a comment");
        JsonObject c = new JsonObject();
        c.addProperty("id", Store.nextId());
        c.addProperty("storyId", call.num("story_id"));
        c.addProperty("donorId", call.num("donor_id"));
        c.addProperty("parentId", call.num("parent_id"));
        c.addProperty("comment", call.str("comment"));
        c.addProperty("createdAt", Store.now());
        Store.comments.add(c);
        JsonObject reply = StubServer.ok("Comment added");
        reply.add("comment", renderComment(c, call.num("donor_id")));
        return reply;
    }

    private static JsonObject commentDelete(StubServer.Call call) {
        JsonObject me = call.requireUser();
        JsonObject c = Store.byId(Store.comments, call.num("id"));
        if (c == null) throw new StubServer.Reply(404, "No such comment");
        if (!isAdmin(me) && c.get("donorId").getAsInt() != me.get("id").getAsInt()) {
            throw new StubServer.Reply(403, "This is not your comment");
        }
        Store.comments.remove(c);
        Store.comments.removeIf(r -> r.get("parentId").getAsInt() == c.get("id").getAsInt());
        return StubServer.ok("Comment deleted");
    }

    /** A story as the app reads it: its donor's details, counts, and whether the viewer liked it (1/0). */
    static JsonObject render(JsonObject story, int viewerId) {
        JsonObject o = story.deepCopy();
        int id = story.get("id").getAsInt();
        JsonObject donor = Store.user(story.get("donorId").getAsInt());
        if (donor != null) {
            o.addProperty("donorName", donor.get("name").getAsString());
            o.addProperty("donorImage", donor.get("image_link").getAsString());
            o.addProperty("donorBloodGroup", donor.get("blood_group").getAsString());
            o.addProperty("donorGender", donor.get("gender").getAsString());
            o.addProperty("donorAddress", donor.get("present_address").getAsString());
            o.addProperty("donorTotalDonate", donor.get("total_donations").getAsString());
        }
        int likeCount = 0;
        for (String like : Store.likes) {
            if (like.startsWith(id + ":")) likeCount++;
        }
        int commentCount = 0;
        for (JsonObject c : Store.comments) {
            if (c.get("storyId").getAsInt() == id) commentCount++;
        }
        o.addProperty("likeCount", likeCount);
        o.addProperty("commentCount", commentCount);
        o.addProperty("likedByMe", Store.likes.contains(id + ":" + viewerId) ? 1 : 0);
        return o;
    }

    /** The approved stories, newest first. */
    private static JsonObject list(StubServer.Call call) {
        int viewer = call.num("donor_id");
        JsonArray list = new JsonArray();
        for (int i = Store.stories.size() - 1; i >= 0; i--) {
            JsonObject story = Store.stories.get(i);
            if (story.get("status").getAsString().equals("active")) list.add(render(story, viewer));
        }
        JsonObject reply = StubServer.ok(null);
        reply.add("stories", list);
        return reply;
    }

    /** The donor's own story, whatever its status. */
    private static JsonObject my(StubServer.Call call) {
        int donorId = call.num("donor_id");
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("hasStory", false);
        for (JsonObject story : Store.stories) {
            if (story.get("donorId").getAsInt() == donorId) {
                reply.addProperty("hasStory", true);
                reply.add("story", render(story, donorId));
            }
        }
        return reply;
    }
}
