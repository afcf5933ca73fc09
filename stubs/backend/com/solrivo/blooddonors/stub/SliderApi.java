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
        routes.put("slider/all", SliderApi::all);
        routes.put("slider/add", SliderApi::add);
        routes.put("slider/update", SliderApi::update);
        routes.put("slider/toggle", call -> {
            JsonObject slider = find(call);
            slider.addProperty("isActive", !slider.get("isActive").getAsBoolean());
            return StubServer.ok("Slider switched");
        });
        routes.put("slider/delete", call -> {
            Store.sliders.remove(find(call));
            return StubServer.ok("Slider deleted");
        });
    }

    private static JsonObject all(StubServer.Call call) {
        call.requireAdmin();
        JsonArray list = new JsonArray();
        Store.sliders.forEach(list::add);
        JsonObject reply = StubServer.ok(null);
        reply.add("sliders", list);
        return reply;
    }

    private static JsonObject add(StubServer.Call call) {
        call.requireAdmin();
        String image = call.savedImage();
        if (image == null) throw new StubServer.Reply(400, "A slider needs an image");
        JsonObject slider = new JsonObject();
        slider.addProperty("id", Store.nextId());
        slider.addProperty("title", call.str("title"));
        slider.addProperty("linkUrl", call.str("linkUrl"));
        slider.addProperty("imageLink", image);
        slider.addProperty("isActive", !call.str("isActive").equals("0"));
        Store.sliders.add(slider);
        return StubServer.ok("Slider added");
    }

    private static JsonObject find(StubServer.Call call) {
        call.requireAdmin();
        JsonObject slider = Store.byId(Store.sliders, call.num("id"));
        if (slider == null) throw new StubServer.Reply(404, "No such slider");
        return slider;
    }

    private static JsonObject update(StubServer.Call call) {
        JsonObject slider = find(call);
        if (call.has("title")) slider.addProperty("title", call.str("title"));
        if (call.has("linkUrl")) slider.addProperty("linkUrl", call.str("linkUrl"));
        String image = call.savedImage();
        if (image != null) slider.addProperty("imageLink", image);
        return StubServer.ok("Slider updated");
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
