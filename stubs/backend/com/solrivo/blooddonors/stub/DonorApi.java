package com.solrivo.blooddonors.stub;

import com.google.gson.JsonObject;

import java.util.Map;

/** Donors: every user is a donor; the donor id is the user id. */
final class DonorApi {
    private DonorApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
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
