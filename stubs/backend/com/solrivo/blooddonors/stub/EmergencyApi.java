package com.solrivo.blooddonors.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/** The emergency-services directory; the admin keeps it. */
final class EmergencyApi {
    private static final String[] FIELDS = {"category", "name", "phone", "phone2", "address", "mapLink", "openTime",
            "closeTime", "offDay", "description"};

    private EmergencyApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("emergency/list", call -> list(call, true));
        routes.put("emergency/all", call -> {
            call.requireAdmin();
            return list(call, false);
        });
        routes.put("emergency/create", EmergencyApi::create);
        routes.put("emergency/update", EmergencyApi::update);
        routes.put("emergency/toggle", EmergencyApi::toggle);
        routes.put("emergency/delete", EmergencyApi::delete);
    }

    /** The services of a category (all without one); the public list holds the active ones only. */
    private static JsonObject list(StubServer.Call call, boolean activeOnly) {
        String category = call.str("category");
        JsonArray services = new JsonArray();
        for (JsonObject s : Store.services) {
            if (activeOnly && !s.get("isActive").getAsBoolean()) continue;
            if (!category.isEmpty() && !s.get("category").getAsString().equals(category)) continue;
            services.add(s);
        }
        JsonObject reply = StubServer.ok(null);
        reply.add("services", services);
        reply.addProperty("total", services.size());
        return reply;
    }

    /** Copies the fields sent; imageLink "" removes the photo, an image part replaces it. */
    private static void fill(JsonObject service, StubServer.Call call) {
        for (String key : FIELDS) {
            if (call.has(key) || !service.has(key)) service.addProperty(key, call.str(key));
        }
        if (call.has("isOpen24Hours") || !service.has("isOpen24Hours")) {
            service.addProperty("isOpen24Hours", call.str("isOpen24Hours").equals("1") || call.str("isOpen24Hours").equals("true"));
        }
        if (call.has("imageLink") || !service.has("imageLink")) service.addProperty("imageLink", call.str("imageLink"));
        String image = call.savedImage();
        if (image != null) service.addProperty("imageLink", image);
    }

    private static JsonObject create(StubServer.Call call) {
        call.requireAdmin();
        if (call.str("name").isEmpty() || call.str("phone").isEmpty()) throw new StubServer.Reply(400, "Name and phone are required");
        JsonObject service = new JsonObject();
        service.addProperty("id", Store.nextId());
        fill(service, call);
        service.addProperty("isActive", true);
        Store.services.add(service);
        return StubServer.ok("Service added");
    }

    private static JsonObject find(StubServer.Call call) {
        call.requireAdmin();
        JsonObject service = Store.byId(Store.services, call.num("id"));
        if (service == null) throw new StubServer.Reply(404, "No such service");
        return service;
    }

    private static JsonObject update(StubServer.Call call) {
        fill(find(call), call);
        return StubServer.ok("Service updated");
    }

    private static JsonObject toggle(StubServer.Call call) {
        JsonObject service = find(call);
        service.addProperty("isActive", !service.get("isActive").getAsBoolean());
        return StubServer.ok(null);
    }

    private static JsonObject delete(StubServer.Call call) {
        Store.services.remove(find(call));
        return StubServer.ok("Service deleted");
    }
}
