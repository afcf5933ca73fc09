/*
 * Builds notification records from server JSON, reading each field under a camelCase key with a
 * snake_case fallback and normalising text through safe. listFromResponse looks for an array of
 * notification objects in several places, or else a single object, and turns each into a record
 * through fromJson. It keeps only records with a positive id. After parsing, callers can still
 * change a record's read flag and view count.
 */
package com.solrivo.blooddonors.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppNotification {
    private int id;
    private String title;
    private String message;
    private String targetType;
    private int targetDonorId;
    private int senderId;
    private String senderName;
    private String imageLink;
    private boolean isRead;
    private String createdAt;
    private int viewCount;

    public static AppNotification fromJson(JSONObject obj) {
        AppNotification item = new AppNotification();
        // A null input gives a record with id 0 and null strings, so listFromResponse would drop
        // it.
        if (obj == null) return item;

        item.id = obj.optInt("id", 0);
        item.title = safe(obj.optString("title", ""));
        item.message = safe(obj.optString("message", ""));
        // The snake_case lookup is the default for the camelCase one, so the camelCase key wins
        // when both are present. If neither key is present, the target type is "all".
        item.targetType = safe(obj.optString("targetType", obj.optString("target_type", "all")));
        item.targetDonorId = obj.optInt("targetDonorId", obj.optInt("target_donor_id", 0));
        item.senderId = obj.optInt("senderId", obj.optInt("sender_id", 0));
        item.senderName = safe(obj.optString("senderName", obj.optString("sender_name", "")));
        item.imageLink = safe(obj.optString("imageLink", obj.optString("image_link", "")));
        item.isRead = obj.optBoolean("isRead", obj.optBoolean("is_read", false));
        item.createdAt = safe(obj.optString("createdAt", obj.optString("created_at", "")));
        item.viewCount = obj.optInt("viewCount", obj.optInt("view_count", 0));

        return item;
    }

    public static List<AppNotification> listFromResponse(JSONObject response) {
        List<AppNotification> list = new ArrayList<>();
        if (response == null) return list;

        // Accepts "notifications", "data.notifications" or a "data" array
        JSONArray arr = response.optJSONArray("notifications");
        // Lookups run in a fixed order, and the first array found wins. A "data" object and a
        // "data" array cannot both match, because each opt call returns null for the other type.
        if (arr == null) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) arr = data.optJSONArray("notifications");
        }
        if (arr == null) {
            JSONArray data = response.optJSONArray("data");
            if (data != null) arr = data;
        }

        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) {
                    AppNotification item = fromJson(obj);
                    // An entry with no id, or an id of 0 or below, is skipped without error.
                    if (item.getId() > 0) list.add(item);
                }
            }
            // An array that is present but empty still returns here, so it never falls through to
            // the single-object lookup.
            return list;
        }

        // Otherwise fall back to a single "notification" object
        JSONObject one = response.optJSONObject("notification");
        if (one == null) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) one = data.optJSONObject("notification");
        }
        if (one != null) {
            AppNotification item = fromJson(one);
            if (item.getId() > 0) list.add(item);
        }
        return list;
    }

    // Treats a missing value or the literal "null" as empty
    private static String safe(String value) {
        if (value == null || "null".equalsIgnoreCase(value)) return "";
        // For example, "  Hi " becomes "Hi", and "NULL" becomes "".
        return value.trim();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getTargetType() {
        return targetType;
    }

    public int getTargetDonorId() {
        return targetDonorId;
    }

    public int getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getImageLink() {
        return imageLink;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * This changes only this record in memory. Nothing here sends the change to the server.
     */
    public void setRead(boolean read) {
        isRead = read;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }
}
