package com.solrivo.blooddonors.stub;

import com.google.gson.JsonObject;

import java.util.Map;

/** The admin's own endpoints. */
final class AdminApi {
    private AdminApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("admin/add-donor", AdminApi::addDonor);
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
