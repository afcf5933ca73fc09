/*
 * Checks that DonationStory keeps its liked flag through its own JSON. Also checks the
 * relative-age text calculateTimeAgo builds from a yyyy-MM-dd HH:mm:ss date string.
 */
package com.solrivo.blooddonors.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonationStoryTest {

    @Test
    public void aLikedStoryStaysLikedThroughItsOwnJson() throws Exception {
        // likedByMe arrives as the number 1. toJson must write it back in a form fromJson again
        // reads as liked.
        DonationStory liked = DonationStory.fromJson(new JSONObject().put("id", 1).put("likedByMe", 1));
        assertTrue(DonationStory.fromJson(liked.toJson()).isLikedByMe());
    }

    @Test
    public void theAgeOfAStoryNeverReadsZeroMonthsOrYears() {
        long day = 86_400_000L;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // 29 days is four whole weeks and 362 days is just under a year. The expected texts keep
        // weeks and months rather than showing zero of the next larger unit.
        assertEquals("4 সপ্তাহ আগে", DonationStory.calculateTimeAgo(f.format(new Date(System.currentTimeMillis() - 29 * day))));
        assertEquals("12 মাস আগে", DonationStory.calculateTimeAgo(f.format(new Date(System.currentTimeMillis() - 362 * day))));
    }
}
