/*
 * Registers the stub server's admin routes as handlers in a shared route map. Each handler reads
 * the call's fields, checks for an admin where it calls requireAdmin, changes the shared in-memory
 * Store lists and returns an ok reply, or throws a Reply carrying a status code and a message.
 */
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
        routes.put("admin/update-notice", AdminApi::updateNotice);
        routes.put("donor/status", AdminApi::donorStatus);
        routes.put("user/delete", AdminApi::deleteUser);
        routes.put("admin/committee/list", AdminApi::committee);
        routes.put("admin/committee/add", call -> saveMember(call, new JsonObject()));
        routes.put("admin/committee/update", call -> saveMember(call, member(call)));
        routes.put("admin/committee/delete", call -> {
            Store.committee.remove(member(call));
            return StubServer.ok("Member deleted");
        });
    }

    private static JsonObject updateNotice(StubServer.Call call) {
        call.requireAdmin();
        Store.notice = call.str("notice");
        return StubServer.ok("Notice saved");
    }

    /** Approves or rejects a donor. */
    private static JsonObject donorStatus(StubServer.Call call) {
        call.requireAdmin();
        JsonObject user = Store.user(call.num("id"));
        if (user == null) throw new StubServer.Reply(404, "No such donor");
        String status = call.str("status");
        if (!java.util.List.of("approved", "rejected", "pending").contains(status)) throw new StubServer.Reply(400, "Unknown status");
        user.addProperty("status", status);
        return StubServer.ok("Status updated");
    }

    /** Removes a donor's account with their requests and stories. */
    private static JsonObject deleteUser(StubServer.Call call) {
        call.requireAdmin();
        JsonObject user = Store.user(call.num("id"));
        if (user == null) throw new StubServer.Reply(404, "No such donor");
        int id = user.get("id").getAsInt();
        Store.users.remove(user);
        Store.posts.removeIf(p -> p.get("donorId").getAsInt() == id);
        Store.stories.removeIf(st -> st.get("donorId").getAsInt() == id);
        Store.tokens.values().removeIf(t -> t == id);
        return StubServer.ok("Donor deleted");
    }

    /** The committee in its order; anyone may read it. */
    private static JsonObject committee(StubServer.Call call) {
        java.util.List<JsonObject> sorted = new java.util.ArrayList<>(Store.committee);
        sorted.sort(java.util.Comparator.comparingInt(m -> {
            try {
                return Integer.parseInt(m.get("sort_order").getAsString());
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE;
            }
        }));
        com.google.gson.JsonArray members = new com.google.gson.JsonArray();
        sorted.forEach(members::add);
        JsonObject reply = StubServer.ok(null);
        reply.add("members", members);
        return reply;
    }

    private static JsonObject member(StubServer.Call call) {
        call.requireAdmin();
        JsonObject m = Store.byId(Store.committee, call.num("id"));
        if (m == null) throw new StubServer.Reply(404, "No such member");
        return m;
    }

    private static JsonObject saveMember(StubServer.Call call, JsonObject m) {
        call.requireAdmin();
        if (call.str("name").isEmpty()) throw new StubServer.Reply(400, "Name is required");
        boolean isNew = !m.has("id");
        if (isNew) {
            m.addProperty("id", Store.nextId());
            m.addProperty("image_link", "");
        }
        for (String key : new String[]{"name", "designation", "organization", "speech", "sort_order"}) {
            m.addProperty(key, call.str(key));
        }
        String image = call.savedImage();
        if (image != null) m.addProperty("image_link", image);
        if (isNew) Store.committee.add(m);
        return StubServer.ok("Member saved");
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
