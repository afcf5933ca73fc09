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
        routes.put("post/my", PostApi::my);
        routes.put("post/admin", PostApi::admin);
        routes.put("post/create", PostApi::create);
        routes.put("post/update", PostApi::update);
        routes.put("post/delete", PostApi::delete);
        routes.put("post/status", PostApi::status);
    }

    private static final String[] FIELDS = {"patientName", "bloodGroup", "hospital", "location", "unitsNeeded",
            "requiredDate", "contactNumber", "description"};

    private static JsonObject list(java.util.function.Predicate<JsonObject> which) {
        JsonArray list = new JsonArray();
        for (int i = Store.posts.size() - 1; i >= 0; i--) {
            if (which.test(Store.posts.get(i))) list.add(render(Store.posts.get(i)));
        }
        JsonObject reply = StubServer.ok(null);
        reply.add("posts", list);
        return reply;
    }

    /** The poster's own requests, in any status. */
    private static JsonObject my(StubServer.Call call) {
        int donorId = call.num("user_id");
        return list(p -> p.get("donorId").getAsInt() == donorId);
    }

    private static JsonObject admin(StubServer.Call call) {
        call.requireAdmin();
        String status = call.str("status");
        return list(p -> status.isEmpty() || p.get("status").getAsString().equals(status));
    }

    /** A donor's request waits for an admin; the admin's own goes up at once. */
    private static JsonObject create(StubServer.Call call) {
        JsonObject me = call.requireUser();
        if (call.str("patientName").isEmpty() || call.str("bloodGroup").isEmpty()) {
            throw new StubServer.Reply(400, "Patient name and blood group are required");
        }
        JsonObject post = new JsonObject();
        post.addProperty("id", Store.nextId());
        post.add("donorId", me.get("id"));
        for (String key : FIELDS) post.addProperty(key, call.str(key));
        String image = call.savedImage();
        post.addProperty("imageLink", image != null ? image : "");
        boolean admin = me.get("role").getAsString().equals("admin");
        post.addProperty("status", admin ? "active" : "pending");
        post.addProperty("createdAt", Store.now());
        Store.posts.add(post);
        return StubServer.ok(admin ? "Request posted" : "Request sent; it shows once an admin approves it");
    }

    /** The post, when the caller is its poster or an admin. */
    private static JsonObject own(StubServer.Call call) {
        JsonObject me = call.requireUser();
        JsonObject post = Store.byId(Store.posts, call.num("id"));
        if (post == null) throw new StubServer.Reply(404, "No such request");
        if (!me.get("role").getAsString().equals("admin") && post.get("donorId").getAsInt() != me.get("id").getAsInt()) {
            throw new StubServer.Reply(403, "This is not your request");
        }
        return post;
    }

    private static JsonObject update(StubServer.Call call) {
        JsonObject post = own(call);
        for (String key : FIELDS) {
            if (call.has(key)) post.addProperty(key, call.str(key));
        }
        String image = call.savedImage();
        if (image != null) post.addProperty("imageLink", image);
        return StubServer.ok("Request updated");
    }

    private static JsonObject delete(StubServer.Call call) {
        Store.posts.remove(own(call));
        return StubServer.ok("Request deleted");
    }

    /** Admins approve or reject; the poster marks their request fulfilled. */
    private static JsonObject status(StubServer.Call call) {
        JsonObject post = own(call);
        String status = call.str("status");
        boolean admin = call.user().get("role").getAsString().equals("admin");
        if (!status.equals("fulfilled") && !admin) throw new StubServer.Reply(403, "Admins only");
        if (!java.util.List.of("active", "rejected", "fulfilled", "pending").contains(status)) {
            throw new StubServer.Reply(400, "Unknown status");
        }
        post.addProperty("status", status);
        post.addProperty("reason", call.str("reason"));
        return StubServer.ok("Status updated");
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
