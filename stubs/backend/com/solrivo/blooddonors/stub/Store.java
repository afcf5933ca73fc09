package com.solrivo.blooddonors.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stand-in's data, in memory: every record is a JSON object with the keys the app reads. reset()
 * starts over with the one admin account of stubs/backend/seed-admin.json; everything else is created
 * through the app. Access is serialised by StubServer (one call at a time).
 */
final class Store {
    static final List<JsonObject> users = new ArrayList<>();
    static final List<JsonObject> posts = new ArrayList<>();
    static final List<JsonObject> stories = new ArrayList<>();
    static final List<JsonObject> comments = new ArrayList<>();
    static final List<JsonObject> notifications = new ArrayList<>();
    static final List<JsonObject> sliders = new ArrayList<>();
    static final List<JsonObject> services = new ArrayList<>();
    static final List<JsonObject> committee = new ArrayList<>();
    /** "storyId:donorId" and "comment:commentId:donorId" of every like. */
    static final Set<String> likes = new HashSet<>();
    /** "notificationId:donorId" of every read notification. */
    static final Set<String> reads = new HashSet<>();
    static final Map<String, Integer> tokens = new HashMap<>();
    /** The OTP last sent to an e-mail address or phone number. */
    static final Map<String, String> otps = new HashMap<>();
    static final Map<String, byte[]> uploads = new HashMap<>();
    static String notice = "";
    private static int nextId;

    private Store() {
    }

    static synchronized void reset() {
        for (List<JsonObject> list : List.of(users, posts, stories, comments, notifications, sliders, services, committee)) {
            list.clear();
        }
        likes.clear();
        reads.clear();
        tokens.clear();
        otps.clear();
        uploads.clear();
        notice = "";
        nextId = 1;
        try {
            String seed = new String(Files.readAllBytes(StubServer.DIR.resolve("backend/seed-admin.json")), StandardCharsets.UTF_8);
            JsonObject admin = JsonParser.parseString(seed).getAsJsonObject();
            admin.addProperty("status", "approved");
            admin.addProperty("emailVerified", true);
            users.add(newUser(admin));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/backend/seed-admin.json", e);
        }
    }

    static int nextId() {
        return nextId++;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A user (donor) record with every key the app reads, from the given fields. */
    static JsonObject newUser(JsonObject from) {
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId());
        u.addProperty("uid", UUID.randomUUID().toString());
        for (String key : new String[]{"name", "phone", "email", "password", "blood_group", "gender", "date_of_birth",
                "last_donation_date", "present_address", "permanent_address", "image_link"}) {
            JsonElement e = from.get(key);
            u.addProperty(key, e == null || e.isJsonNull() ? "" : e.getAsString().trim());
        }
        u.addProperty("total_donations", text(from, "total_donations", "0"));
        u.addProperty("role", text(from, "role", "donor"));
        u.addProperty("status", text(from, "status", "pending"));
        u.addProperty("emailVerified", from.has("emailVerified") && from.get("emailVerified").getAsBoolean());
        u.addProperty("isActive", true);
        u.addProperty("is_available", true);
        u.addProperty("firebaseToken", "");
        u.addProperty("updated_time", now());
        return u;
    }

    static String text(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        String s = e == null || e.isJsonNull() ? "" : e.getAsString().trim();
        return s.isEmpty() ? fallback : s;
    }

    static JsonObject byId(List<JsonObject> list, int id) {
        for (JsonObject o : list) {
            if (o.get("id").getAsInt() == id) return o;
        }
        return null;
    }

    static JsonObject user(int id) {
        return byId(users, id);
    }

    static JsonObject userByToken(String token) {
        Integer id = tokens.get(token);
        return id == null ? null : user(id);
    }

    static String login(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsInt());
        return token;
    }

    static String saveUpload(byte[] image) {
        String name = "img" + nextId() + ".jpg";
        uploads.put(name, image);
        return StubServer.BASE + "/uploads/" + name;
    }

    static byte[] upload(String name) {
        synchronized (Store.class) {
            return uploads.get(name);
        }
    }
}
