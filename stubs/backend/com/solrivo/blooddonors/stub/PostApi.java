package com.solrivo.blooddonors.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/** Blood requests ("posts"). */
final class PostApi {
    private PostApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("post/public", PostApi::publicPosts);
        routes.put("post/list", PostApi::publicPosts);
    }

    /** A post as the app reads it, with its poster's name, phone and photo. */
    static JsonObject render(JsonObject post) {
        JsonObject o = post.deepCopy();
        JsonObject poster = Store.user(post.get("donorId").getAsInt());
        o.addProperty("posterName", poster == null ? "" : poster.get("name").getAsString());
        o.addProperty("posterPhone", poster == null ? "" : poster.get("phone").getAsString());
        o.addProperty("posterImage", poster == null ? "" : poster.get("image_link").getAsString());
        return o;
    }

    /** Newest first: active and fulfilled requests, and how many were fulfilled. */
    private static JsonObject publicPosts(StubServer.Call call) {
        JsonArray list = new JsonArray();
        int fulfilled = 0;
        for (int i = Store.posts.size() - 1; i >= 0; i--) {
            JsonObject post = Store.posts.get(i);
            String status = post.get("status").getAsString();
            if (status.equals("fulfilled")) fulfilled++;
            if (status.equals("active") || status.equals("fulfilled")) list.add(render(post));
        }
        JsonObject reply = StubServer.ok(null);
        reply.add("posts", list);
        reply.addProperty("fulfilledCount", fulfilled);
        return reply;
    }
}
