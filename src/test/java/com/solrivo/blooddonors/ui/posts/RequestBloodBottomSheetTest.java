/*
 * Robolectric tests of the blood request bottom sheet. The open helper shows the sheet in a
 * freshly set-up host activity, drains the main looper and returns the sheet's view, which each
 * test then clicks or reads. One test submits the blank form and checks the name error and the
 * hidden progress bar. The other parses a post from JSON, opens the sheet for editing with it and
 * reads back every field.
 */
package com.solrivo.blooddonors.ui.posts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.BloodPost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class RequestBloodBottomSheetTest {

    private static View open(RequestBloodBottomSheet sheet) {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show the sheet at once.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // showNow commits the fragment synchronously, so requireView below does not fail for lack
        // of a view.
        sheet.showNow(host.getSupportFragmentManager(), "RequestBlood");
        // Idling the main looper runs any work the sheet posted while starting, before the view is
        // read.
        shadowOf(getMainLooper()).idle();
        return sheet.requireView();
    }

    @Test
    public void anEmptyPatientNameIsRefusedWithoutSending() {
        View v = open(new RequestBloodBottomSheet());
        v.findViewById(R.id.btnSubmit).performClick();
        // The error expected under the name field is the text of the hint string resource itself.
        assertEquals(v.getContext().getString(R.string.bs_patient_name_hint),
                ((TextInputLayout) v.findViewById(R.id.tilPatientName)).getError().toString());
        // A progress bar still GONE after the click is taken as the sign that no request began.
        assertEquals(View.GONE, v.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void openedForEditItShowsThePostsValues() throws Exception {
        BloodPost post = BloodPost.fromJson(new JSONObject("{\"id\":4,\"patientName\":\"Karim\",\"bloodGroup\":\"AB-\","
                + "\"hospital\":\"Sadar Hospital\",\"location\":\"Sherpur\",\"unitsNeeded\":\"2\","
                + "\"requiredDate\":\"2026-12-20\",\"contactNumber\":\"01711111111\",\"description\":\"After surgery\"}"));
        View v = open(RequestBloodBottomSheet.newInstanceForEdit(post));
        // The date goes in as 2026-12-20 and must come out as 20 Dec 2026, so the sheet reformats
        // it for display, while units stay the string 2.
        assertEquals("Karim|AB-|Sadar Hospital|Sherpur|2|20 Dec 2026|01711111111|After surgery",
                text(v, R.id.etPatientName) + "|" + text(v, R.id.actvBloodGroup) + "|" + text(v, R.id.etHospital) + "|"
                        + text(v, R.id.etLocation) + "|" + text(v, R.id.etUnits) + "|" + text(v, R.id.etRequiredDate) + "|"
                        + text(v, R.id.etContact) + "|" + text(v, R.id.etDescription));
        // In edit mode the submit button carries the update label instead of its usual one.
        assertEquals(v.getContext().getString(R.string.update), text(v, R.id.btnSubmit));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
