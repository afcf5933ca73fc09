/*
 * Checks Donor's availability rule, its reading of last-donation dates and JSON, and the status
 * texts updateDonationStatus sets. Dates are built relative to today, so each case holds whatever
 * day the test runs. monthsAgo shifts by calendar months, then by days. bangla rewrites an ISO
 * date with Bengali digits and month names.
 */
package com.solrivo.blooddonors.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DonorTest {

    /**
     * Months are subtracted before days. A negative extraDays moves the date forward, so
     * monthsAgo(4, -3) falls three days short of four months.
     */
    private static String monthsAgo(int months, int extraDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -months);
        c.add(Calendar.DAY_OF_MONTH, -extraDays);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * setAvailable sets the donor's own flag; isAvailable combines that flag with the date rule.
     */
    private static Donor donor(String lastDonation, boolean manualAvailable) {
        Donor d = new Donor();
        d.setLastDonateDate(lastDonation);
        d.setAvailable(manualAvailable);
        return d;
    }

    @Test
    public void availabilityNeedsFourMonthsSinceTheLastDonationAndTheDonorsOwnFlag() {
        // Empty, N/A and an all-zero date each count as no donation on record, so the flag alone
        // decides.
        assertTrue(donor("", true).isAvailable());
        assertTrue(donor("N/A", true).isAvailable());
        assertTrue(donor("0000-00-00", true).isAvailable());
        assertFalse(donor(monthsAgo(1, 0), true).isAvailable());
        // Three months and 25 days is still inside the four-month wait.
        assertFalse(donor(monthsAgo(3, 25), true).isAvailable());
        // Four months and one day is past the wait, and a trailing time of day does not stop the
        // date from being read.
        assertTrue(donor(monthsAgo(4, 1) + " 10:30:00", true).isAvailable());
        // Even past the wait, a false flag keeps the donor unavailable.
        assertFalse(donor(monthsAgo(5, 0), false).isAvailable());
    }

    @Test
    public void lastDonationWrittenWithBanglaDigitsAndMonthNamesIsRead() {
        // A date ten days back written in Bengali must parse as a recent donation, so not
        // eligible. Six months back is eligible.
        assertFalse(donor(bangla(monthsAgo(0, 10)), true).isEligibleToDonate());
        assertTrue(donor(bangla(monthsAgo(6, 0)), true).isEligibleToDonate());
        // A date that cannot be parsed is treated like no date, so the flag decides.
        assertTrue(donor("12 Nonsense 2020", true).isAvailable());
    }

    /** "2026-01-15" → "১৫ জানুয়ারি ২০২৬" */
    private static String bangla(String isoDate) {
        String[] months = {"জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন", "জুলাই", "আগস্ট",
                "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর"};
        String[] p = isoDate.split("-");
        // months[...-1] turns the 1-based month of the ISO string into an array index, e.g. "01"
        // gives index 0.
        String text = p[2] + " " + months[Integer.parseInt(p[1]) - 1] + " " + p[0];
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            // Bengali digits are consecutive from ০, so adding the digit's value maps 0 to 9. For
            // example, '5' becomes '০' + 5.
            out.append(Character.isDigit(ch) ? (char) ('০' + (ch - '0')) : ch);
        }
        return out.toString();
    }

    @Test
    public void fromJsonPrefersDonorIdAndReadsLooseAvailabilityFlags() throws Exception {
        // With both ids present, donor_id (42) becomes the id and user_id (7) the user id.
        // is_available as the string "0" reads as false, and total_donations 3 comes back as the
        // string "3".
        Donor d = Donor.fromJson(new JSONObject(
                "{\"id\":7,\"donor_id\":42,\"user_id\":7,\"name\":\"Rahim\",\"blood_group\":\"O-\","
                        + "\"is_available\":\"0\",\"total_donations\":3}"));
        assertEquals(42, d.getId());
        assertEquals(7, d.getUserId());
        assertEquals("O-", d.getBloodGroup());
        assertEquals("3", d.getTotalDonate());
        assertFalse(d.isManualAvailable());

        // With only id given, it serves as both id and user id. Status defaults to pending and
        // total donations to "0".
        Donor plain = Donor.fromJson(new JSONObject("{\"id\":9,\"isAvailable\":false}"));
        assertEquals(9, plain.getId());
        assertEquals(9, plain.getUserId());
        assertFalse(plain.isManualAvailable());
        assertEquals("pending", plain.getStatus());
        assertEquals("0", plain.getTotalDonate());
        // A numeric 1 and an absent flag both read as available.
        assertTrue(Donor.fromJson(new JSONObject("{\"is_available\":1}")).isManualAvailable());
        assertTrue(Donor.fromJson(new JSONObject("{}")).isManualAvailable());
    }

    @Test
    public void donationStatusTellsTheDaysLeft() {
        Context context = RuntimeEnvironment.getApplication();
        // This date lies three days inside the four-month wait, so the message counts 3 days left.
        // With true as the second argument, the message addresses the reader as "You".
        Donor waiting = donor(monthsAgo(4, -3), true);
        waiting.updateDonationStatus(context, true);
        assertEquals(context.getString(com.solrivo.blooddonors.R.string.status_wait_title),
                waiting.getCalculatedDateTitle());
        assertEquals("You can donate again in 3 days.", waiting.getCalculatedDateMessage());

        // With no date on record, the one-argument overload sets the status_no_record_other text.
        Donor fresh = donor("", true);
        fresh.updateDonationStatus(context);
        assertEquals(context.getString(com.solrivo.blooddonors.R.string.status_no_record_other),
                fresh.getCalculatedDateMessage());
    }

    @Test
    @Config(qualifiers = "bn")
    public void donationStatusUsesBanglaDigitsInBengali() {
        Context context = RuntimeEnvironment.getApplication();
        // Under the bn qualifier, the 12 days left are written with Bengali digits in the message.
        Donor waiting = donor(monthsAgo(4, -12), true);
        waiting.updateDonationStatus(context, false);
        assertEquals("এই দাতা ১২ দিন পর আবার রক্ত দিতে পারবেন।", waiting.getCalculatedDateMessage());
    }
}
