/*
 * Models one blood-donation post for display. Stories are built from server JSON by fromJson,
 * which accepts camelCase or snake_case keys for several fields. toJson turns a story back into
 * JSON, and the Parcelable methods pass it between Android components; those methods must read
 * fields in exactly the order they write them. The relative-time label in timeAgo never comes from
 * JSON: it is derived from createdAt through calculateTimeAgo whenever updateTimeAgo or
 * setCreatedAt runs. Getters substitute defaults for null strings, and equality depends only on id
 * and donorId.
 */
package com.solrivo.blooddonors.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationStory implements Parcelable {

    // ── Fields ────────────────────────────────────────────────────────────────
    private int     id;
    private int     donorId;
    private String  donorName;
    private String  donorImage;
    private String  donorBloodGroup;
    private String  donorGender;
    private String  donorAddress;
    /**
     * Held as text and parsed only on demand by getDisplayDonationCount and getTotalDonateInt, so
     * a non-numeric server value is kept instead of being rejected at parse time.
     */
    private String  donorTotalDonate;
    private String  title;
    private String  description;
    private String  donationDate;
    private String  hospital;
    private String  location;
    private String  imageLink;
    private String  status;
    private String  createdAt;
    /**
     * Derived label that toJson leaves out; it stays null after fromJson until updateTimeAgo or
     * setCreatedAt fills it.
     */
    private String  timeAgo;
    private int     likeCount;
    private int     commentCount;
    private boolean likedByMe;

    // ── Constructors ──────────────────────────────────────────────────────────

    public DonationStory() {
        // These defaults match the ones fromJson uses for missing keys. The remaining strings
        // start as null, and their getters return empty text for them.
        this.donorTotalDonate = "0";
        this.likeCount        = 0;
        this.commentCount     = 0;
        this.likedByMe        = false;
        this.status           = "active";
        this.title            = "আমি রক্ত দিয়েছি!";
    }

    public DonationStory(DonationStory other) {
        // Copies every field one by one, including the derived timeAgo; the String references are
        // shared, which is harmless because String objects cannot change.
        this.id               = other.id;
        this.donorId          = other.donorId;
        this.donorName        = other.donorName;
        this.donorImage       = other.donorImage;
        this.donorBloodGroup  = other.donorBloodGroup;
        this.donorGender      = other.donorGender;
        this.donorAddress     = other.donorAddress;
        this.donorTotalDonate = other.donorTotalDonate;
        this.title            = other.title;
        this.description      = other.description;
        this.donationDate     = other.donationDate;
        this.hospital         = other.hospital;
        this.location         = other.location;
        this.imageLink        = other.imageLink;
        this.status           = other.status;
        this.createdAt        = other.createdAt;
        this.timeAgo          = other.timeAgo;
        this.likeCount        = other.likeCount;
        this.commentCount     = other.commentCount;
        this.likedByMe        = other.likedByMe;
    }

    // ── JSON Deserialization (fromJson) ───────────────────────────────────────

    /**
     * API থেকে আসা JSON থেকে DonationStory object তৈরি করে।
     *
     * সব ফিল্ড optString()/optInt() দিয়ে pull করা হয়, যাতে
     * যেকোনো key missing/null হলেও app crash না করে (null-safe)।
     */
    public static DonationStory fromJson(JSONObject json) {
        // A null argument yields this default-filled story instead of null, so callers get a
        // non-null result either way.
        DonationStory story = new DonationStory();
        if (json == null) return story;

        // int fields
        story.id = json.optInt("id", 0);
        // The camelCase key wins, and the snake_case key is read only as the fallback value. For
        // example, {"donor_id": 7} gives 7 while {"donorId": 3, "donor_id": 7} gives 3.
        story.donorId = json.optInt("donorId", json.optInt("donor_id", 0));

        // String fields
        story.donorName       = json.optString("donorName", "");
        story.donorImage      = json.optString("donorImage", "");
        story.donorBloodGroup = json.optString("donorBloodGroup", "");
        story.donorGender     = json.optString("donorGender", "");
        story.donorAddress    = json.optString("donorAddress", "");
        story.donorTotalDonate= json.optString("donorTotalDonate", "0");
        story.title           = json.optString("title", "আমি রক্ত দিয়েছি!");
        story.description     = json.optString("description", "");
        // Same camelCase-then-snake_case lookup as donorId; a present but empty "donationDate"
        // still wins over "donation_date", because optString returns it unchanged.
        story.donationDate    = json.optString("donationDate",
                json.optString("donation_date", ""));
        story.hospital        = json.optString("hospital", "");
        story.location        = json.optString("location", "");
        story.imageLink       = json.optString("imageLink",
                json.optString("image_link", ""));
        story.status          = json.optString("status", "active");
        // createdAt is assigned directly and not through setCreatedAt, so timeAgo is not computed
        // here; a caller that needs the label calls updateTimeAgo afterwards.
        story.createdAt       = json.optString("createdAt",
                json.optString("created_at", ""));

        // int fields with defaults
        story.likeCount    = json.optInt("likeCount", 0);
        story.commentCount = json.optInt("commentCount", 0);

        // The server sends 1/0, and toJson writes a boolean; both are read
        story.likedByMe = json.optBoolean("likedByMe", false) || json.optInt("likedByMe", 0) > 0;

        return story;
    }

    /**
     * API response-এর "stories" (বা "data") array থেকে list তৈরি করে।
     */
    public static List<DonationStory> listFromResponse(JSONObject response) {
        List<DonationStory> list = new ArrayList<>();
        if (response == null) return list;
        // "stories" is preferred, and "data" is read only when "stories" is absent or not an
        // array. Non-object elements are skipped, and unlike listFromJsonArray no isValid filter
        // is applied here, so a story with donorId 0 is kept.
        JSONArray arr = response.optJSONArray("stories");
        if (arr == null) arr = response.optJSONArray("data");
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }

    /**
     * Builds a list from a JSON array, keeping only valid stories.
     */
    public static List<DonationStory> listFromJsonArray(JSONArray arr) {
        List<DonationStory> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) continue;
            DonationStory s = fromJson(obj);
            // Drops stories that fail isValid, such as those whose donorId was missing or 0, or
            // whose title arrived as an empty string.
            if (s.isValid()) list.add(s);
        }
        return list;
    }

    // ── JSON Serialization (toJson) ───────────────────────────────────────────

    /**
     * DonationStory object → JSONObject convert করে।
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Null strings are written as fixed defaults, so these keys never carry JSON null; timeAgo
        // is not written. If a put throws, the trace is printed and the object built so far is
        // returned.
        try {
            json.put("id",               id);
            json.put("donorId",          donorId);
            json.put("donorName",        donorName != null ? donorName : "");
            json.put("donorImage",       donorImage != null ? donorImage : "");
            json.put("donorBloodGroup",  donorBloodGroup != null ? donorBloodGroup : "");
            json.put("donorGender",      donorGender != null ? donorGender : "");
            json.put("donorAddress",     donorAddress != null ? donorAddress : "");
            json.put("donorTotalDonate", donorTotalDonate != null ? donorTotalDonate : "0");
            json.put("title",            title != null ? title : "");
            json.put("description",      description != null ? description : "");
            json.put("donationDate",     donationDate != null ? donationDate : "");
            json.put("hospital",         hospital != null ? hospital : "");
            json.put("location",         location != null ? location : "");
            json.put("imageLink",        imageLink != null ? imageLink : "");
            json.put("status",           status != null ? status : "active");
            json.put("createdAt",        createdAt != null ? createdAt : "");
            json.put("likeCount",        likeCount);
            json.put("commentCount",      commentCount);
            json.put("likedByMe",         likedByMe);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // ── Time Ago Calculation ─────────────────────────────────────────────────

    /**
     * createdAt timestamp থেকে "time ago" dynamically calculate করে।
     *
     * Format: "yyyy-MM-dd HH:mm:ss" বা "yyyy-MM-dd"।
     */
    private static final String DATE_FORMAT     = "yyyy-MM-dd HH:mm:ss";
    /**
     * Fallback pattern, tried only after DATE_FORMAT fails to parse the value.
     */
    private static final String DATE_FORMAT_ALT = "yyyy-MM-dd";

    /**
     * Returns empty text for null, empty or unparseable input, since every exception is caught
     * below. Parsing uses the device's default time zone and locale.
     * SimpleDateFormat.parse(String) accepts a matching prefix, so text after a valid timestamp is
     * ignored. A fresh formatter is created per call, so concurrent callers share no formatter
     * state.
     */
    public static String calculateTimeAgo(String createdAt) {
        if (createdAt == null || createdAt.isEmpty()) return "";
        try {
            // Try full timestamp first, then date-only
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            Date date;
            try {
                date = sdf.parse(createdAt);
            } catch (ParseException e) {
                // Reached for a value with no time part, which is then read as midnight of that
                // day in the default time zone.
                sdf = new SimpleDateFormat(DATE_FORMAT_ALT, Locale.getDefault());
                date = sdf.parse(createdAt);
            }
            if (date == null) return "";

            long now  = System.currentTimeMillis();
            // A createdAt in the future makes diff negative and every derived unit negative, so
            // the first branch returns the just-now label.
            long diff = now - date.getTime();

            long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            long hours   = TimeUnit.MILLISECONDS.toHours(diff);
            long days    = TimeUnit.MILLISECONDS.toDays(diff);
            // Months and years are approximations of 30 and 365 days. Example: 45 days gives months
            // 1, so the week branch is skipped and months 1 is shown. 400 days gives years 1.
            long weeks   = days / 7;
            long months  = days / 30;
            long years   = days / 365;

            // Branches run from the finest unit to the coarsest, and the first match returns. For
            // example, 90 minutes gives seconds 5400 and minutes 90, and falls through to hours 1.
            // Likewise, 20 days gives months 0, so weeks 2 is shown.
            if (seconds < 60) return "এখনই";
            if (minutes < 60) return minutes + " মিনিট আগে";
            if (hours < 24)   return hours + " ঘন্টা আগে";
            if (days < 7)     return days + " দিন আগে";
            if (months < 1)   return weeks + " সপ্তাহ আগে";
            if (years < 1)    return months + " মাস আগে";
            return years + " বছর আগে";

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * CreatedAt থেকে timeAgo dynamically update করে।
     */
    public void updateTimeAgo() {
        // A null or empty createdAt leaves any earlier timeAgo as it was; the label is not
        // cleared.
        if (createdAt != null && !createdAt.isEmpty()) {
            this.timeAgo = calculateTimeAgo(createdAt);
        }
    }

    // ── Validation Methods ───────────────────────────────────────────────────

    /**
     * DonationStory object valid কিনা check করে।
     *
     * Minimum requirement: donorId > 0 এবং title non-empty।
     */
    public boolean isValid() {
        // A missing title still passes, because fromJson substitutes the non-empty default title;
        // a missing donorId becomes 0 and fails.
        return donorId > 0 && title != null && !title.isEmpty();
    }

    /**
     * Story-র status check করে।
     *
     * Returns true if status == "active", false if "hidden" or anything else।
     */
    public boolean isActive() {
        // Calling equalsIgnoreCase on the literal makes a null status return false instead of
        // throwing.
        return "active".equalsIgnoreCase(status);
    }

    /**
     * This and isActive are not complements: a status such as "pending", or null, makes both
     * false.
     */
    public boolean isHidden() {
        return "hidden".equalsIgnoreCase(status);
    }

    // ── JSON Helpers ─────────────────────────────────────────────────────────

    /**
     * Safe String extraction from JSONObject — tries multiple keys,
     * skipping empty values and the literal "null".
     */
    private static String optStr(JSONObject json, String defaultValue, String... keys) {
        // Keys are tried in order and the first usable value wins. A value whose trimmed text is
        // empty or the word "null" (which is how JSONObject.NULL prints) is skipped, so a later
        // key can supply it. The result is trimmed, e.g. {"a": " ", "b": " x"} with keys a, b
        // gives "x".
        for (String key : keys) {
            if (json.has(key)) {
                try {
                    Object val = json.get(key);
                    if (val != null) {
                        String s = val.toString().trim();
                        if (!s.isEmpty() && !s.equalsIgnoreCase("null")) return s;
                    }
                } catch (JSONException ignored) {}
            }
        }
        return defaultValue;
    }

    /**
     * Safe int extraction from JSONObject — tries multiple keys.
     * Handles both int, String, and boolean values for robustness.
     */
    private static int optInt(JSONObject json, int defaultValue, String... keys) {
        // Traces: 3.7 gives 3 through intValue truncation, " 12 " gives 12, and true gives 1. An
        // empty string falls through to the next key, and so does text that fails
        // Integer.parseInt, because the exception is swallowed inside the loop.
        for (String key : keys) {
            if (json.has(key)) {
                try {
                    Object val = json.get(key);
                    if (val instanceof Number) return ((Number) val).intValue();
                    if (val instanceof String) {
                        String s = ((String) val).trim();
                        if (!s.isEmpty()) return Integer.parseInt(s);
                    } else if (val instanceof Boolean) {
                        return ((Boolean) val) ? 1 : 0;
                    } else {
                        // Reached only for values that are not numbers, strings or booleans, such
                        // as JSONObject.NULL. The -9999 sentinel marks optInt's failure, so a
                        // stored -9999 would also count as not found.
                        int found = json.optInt(key, -9999);
                        if (found != -9999) return found;
                    }
                } catch (Exception ignored) {}
            }
        }
        return defaultValue;
    }

    /**
     * Safe boolean extraction — handles true/false, 1/0, "true"/"false" strings.
     * Unrecognised strings fall through to the next key.
     */
    private static boolean optBool(JSONObject json, boolean defaultValue, String... keys) {
        for (String key : keys) {
            if (json.has(key)) {
                try {
                    Object val = json.get(key);
                    if (val instanceof Boolean) return json.optBoolean(key, defaultValue);
                    if (val instanceof String) {
                        // Lower-casing makes "TRUE" and "False" match. Any other string continues
                        // to the next key instead of returning a value.
                        String s = ((String) val).toLowerCase();
                        if (s.equals("true") || s.equals("1")) return true;
                        if (s.equals("false") || s.equals("0")) return false;
                        continue;
                    }
                    // Only an exact intValue of 1 counts as true, so 0, 2 and 0.5 all give false.
                    if (val instanceof Number) {
                        return ((Number) val).intValue() == 1;
                    }
                    return json.optBoolean(key, defaultValue);
                } catch (JSONException ignored) {}
            }
        }
        return defaultValue;
    }

    // ── Gender Check ─────────────────────────────────────────────────────────

    public boolean isMale() {
        // Each gender check accepts a Bengali word, the English word or a single letter, all
        // ignoring case; a null or unrecognised gender makes both isMale and isFemale false.
        return donorGender != null &&
               (donorGender.equalsIgnoreCase("পুরুষ") ||
                donorGender.equalsIgnoreCase("male")  ||
                donorGender.equalsIgnoreCase("m"));
    }

    public boolean isFemale() {
        return donorGender != null &&
               (donorGender.equalsIgnoreCase("মহিলা") ||
                donorGender.equalsIgnoreCase("female") ||
                donorGender.equalsIgnoreCase("f"));
    }

    /**
     * Shows "?" when the blood group is null or empty.
     */
    public String getBloodGroupLabel() {
        return (donorBloodGroup != null && !donorBloodGroup.isEmpty()) ?
                donorBloodGroup : "?";
    }

    public String getDisplayDonationCount() {
        try {
            // A numeric value is normalised through int, so "05" displays as 5. Text that does not
            // parse, including padded values such as " 3", is shown unchanged before the suffix.
            int count = Integer.parseInt(donorTotalDonate);
            return count + " বার";
        } catch (NumberFormatException e) {
            return donorTotalDonate + " বার";
        }
    }

    public String getDonorNameWithBloodGroup() {
        // The blood group is appended in parentheses only when it is non-empty, e.g. the name
        // followed by " (O+)".
        if (donorBloodGroup != null && !donorBloodGroup.isEmpty()) {
            return donorName + " (" + donorBloodGroup + ")";
        }
        return donorName;
    }

    public String getDisplayLocation() {
        // Null and empty both give the placeholder label, unlike getLocation and getHospital,
        // which give empty text.
        return (location != null && !location.isEmpty()) ? location : "অজানা";
    }

    public String getDisplayHospital() {
        return (hospital != null && !hospital.isEmpty()) ? hospital : "অজানা";
    }

    public int getTotalDonateInt() {
        try {
            // Null and non-numeric text both end as 0, because Integer.parseInt throws
            // NumberFormatException for either.
            return Integer.parseInt(donorTotalDonate);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ── Getters (all null-safe) ───────────────────────────────────────────────

    public int     getId()              { return id; }
    public int     getDonorId()         { return donorId; }
    /**
     * String getters replace null with a default: "0" for the donation count, "active" for status,
     * the default title for title and empty text otherwise. The setters, except
     * setDonorTotalDonate, store null as given.
     */
    public String  getDonorName()       { return donorName != null ? donorName : ""; }
    public String  getDonorImage()      { return donorImage != null ? donorImage : ""; }
    public String  getDonorBloodGroup() { return donorBloodGroup != null ? donorBloodGroup : ""; }
    public String  getDonorGender()     { return donorGender != null ? donorGender : ""; }
    public String  getDonorAddress()    { return donorAddress != null ? donorAddress : ""; }
    public String  getDonorTotalDonate(){ return donorTotalDonate != null ? donorTotalDonate : "0"; }
    public String  getTitle()           { return title != null ? title : "আমি রক্ত দিয়েছি!"; }
    public String  getDescription()     { return description != null ? description : ""; }
    public String  getDonationDate()    { return donationDate != null ? donationDate : ""; }
    public String  getHospital()        { return hospital != null ? hospital : ""; }
    public String  getLocation()        { return location != null ? location : ""; }
    public String  getImageLink()       { return imageLink != null ? imageLink : ""; }
    public String  getStatus()          { return status != null ? status : "active"; }
    public String  getCreatedAt()       { return createdAt != null ? createdAt : ""; }
    public String  getTimeAgo()         { return timeAgo != null ? timeAgo : ""; }
    public int     getLikeCount()       { return likeCount; }
    public int     getCommentCount()    { return commentCount; }
    public boolean isLikedByMe()        { return likedByMe; }

    // ── Setters ───────────────────────────────────────────────────────────────

    public void setId(int id)                       { this.id = id; }
    public void setDonorId(int donorId)             { this.donorId = donorId; }
    public void setDonorName(String v)              { this.donorName = v; }
    public void setDonorImage(String v)             { this.donorImage = v; }
    public void setDonorBloodGroup(String v)        { this.donorBloodGroup = v; }
    public void setDonorGender(String v)            { this.donorGender = v; }
    public void setDonorAddress(String v)           { this.donorAddress = v; }
    /**
     * The only setter that replaces null, storing "0" so the count parsers see digits.
     */
    public void setDonorTotalDonate(String v)       { this.donorTotalDonate = v != null ? v : "0"; }
    public void setTitle(String v)                  { this.title = v; }
    public void setDescription(String v)            { this.description = v; }
    public void setDonationDate(String v)           { this.donationDate = v; }
    public void setHospital(String v)               { this.hospital = v; }
    public void setLocation(String v)               { this.location = v; }
    public void setImageLink(String v)              { this.imageLink = v; }
    public void setStatus(String v)                 { this.status = v; }
    /**
     * Setting createdAt recomputes timeAgo at once; updateTimeAgo describes what happens for null
     * or empty input.
     */
    public void setCreatedAt(String v)              { this.createdAt = v; updateTimeAgo(); }
    public void setTimeAgo(String v)                { this.timeAgo = v; }
    /**
     * Negative counts are clamped to 0, and the decrement methods floor at 0 the same way; the
     * increment methods have no upper bound.
     */
    public void setLikeCount(int likeCount)         { this.likeCount = Math.max(0, likeCount); }
    public void setCommentCount(int commentCount)   { this.commentCount = Math.max(0, commentCount); }
    public void setLikedByMe(boolean likedByMe)     { this.likedByMe = likedByMe; }
    public void incrementLikeCount()                { this.likeCount++; }
    public void decrementLikeCount()                { this.likeCount = Math.max(0, this.likeCount - 1); }
    public void incrementCommentCount()             { this.commentCount++; }
    public void decrementCommentCount()             { this.commentCount = Math.max(0, this.commentCount - 1); }

    // ── Parcelable ────────────────────────────────────────────────────────────

    protected DonationStory(Parcel in) {
        // Reads must match writeToParcel field for field, in the same order and with the same
        // types. A field added to one side only shifts every later value into the wrong field.
        id               = in.readInt();
        donorId          = in.readInt();
        donorName        = in.readString();
        donorImage       = in.readString();
        donorBloodGroup  = in.readString();
        donorGender      = in.readString();
        donorAddress     = in.readString();
        donorTotalDonate = in.readString();
        title            = in.readString();
        description      = in.readString();
        donationDate     = in.readString();
        hospital         = in.readString();
        location         = in.readString();
        imageLink        = in.readString();
        status           = in.readString();
        createdAt        = in.readString();
        timeAgo          = in.readString();
        likeCount        = in.readInt();
        commentCount     = in.readInt();
        // Byte 0 reads as false and any other byte as true, matching the 1 or 0 that writeToParcel
        // writes.
        likedByMe        = in.readByte() != 0;
    }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(donorId);
        dest.writeString(donorName);
        dest.writeString(donorImage);
        dest.writeString(donorBloodGroup);
        dest.writeString(donorGender);
        dest.writeString(donorAddress);
        dest.writeString(donorTotalDonate);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(donationDate);
        dest.writeString(hospital);
        dest.writeString(location);
        dest.writeString(imageLink);
        dest.writeString(status);
        dest.writeString(createdAt);
        // A null timeAgo is written as empty text, so a story rebuilt from a Parcel holds "" here;
        // the other strings keep null through writeString and readString.
        dest.writeString(timeAgo != null ? timeAgo : "");
        dest.writeInt(likeCount);
        dest.writeInt(commentCount);
        dest.writeByte((byte) (likedByMe ? 1 : 0));
    }

    /**
     * Android looks up this static CREATOR to rebuild stories; createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<DonationStory> CREATOR = new Creator<DonationStory>() {
        @Override public DonationStory createFromParcel(Parcel in)  { return new DonationStory(in); }
        @Override public DonationStory[] newArray(int size)         { return new DonationStory[size]; }
    };

    // ── equals / hashCode / toString ─────────────────────────────────────────

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DonationStory s = (DonationStory) o;
        // Identity is id plus donorId only, so two instances with the same ids but different
        // counts or text compare equal.
        return id == s.id && donorId == s.donorId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal stories hash alike; for example, id 1 with
        // donorId 100 gives 31 + 100 = 131.
        return 31 * id + donorId;
    }

    @Override
    public String toString() {
        // Prints only the ids, name, title and counts, not the full field set.
        return "DonationStory{id=" + id + ", donorId=" + donorId +
               ", donorName='" + donorName + "', title='" + title +
               "', likeCount=" + likeCount + ", commentCount=" + commentCount + "}";
    }

    // ── Mock Data ─────────────────────────────────────────────────────────────

    /**
     * Create a mock DonationStory with sample values.
     */
    public static DonationStory createMockStory() {
        // Builds a fixed sample story through the setters, so the setters' clamping and null rules
        // apply to it too.
        DonationStory story = new DonationStory();
        story.setId(1);
        story.setDonorId(100);
        story.setDonorName("জন Doe");
        story.setDonorBloodGroup("O+");
        story.setDonorGender("পুরুষ");
        story.setDonorTotalDonate("5");
        story.setTitle("আমি রক্ত দিয়েছি!");
        story.setDescription("আজকে আমি প্রথমবার রক্ত দিলাম। খুব ভালো লাগছে।");
        story.setDonationDate("2024-01-15");
        story.setHospital("ঢাকা মেডিকেল কলেজ হাসপাতাল");
        story.setLocation("ঢাকা");
        story.setLikeCount(10);
        story.setCommentCount(3);
        story.setLikedByMe(false);
        story.setStatus("active");
        story.setCreatedAt("2024-01-15 14:30:00");
        // setCreatedAt above has already filled timeAgo; this call recomputes it against the clock
        // at this moment, so the label depends on when the method runs.
        story.updateTimeAgo();
        return story;
    }
}
