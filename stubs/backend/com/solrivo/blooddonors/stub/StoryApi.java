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
            if (c.get("storyId").getAsInt() == id && c.get("parentId").getAsInt() == 0) commentCount++;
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
