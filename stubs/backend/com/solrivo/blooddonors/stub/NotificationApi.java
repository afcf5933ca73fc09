package com.solrivo.blooddonors.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/** Notifications: to all donors (donorId 0) or to one. */
final class NotificationApi {
    private NotificationApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("notification/unread-count", NotificationApi::unreadCount);
        routes.put("notification/all", call -> list(call, false));
        routes.put("notification/my", call -> list(call, true));
        routes.put("notification/read", NotificationApi::read);
        routes.put("notification/read-all", NotificationApi::readAll);
        routes.put("notification/view", NotificationApi::view);
        routes.put("notification/send", NotificationApi::send);
        routes.put("notification/update", NotificationApi::update);
        routes.put("notification/delete", NotificationApi::delete);
    }

    /** A notification as the donor sees it: its sender's name and whether the donor read it. */
    private static JsonObject render(JsonObject n, int donorId) {
        JsonObject o = n.deepCopy();
        JsonObject sender = Store.user(n.get("senderId").getAsInt());
        o.addProperty("senderName", sender == null ? "" : sender.get("name").getAsString());
        o.addProperty("targetType", n.get("donorId").getAsInt() == 0 ? "all" : "specific");
        o.add("targetDonorId", n.get("donorId"));
        o.addProperty("isRead", isRead(n, donorId));
        o.remove("viewers");
        return o;
    }

    /** Newest first: what the donor may see or sent, or (mine) what was sent to the donor alone. */
    private static JsonObject list(StubServer.Call call, boolean mine) {
        int donorId = call.num("donor_id");
        JsonArray list = new JsonArray();
        for (int i = Store.notifications.size() - 1; i >= 0; i--) {
            JsonObject n = Store.notifications.get(i);
            boolean toDonor = n.get("donorId").getAsInt() == donorId;
            if (mine ? toDonor : visibleTo(n, donorId)) list.add(render(n, donorId));
        }
        JsonObject reply = StubServer.ok(null);
        reply.add("notifications", list);
        return reply;
    }

    /** The app sends only the id: the reader is the token's user. */
    private static JsonObject read(StubServer.Call call) {
        JsonObject me = call.requireUser();
        Store.reads.add(call.num("id") + ":" + me.get("id").getAsInt());
        return StubServer.ok(null);
    }

    private static JsonObject readAll(StubServer.Call call) {
        int donorId = call.num("donor_id");
        for (JsonObject n : Store.notifications) {
            if (visibleTo(n, donorId)) Store.reads.add(n.get("id").getAsInt() + ":" + donorId);
        }
        return StubServer.ok(null);
    }

    /** Counts a view (once per donor) and gives the count. */
    private static JsonObject view(StubServer.Call call) {
        JsonObject n = Store.byId(Store.notifications, call.num("notification_id"));
        if (n == null) throw new StubServer.Reply(404, "No such notification");
        JsonArray viewers = n.getAsJsonArray("viewers");
        com.google.gson.JsonPrimitive donor = new com.google.gson.JsonPrimitive(call.num("donor_id"));
        if (!viewers.contains(donor)) viewers.add(donor);
        n.addProperty("viewCount", viewers.size());
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("viewCount", viewers.size());
        return reply;
    }

    private static void fill(JsonObject n, StubServer.Call call) {
        if (call.str("title").isEmpty() || call.str("message").isEmpty()) throw new StubServer.Reply(400, "Title and message are required");
        n.addProperty("title", call.str("title"));
        n.addProperty("message", call.str("message"));
        n.addProperty("donorId", call.str("targetType").equals("specific") ? call.num("targetDonorId") : 0);
        if (call.has("imageLink")) n.addProperty("imageLink", call.str("imageLink"));
        String image = call.savedImage();
        if (image != null) n.addProperty("imageLink", image);
    }

    private static JsonObject send(StubServer.Call call) {
        JsonObject me = call.requireAdmin();
        JsonObject n = new JsonObject();
        n.addProperty("id", Store.nextId());
        n.addProperty("imageLink", "");
        fill(n, call);
        n.add("senderId", me.get("id"));
        n.addProperty("createdAt", Store.now());
        n.addProperty("viewCount", 0);
        n.add("viewers", new JsonArray());
        Store.notifications.add(n);
        return StubServer.ok("Notification sent");
    }

    private static JsonObject find(StubServer.Call call) {
        call.requireAdmin();
        JsonObject n = Store.byId(Store.notifications, call.num("id"));
        if (n == null) throw new StubServer.Reply(404, "No such notification");
        return n;
    }

    private static JsonObject update(StubServer.Call call) {
        fill(find(call), call);
        return StubServer.ok("Notification updated");
    }

    private static JsonObject delete(StubServer.Call call) {
        Store.notifications.remove(find(call));
        return StubServer.ok("Notification deleted");
    }

    static boolean visibleTo(JsonObject notification, int donorId) {
        int target = notification.get("donorId").getAsInt();
        return target == 0 || target == donorId || notification.get("senderId").getAsInt() == donorId;
    }

    /** What the donor sent himself counts as read. */
    private static boolean isRead(JsonObject n, int donorId) {
        return n.get("senderId").getAsInt() == donorId || Store.reads.contains(n.get("id").getAsInt() + ":" + donorId);
    }

    private static JsonObject unreadCount(StubServer.Call call) {
        int donorId = call.num("donor_id");
        int count = 0;
        for (JsonObject n : Store.notifications) {
            if (visibleTo(n, donorId) && !isRead(n, donorId)) count++;
        }
        JsonObject reply = StubServer.ok(null);
        reply.addProperty("count", count);
        return reply;
    }
}
