/*
 * Covers the emergency directory and how the admin manages it, with StubServer answering. Before
 * each test the admin logs in, opens the admin emergency screen and adds two services through its
 * form. The tests then check the public directory's filtering, search and details, switching a
 * service off, a refused switch after the session expires, and an empty phone. The admin field
 * holds that screen, and the form helpers click its button and pick photos for it. They can
 * therefore only be used after the setup has run.
 */
package com.solrivo.blooddonors.ui.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The emergency directory and the admin's management of it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EmergencyTest extends StandInTest {
    /**
     * Opened in the setup and left on the admin emergency screen; openForm and add depend on it.
     */
    private MainActivity admin;

    @Before
    public void twoServices() throws Exception {
        Flows.logInAsAdmin();
        admin = Flows.openMain();
        Flows.nav(admin).navigate(R.id.adminEmergencyFragment);
        Idle.until(() -> admin.findViewById(R.id.fabAddEmergency) != null);
        // Sadar Hospital is category 0, open all day, with a photo; City Ambulance is category 1,
        // not all day, with no photo. The directory checks below rely on these differences.
        add("Sadar Hospital", "01811111111", 0, true, true);
        add("City Ambulance", "01822222222", 1, false, false);
    }

    private Dialog openForm() {
        admin.findViewById(R.id.fabAddEmergency).performClick();
        return Flows.dialogWith(R.id.etServiceName);
    }

    /**
     * The photo is picked first, while the form is open, so it is attached before saving.
     */
    private void add(String name, String phone, int category, boolean allDay, boolean photo) throws Exception {
        Dialog form = openForm();
        if (photo) {
            form.findViewById(R.id.btnPickImage).performClick();
            Flows.pickPhoto(admin);
        }
        ((Spinner) form.findViewById(R.id.spCategory)).setSelection(category);
        ((TextView) form.findViewById(R.id.etServiceName)).setText(name);
        ((TextView) form.findViewById(R.id.etServicePhone)).setText(phone);
        ((Switch) form.findViewById(R.id.sw24Hours)).setChecked(allDay);
        // Clearing the toasts makes the wait match this save's success toast, not one left by the
        // previous add.
        ShadowToast.reset();
        form.findViewById(R.id.btnSaveEmergency).performClick();
        Idle.until(() -> "সেবা যোগ হয়েছে ✅".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static MainActivity directory() {
        MainActivity main = Flows.openMain();
        Flows.bottomBar(main, R.id.emergencyFragment, R.id.rvEmergency);
        return main;
    }

    /**
     * Compares the adapter's item count only, not the laid-out rows; Flows.row then finds a row by
     * its name text.
     */
    private static void waitForRows(MainActivity main, int count) {
        Idle.until(() -> ((RecyclerView) main.findViewById(R.id.rvEmergency)).getAdapter() != null
                && ((RecyclerView) main.findViewById(R.id.rvEmergency)).getAdapter().getItemCount() == count);
    }

    @Test
    public void theDirectoryListsFiltersAndSearches() {
        MainActivity main = directory();
        waitForRows(main, 2);
        View hospital = Flows.row(main.getWindow().getDecorView(), R.id.rvEmergency, R.id.tvName, "Sadar Hospital");
        // The service added with a photo shows its image view.
        assertEquals(View.VISIBLE, hospital.findViewById(R.id.ivCategoryImage).getVisibility());

        LinearLayout chips = main.findViewById(R.id.chipGroup);
        chips.getChildAt(2).performClick(); // ambulance
        waitForRows(main, 1);
        Flows.row(main.getWindow().getDecorView(), R.id.rvEmergency, R.id.tvName, "City Ambulance");

        chips.getChildAt(0).performClick(); // all
        ((TextView) main.findViewById(R.id.etSearch)).setText("sadar");
        waitForRows(main, 1);
        Flows.row(main.getWindow().getDecorView(), R.id.rvEmergency, R.id.tvName, "Sadar Hospital").performClick();
        // The details dialog is found by its open-time row. That row starts with the all-day text
        // because the service was saved with the 24-hour switch on.
        Dialog details = Flows.dialogWith(R.id.rowOpenTime);
        TextView hours = details.findViewById(R.id.rowOpenTime).findViewById(R.id.tvRowValue);
        assertTrue(hours.getText().toString().startsWith("২৪ ঘণ্টা খোলা"));
        // Only one phone was given, so the second phone row is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.rowPhone2).getVisibility());
    }

    @Test
    public void aServiceToggledOffLeavesTheDirectory() {
        View row = Flows.row(admin.getWindow().getDecorView(), R.id.rvAdminEmergency, R.id.tvAdminServiceName, "City Ambulance");
        row.findViewById(R.id.btnAdminToggleService).performClick();
        // The switch-off needs confirming; the toast that starts with the service name marks the
        // server's reply.
        Flows.confirm();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("City Ambulance"));

        MainActivity main = directory();
        // The switched-off service no longer appears, leaving only Sadar Hospital.
        waitForRows(main, 1);
        Flows.row(main.getWindow().getDecorView(), R.id.rvEmergency, R.id.tvName, "Sadar Hospital");
    }

    @Test
    public void aRefusedToggleThatComesAfterTheAdminLeftIsPassedOver() {
        View row = Flows.row(admin.getWindow().getDecorView(), R.id.rvAdminEmergency, R.id.tvAdminServiceName, "City Ambulance");
        row.findViewById(R.id.btnAdminToggleService).performClick();
        // The session expires before confirming, so the server refuses the request. The refusal
        // arrives only after Flows.confirmThenLeave has confirmed and left the admin screen.
        Flows.expireSession();
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Flows.confirmThenLeave(() -> Flows.leave(admin));
    }

    @Test
    public void anEmptyPhoneIsRefused() {
        // Only the name is filled; the empty phone is refused with a toast and the form stays
        // open.
        Dialog form = openForm();
        ((TextView) form.findViewById(R.id.etServiceName)).setText("Fire Station");
        form.findViewById(R.id.btnSaveEmergency).performClick();
        assertEquals("ফোন নাম্বার প্রয়োজন", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
    }
}
