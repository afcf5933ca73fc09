package com.solrivo.blooddonors.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/** Donors: every user is a donor; the donor id is the user id. */
final class DonorApi {
    private DonorApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("donor/list", DonorApi::list);
        routes.put("donor/get", DonorApi::get);
        routes.put("user/update", DonorApi::update);
    }

    /** The donors of a status and blood group; every donor without filters. */
    private static JsonObject list(StubServer.Call call) {
        String status = call.str("status");
        String group = call.str("blood_group");
        JsonArray donors = new JsonArray();
        for (JsonObject u : Store.users) {
            if (!status.isEmpty() && !u.get("status").getAsString().equals(status)) continue;
            if (!group.isEmpty() && !u.get("blood_group").getAsString().equalsIgnoreCase(group)) continue;
            donors.add(render(u));
        }
        JsonObject reply = StubServer.ok(null);
        reply.add("donors", donors);
        return reply;
    }

    private static JsonObject get(StubServer.Call call) {
        JsonObject user = Store.user(call.num("id"));
        if (user == null) throw new StubServer.Reply(404, "No such donor");
        JsonObject reply = StubServer.ok(null);
        reply.add("donor", render(user));
        return reply;
    }

    /** A donor edits their own profile (or the admin edits anyone's): only the fields sent change. */
    private static JsonObject update(StubServer.Call call) {
        JsonObject me = call.requireUser();
        JsonObject user = Store.user(call.num("id"));
        if (user == null) throw new StubServer.Reply(404, "No such donor");
        boolean admin = me.get("role").getAsString().equals("admin");
        if (!admin && me != user) throw new StubServer.Reply(403, "You can only edit your own profile");
        for (String key : new String[]{"name", "blood_group", "gender", "date_of_birth", "total_donations",
                "last_donation_date", "present_address", "permanent_address"}) {
            if (call.has(key)) user.addProperty(key, call.str(key));
        }
        if (admin) {
            for (String key : new String[]{"phone", "email"}) {
                if (!call.str(key).isEmpty()) user.addProperty(key, call.str(key));
            }
        }
        if (call.has("is_available")) user.addProperty("is_available", call.str("is_available").equals("1"));
        String image = call.savedImage();
        if (image != null) user.addProperty("image_link", image);
        user.addProperty("updated_time", Store.now());
        JsonObject reply = StubServer.ok("Profile updated");
        reply.add("donor", render(user));
        return reply;
    }

    /** A donor as Donor.fromJson reads it (no password). */
    static JsonObject render(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", user.get("id").getAsInt());
        o.addProperty("user_id", user.get("id").getAsInt());
        for (String key : new String[]{"name", "phone", "email", "blood_group", "date_of_birth", "gender", "present_address",
                "permanent_address", "total_donations", "last_donation_date", "image_link", "status", "updated_time"}) {
            o.add(key, user.get(key));
        }
        o.add("is_available", user.get("is_available"));
        return o;
    }
}
