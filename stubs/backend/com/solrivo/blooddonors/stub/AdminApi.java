package com.solrivo.blooddonors.stub;

import com.google.gson.JsonObject;

import java.util.Map;

/** The admin's own endpoints. */
final class AdminApi {
    private AdminApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("admin/add-donor", AdminApi::addDonor);
        routes.put("admin/stats", AdminApi::stats);
    }

    private static int count(java.util.List<JsonObject> list, String key, String value) {
        int n = 0;
        for (JsonObject o : list) {
            if (value == null || o.get(key).getAsString().equals(value)) n++;
        }
        return n;
    }

    /** The dashboard's counts and the home notice (the community page reads the donor total too). */
    private static JsonObject stats(StubServer.Call call) {
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("totalDonors", Store.users.size());
        reply.addProperty("pendingDonors", count(Store.users, "status", "pending"));
        reply.addProperty("approvedDonors", count(Store.users, "status", "approved"));
        reply.addProperty("pendingPosts", count(Store.posts, "status", "pending"));
        reply.addProperty("activePosts", count(Store.posts, "status", "active"));
        reply.addProperty("totalStories", Store.stories.size());
        reply.addProperty("pendingStories", count(Store.stories, "status", "pending"));
        reply.addProperty("totalNotifications", Store.notifications.size());
        int active = 0;
        for (JsonObject s : Store.services) {
            if (s.get("isActive").getAsBoolean()) active++;
        }
        reply.addProperty("activeEmergency", active);
        reply.addProperty("notice", Store.notice);
        return reply;
    }

    /** A donor the admin adds is approved and verified at once. */
    private static JsonObject addDonor(StubServer.Call call) {
        call.requireAdmin();
        JsonObject user = AuthApi.createUser(call, "approved");
        user.addProperty("emailVerified", true);
        String image = call.savedImage();
        if (image != null) user.addProperty("image_link", image);
        JsonObject reply = StubServer.ok("Donor added");
        reply.add("donor", DonorApi.render(user));
        return reply;
    }
}
