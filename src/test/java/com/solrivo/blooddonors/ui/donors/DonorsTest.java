/*
 * Exercises the donor list, the details sheet, the lookup by id, the availability switch and
 * profile editing, with StubServer answering. Before each test the admin logs in and adds three
 * donors, so the list shows four rows, one more than are added here. The h1200dp qualifier gives a
 * tall screen, so all rows get laid out. The helpers open a bottom-bar tab and wait for its view,
 * then wait until the list holds a given count, find a laid-out row by name and read a view's
 * text. Several tests log in as Rahim, which replaces the admin session.
 */
package com.solrivo.blooddonors.ui.donors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.stub.StubServer;
import com.solrivo.blooddonors.ui.main.MainActivity;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.DonorProfileLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The donor list, the details sheet, the profile and its editing, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DonorsTest extends StandInTest {

    /**
     * Rahim and Karim share A+, which the group filter relies on. Salma is the only donor with a
     * nonzero last argument, and the details sheet shows her as unavailable.
     */
    @Before
    public void donors() throws Exception {
        Flows.logInAsAdmin();
        Flows.addDonor("Rahim", "01711111111", "A+", "Male", 0);
        Flows.addDonor("Salma", "01722222222", "B+", "Female", 30);
        Flows.addDonor("Karim", "01733333333", "A+", "Male", 0);
    }

    private static MainActivity open(int destination) {
        MainActivity main = Flows.openMain();
        // The view waited for depends on the tab: the donor list's RecyclerView, otherwise the
        // profile's availability switch. Any other destination therefore waits for that switch.
        Flows.bottomBar(main, destination, destination == R.id.donorsFragment ? R.id.recyclerView : R.id.switchAvailability);
        return main;
    }

    /**
     * Waits for both the adapter count and at least one child view, since row() only searches
     * views that are already laid out.
     */
    private static RecyclerView list(MainActivity main, int count) {
        Idle.until(() -> {
            RecyclerView rv = main.findViewById(R.id.recyclerView);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == count && rv.getChildCount() > 0;
        });
        return main.findViewById(R.id.recyclerView);
    }

    /**
     * Searches only attached children, not every adapter item, and fails with an AssertionError
     * naming the missing donor.
     */
    private static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvDonorName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theListFiltersByGroupAndSearch() {
        MainActivity main = open(R.id.donorsFragment);
        list(main, 4);
        // Opens the group chooser and clicks item 1. The checks show this selects A+, which leaves
        // the two A+ donors.
        main.findViewById(R.id.bloodGroupSelector).performClick();
        ListView groups = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        groups.performItemClick(groups.getAdapter().getView(1, null, groups), 1, 1);
        list(main, 2);
        assertEquals("A+", text(main.findViewById(R.id.bloodGroupSelector), R.id.tvBloodGroup));

        SearchView search = main.findViewById(R.id.searchView);
        search.setIconified(false);
        // Lowercase "karim" still matches "Karim", so the search ignores case and narrows the list
        // to one row.
        search.setQuery("karim", false);
        RecyclerView rv = list(main, 1);
        assertEquals("Karim", text(rv.getChildAt(0), R.id.tvDonorName));
    }

    @Test
    public void theDetailsSheetShowsTheDonorAndWhenTheyCanGiveAgain() {
        MainActivity main = open(R.id.donorsFragment);
        row(list(main, 4), "Salma").performClick();
        // The sheet is built asynchronously, so this waits until its content, not just the dialog,
        // exists.
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvName) != null);
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Salma|B+|01722222222", text(sheet.getWindow().getDecorView(), R.id.tvName) + "|"
                + text(sheet.getWindow().getDecorView(), R.id.tvBloodGroup) + "|" + text(sheet.getWindow().getDecorView(), R.id.tvMobileNumber));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tvStatusUnavailable).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tvStatusAvailable).getVisibility());
        assertEquals(main.getString(R.string.status_wait_title), text(sheet.getWindow().getDecorView(), R.id.tv_calculated_date_title));

        // With no dialer or messaging app, Call and SMS say so instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sheet.findViewById(R.id.btnCall).performClick();
        assertEquals(main.getString(R.string.error_open_link), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        sheet.findViewById(R.id.btnMessage).performClick();
        // The message button first opens a chooser; its SMS option is the one that tries to start
        // an activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.optionSms).performClick();
        assertEquals(main.getString(R.string.error_open_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoPreviewLeftOpenByARecreatedScreenDoesNotBlockTheNext() {
        Flows.openMain();
        // A second MainActivity built through a controller can be torn down while the photo
        // preview it opened is still showing.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Flows.bottomBar(c.get(), R.id.donorsFragment, R.id.recyclerView);
        row(list(c.get(), 4), "Salma").findViewById(R.id.ivDonorImage).performClick();
        android.app.Dialog left = ShadowDialog.getLatestDialog();
        c.pause().stop().destroy(); // as on rotation, with the preview still open
        MainActivity again = open(R.id.donorsFragment);
        row(list(again, 4), "Salma").findViewById(R.id.ivDonorImage).performClick();
        // A fresh screen must open a new preview that is showing, rather than being held back by
        // the old one.
        assertTrue(ShadowDialog.getLatestDialog() != left && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDonorIsLookedUpById() {
        MainActivity main = Flows.openMain();
        DonorProfileLoader loader = new DonorProfileLoader(main, main.getSupportFragmentManager());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // past the double-tap guard
        // Id 3 resolves to Salma on the server as set up in donors(); the sheet is found by the
        // tag the loader gives it.
        loader.fetchAndShowProfile(3);
        Idle.until(() -> main.getSupportFragmentManager().findFragmentByTag("DonorDetailsFromLoader") != null
                && main.getSupportFragmentManager().findFragmentByTag("DonorDetailsFromLoader").getView() != null);
        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("DonorDetailsFromLoader");
        assertEquals("Salma", text(sheet.requireView(), R.id.tvName));

        ((androidx.fragment.app.DialogFragment) sheet).dismiss();
        // Waits past the guard again, so the second lookup is not dropped as a repeat of the
        // first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ShadowToast.reset();
        // An id with no donor ends in a toast instead of a sheet; the message is compared as a
        // literal string.
        loader.fetchAndShowProfile(99);
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("প্রোফাইলটি খুঁজে পাওয়া যায়নি", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAvailabilitySwitchIsSaved() {
        Flows.logIn("01711111111", "pass1234");
        MainActivity main = open(R.id.profileFragment);
        MaterialSwitch available = main.findViewById(R.id.switchAvailability);
        // The switch stays disabled until the profile has loaded, and it starts checked for Rahim.
        Idle.until(available::isEnabled);
        assertTrue(available.isChecked());
        ShadowToast.reset();
        available.setPressed(true);
        available.performClick();
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.status_updated), ShadowToast.getTextOfLatestToast());
        assertFalse(new AuthManager(main).getDonor().isManualAvailable());

        // Logging in again reloads the donor from the server, so the value still being false shows
        // the change was saved on the server and not only in the local session.
        Flows.logIn("01711111111", "pass1234");
        assertFalse(new AuthManager(main).getDonor().isManualAvailable());
    }

    @Test
    public void editingTheProfileWithAPhotoUpdatesTheSessionAndTheList() throws Exception {
        Flows.logIn("01711111111", "pass1234");
        MainActivity main = open(R.id.profileFragment);
        Idle.until(() -> main.findViewById(R.id.btnEditProfile) != null);
        main.findViewById(R.id.btnEditProfile).performClick();
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.etName) != null);
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        TextView name = sheet.findViewById(R.id.etName);
        assertEquals("Rahim", name.getText().toString());

        // An empty name is refused on the field itself and the sheet stays open.
        name.setText("");
        sheet.findViewById(R.id.btnUpdate).performClick();
        assertEquals("নাম লিখুন", name.getError().toString());

        sheet.findViewById(R.id.tvChangePhoto).performClick();
        // Change Photo starts an ACTION_PICK for a result; Flows.pickPhoto then answers it on the
        // main activity.
        assertEquals(Intent.ACTION_PICK, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        Flows.pickPhoto(main);
        name.setText("Rahim Uddin");
        sheet.findViewById(R.id.btnUpdate).performClick();
        Idle.until(() -> !sheet.isShowing());

        // After the update, the session, the uploaded image link and the profile's name row all
        // show the change.
        AuthManager auth = new AuthManager(main);
        assertEquals("Rahim Uddin", auth.getUser().getName());
        assertTrue(auth.getDonor().getImageLink().startsWith("https://community-app.example/uploads/"));
        assertEquals("Rahim Uddin", text(main.findViewById(R.id.layoutNameRow), R.id.tvName));

        MainActivity again = open(R.id.donorsFragment);
        // The list still has four rows, and Rahim's row now carries the new name.
        row(list(again, 4), "Rahim Uddin");
    }

    @Test
    public void aServerErrorShowsTheErrorView() {
        // With the server stopped, the list request fails; the error view must show and the empty
        // view stay hidden, so a failure is not shown as an empty list.
        StubServer.stop();
        MainActivity main = open(R.id.donorsFragment);
        Idle.until(() -> main.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.emptyView).getVisibility());
    }
}
