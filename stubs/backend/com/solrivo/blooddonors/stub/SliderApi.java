package com.solrivo.blooddonors.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/** Home's slider and notice. */
final class SliderApi {
    private SliderApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("slider/images", SliderApi::images);
        routes.put("slider/list", SliderApi::images);
    }

    /** The active sliders and the saved notice. */
    private static JsonObject images(StubServer.Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject slider : Store.sliders) {
            if (slider.get("isActive").getAsBoolean()) list.add(slider);
        }
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("notice", Store.notice);
        reply.add("sliders", list);
        return reply;
    }
}
