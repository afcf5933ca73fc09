/*
 * Turns one blood-request JSON object, or a reply holding an array of them, into BloodPost objects
 * and carries them between screens through a Parcel. fromJson fills every field by looking up each
 * key under a primary name and then a fallback name. listFromResponse picks the array and hands
 * each object to fromJson. toPosterDonor reuses the poster fields to build a Donor. The Parcel
 * constructor and writeToParcel must keep the same field order for a round trip to restore each
 * value.
 */
package com.solrivo.blooddonors.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A blood request ("post") from the post/* endpoints, passed to the details sheet as a Parcelable.
 * Keys are read camelCase first and snake_case second, as the other models do; missing texts are "".
 */
public class BloodPost implements Parcelable {
    private int id;
    private int donorId;
    private String patientName;
    private String bloodGroup;
    private String hospital;
    private String location;
    private String unitsNeeded;
    private String requiredDate;
    private String requiredDateFormatted;
    private String contactNumber;
    private String description;
    private String imageLink;
    private String status;
    private String createdAt;
    private String timeAgo;
    private String posterName;
    private String posterPhone;
    private String posterImage;

    /**
     * Leaves every text field null and both ids 0. Only fromJson turns missing texts into empty
     * strings, which is why a few getters guard against null.
     */
    public BloodPost() {
    }

    public static BloodPost fromJson(JSONObject json) {
        BloodPost post = new BloodPost();
        post.id = json.optInt("id", 0);
        // The fallback lookup is evaluated first but used only when "donorId" is absent, so
        // {"donor_id": 7} gives 7 and a reply with neither key gives 0.
        post.donorId = json.optInt("donorId", json.optInt("donor_id", 0));
        post.patientName = opt(json, "patientName", "patient_name");
        post.bloodGroup = opt(json, "bloodGroup", "blood_group");
        // Where both names are the same, the second lookup cannot find anything the first missed,
        // so a missing key simply yields "".
        post.hospital = opt(json, "hospital", "hospital");
        post.location = opt(json, "location", "location");
        post.unitsNeeded = opt(json, "unitsNeeded", "units_needed");
        post.requiredDate = opt(json, "requiredDate", "required_date");
        post.requiredDateFormatted = opt(json, "requiredDateFormatted", "required_date_formatted");
        post.contactNumber = opt(json, "contactNumber", "contact_number");
        post.description = opt(json, "description", "description");
        post.imageLink = opt(json, "imageLink", "image_link");
        post.status = opt(json, "status", "status");
        post.createdAt = opt(json, "createdAt", "created_at");
        post.timeAgo = opt(json, "timeAgo", "time_ago");
        post.posterName = opt(json, "posterName", "poster_name");
        post.posterPhone = opt(json, "posterPhone", "poster_phone");
        post.posterImage = opt(json, "posterImage", "poster_image");
        return post;
    }

    /**
     * Returns the value under key when present, else the value under fallbackKey, else an empty
     * string; for example {"blood_group": "O+"} gives "O+" for bloodGroup.
     */
    private static String opt(JSONObject json, String key, String fallbackKey) {
        return json.optString(key, json.optString(fallbackKey, ""));
    }

    /** The "posts" array of a reply, else its "data" array; entries that are no objects are skipped. */
    public static List<BloodPost> listFromResponse(JSONObject response) {
        List<BloodPost> list = new ArrayList<>();
        JSONArray arr = response.optJSONArray("posts");
        // "posts" wins when both arrays are present; "data" is read only when "posts" is missing
        // or is not an array.
        if (arr == null) arr = response.optJSONArray("data");
        // A reply with neither array yields an empty list rather than null.
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }

    /** The poster as a Donor, for the donor details sheet and the profile loader. */
    public Donor toPosterDonor() {
        // Only the id, name, phone and image come from the post; every other Donor field keeps
        // whatever the Donor constructor sets.
        Donor donor = new Donor();
        donor.setId(donorId);
        donor.setName(posterName);
        donor.setMobileNumber(posterPhone);
        donor.setImageLink(posterImage);
        return donor;
    }

    public int getId() { return id; }
    public int getDonorId() { return donorId; }
    public String getPatientName() { return patientName; }
    public String getBloodGroup() { return bloodGroup; }
    public String getHospital() { return hospital; }
    public String getLocation() { return location; }
    /**
     * These three getters return "" instead of null, covering objects made by the empty
     * constructor or restored from a parcel that held null.
     */
    public String getUnitsNeeded() { return unitsNeeded != null ? unitsNeeded : ""; }
    public String getRequiredDate() { return requiredDate; }
    public String getRequiredDateFormatted() { return requiredDateFormatted; }
    public String getContactNumber() { return contactNumber != null ? contactNumber : ""; }
    public String getDescription() { return description; }
    public String getImageLink() { return imageLink; }
    public String getStatus() { return status; }
    public String getCreatedAt() { return createdAt; }
    public String getTimeAgo() { return timeAgo; }
    public String getPosterName() { return posterName; }
    public String getPosterPhone() { return posterPhone != null ? posterPhone : ""; }
    public String getPosterImage() { return posterImage; }

    // ── Parcelable: the read order matches writeToParcel field for field ──

    protected BloodPost(Parcel in) {
        // The two ints are read before the strings, as they are written. Adding a field means
        // adding it at the same position here and in writeToParcel, or every later field shifts by
        // one.
        id = in.readInt();
        donorId = in.readInt();
        patientName = in.readString();
        bloodGroup = in.readString();
        hospital = in.readString();
        location = in.readString();
        unitsNeeded = in.readString();
        requiredDate = in.readString();
        requiredDateFormatted = in.readString();
        contactNumber = in.readString();
        description = in.readString();
        imageLink = in.readString();
        status = in.readString();
        createdAt = in.readString();
        timeAgo = in.readString();
        posterName = in.readString();
        posterPhone = in.readString();
        posterImage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(donorId);
        dest.writeString(patientName);
        dest.writeString(bloodGroup);
        dest.writeString(hospital);
        dest.writeString(location);
        dest.writeString(unitsNeeded);
        dest.writeString(requiredDate);
        dest.writeString(requiredDateFormatted);
        dest.writeString(contactNumber);
        dest.writeString(description);
        dest.writeString(imageLink);
        dest.writeString(status);
        dest.writeString(createdAt);
        dest.writeString(timeAgo);
        dest.writeString(posterName);
        dest.writeString(posterPhone);
        dest.writeString(posterImage);
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only ints and strings and no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static field to rebuild a BloodPost from a parcel, for example from
     * intent extras; newArray gives a typed array of the requested size.
     */
    public static final Creator<BloodPost> CREATOR = new Creator<BloodPost>() {
        @Override
        public BloodPost createFromParcel(Parcel in) {
            return new BloodPost(in);
        }

        @Override
        public BloodPost[] newArray(int size) {
            return new BloodPost[size];
        }
    };
}
