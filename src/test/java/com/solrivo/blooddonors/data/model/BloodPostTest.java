/*
 * Checks how BloodPost is read from server replies and how it survives a Parcel. listFromResponse
 * is fed a posts or a data array with camelCase or snake_case keys. A post written to a Parcel and
 * read back is then turned into a Donor for its poster.
 */
package com.solrivo.blooddonors.data.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodPostTest {

    @Test
    public void listFromResponseReadsPostsThenDataInEitherKeySpelling() throws Exception {
        // The array mixes a camelCase post, a bare string and a snake_case post whose units come
        // as the string "3". The string element is skipped, which is why the expected size is 2.
        List<BloodPost> posts = BloodPost.listFromResponse(new JSONObject("{\"success\":true,\"posts\":["
                + "{\"id\":1,\"donorId\":5,\"patientName\":\"Karim\",\"bloodGroup\":\"B+\",\"unitsNeeded\":2,"
                + "\"contactNumber\":\"01711111111\",\"posterName\":\"Rahim\",\"posterPhone\":\"01722222222\"},"
                + "\"not a post\","
                + "{\"id\":2,\"donor_id\":6,\"patient_name\":\"Salma\",\"blood_group\":\"O-\",\"units_needed\":\"3\","
                + "\"created_at\":\"2026-01-02 10:00:00\"}]}"));
        assertEquals(2, posts.size());
        BloodPost first = posts.get(0);
        // The donor id comes from donorId in the first post and from donor_id in the second, so
        // both spellings map to the same getter.
        assertEquals(5, first.getDonorId());
        assertEquals("Karim|B+|2|01711111111", first.getPatientName() + "|" + first.getBloodGroup() + "|"
                + first.getUnitsNeeded() + "|" + first.getContactNumber());
        BloodPost second = posts.get(1);
        assertEquals(6, second.getDonorId());
        assertEquals("Salma|O-|3|2026-01-02 10:00:00", second.getPatientName() + "|" + second.getBloodGroup()
                + "|" + second.getUnitsNeeded() + "|" + second.getCreatedAt());
        // Keys absent from the second post read back as empty strings rather than null.
        assertEquals("", second.getContactNumber());
        assertEquals("", second.getPosterPhone());

        // With no posts key, the data array is read instead, and an object holding only an id
        // still counts as a post.
        assertEquals(1, BloodPost.listFromResponse(new JSONObject("{\"data\":[{\"id\":3}]}")).size());
        // A reply with neither array gives an empty list, not an exception.
        assertEquals(0, BloodPost.listFromResponse(new JSONObject("{\"success\":false}")).size());
    }

    @Test
    public void aPostSurvivesTheParcelAndNamesItsPoster() throws Exception {
        BloodPost post = BloodPost.fromJson(new JSONObject("{\"id\":8,\"donorId\":12,\"patientName\":\"Karim\","
                + "\"status\":\"pending\",\"posterName\":\"Rahim\",\"posterPhone\":\"01722222222\","
                + "\"posterImage\":\"https://community-app.example/uploads/a.jpg\"}"));
        Parcel parcel = Parcel.obtain();
        post.writeToParcel(parcel, 0);
        // The Parcel must be rewound to position 0 after writing; otherwise createFromParcel would
        // start reading at the end of the data.
        parcel.setDataPosition(0);
        BloodPost copy = BloodPost.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("8|12|Karim|pending", copy.getId() + "|" + copy.getDonorId() + "|" + copy.getPatientName()
                + "|" + copy.getStatus());

        // toPosterDonor builds the Donor from the poster fields and takes donorId (12) as its id,
        // not the post's own id (8).
        Donor poster = copy.toPosterDonor();
        assertEquals(12, poster.getId());
        assertEquals("Rahim|01722222222|https://community-app.example/uploads/a.jpg",
                poster.getName() + "|" + poster.getMobileNumber() + "|" + poster.getImageLink());
    }
}
