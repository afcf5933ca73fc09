package com.solrivo.blooddonors.stub;

import com.google.gson.JsonObject;

import java.util.Map;

/** Notifications: to all donors (donorId 0) or to one. */
final class NotificationApi {
    private NotificationApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("notification/unread-count", NotificationApi::unreadCount);
    }

    static boolean visibleTo(JsonObject notification, int donorId) {
        int target = notification.get("donorId").getAsInt();
        return target == 0 || target == donorId;
    }

    private static JsonObject unreadCount(StubServer.Call call) {
        int donorId = call.num("donor_id");
        int count = 0;
        for (JsonObject n : Store.notifications) {
            if (visibleTo(n, donorId) && !Store.reads.contains(n.get("id").getAsInt() + ":" + donorId)) count++;
        }
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("count", count);
        return reply;
    }
}
