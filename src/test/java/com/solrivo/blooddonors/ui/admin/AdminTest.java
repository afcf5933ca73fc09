/*
 * Drives the admin panel through the app's own screens, against server data the base class resets
 * before each test. Donors register or are added, then the admin logs in and opens the panel from
 * the drawer and one of its cards. From there the admin approves, rejects, deletes and edits
 * donors, and manages sliders, committee members and the notice. Results are checked in lists,
 * toasts and later screens. Two further tests cover replies that land after their screen is gone,
 * and a donor's token used on an admin page.
 */
package com.solrivo.blooddonors.ui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.ui.auth.RegisterActivity;
import com.solrivo.blooddonors.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The admin panel: donors, sliders, committee, notice, and what a donor may not do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AdminTest extends StandInTest {

    /**
     * Registers through the public sign-up screen with the privacy box ticked. Donors made this
     * way show up under the pending card.
     */
    private static void register(String name, String phone) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Flows.type(a, R.id.etName, name);
        Flows.type(a, R.id.etPhone, phone);
        Flows.type(a, R.id.etEmail, phone + "@example.com");
        Flows.type(a, R.id.etPassword, "pass1234");
        Flows.type(a, R.id.actvBloodGroup, "AB+");
        Flows.type(a, R.id.etGender, "Female");
        Flows.type(a, R.id.etPresentAddress, "Jamalpur");
        a.findViewById(R.id.cbPrivacy).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        Idle.until(a::isFinishing);
    }

    /** The admin panel, then the page one of its cards opens. */
    private static MainActivity panel(int card, int pageView) {
        Flows.logInAsAdmin();
        return panel(Flows.openMain(), card, pageView);
    }

    /**
     * Each click waits first for its view, since the drawer page and card page appear only after
     * the looper has run.
     */
    private static MainActivity panel(MainActivity main, int card, int pageView) {
        main.findViewById(R.id.drawerItemAdmin).performClick();
        Idle.until(() -> main.findViewById(card) != null);
        main.findViewById(card).performClick();
        Idle.until(() -> main.findViewById(pageView) != null);
        return main;
    }

    /**
     * Finds a donor's row by name anywhere in the window's views.
     */
    private static View donorRow(MainActivity main, String name) {
        return Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvDonorName, name);
    }

    @Test
    public void theAdminApprovesRejectsDeletesAndEditsDonors() {
        register("Nasrin", "01744444444");
        register("Jamal", "01755555555");
        register("Kamal", "01766666666");
        // Three pending donors: one is approved, one rejected after confirming, and one deleted
        // from the All chip.
        MainActivity main = panel(R.id.cardStatPending, R.id.chipGroup);
        donorRow(main, "Nasrin").findViewById(R.id.btnApprove).performClick();
        Idle.until(() -> "অনুমোদিত!".equals(ShadowToast.getTextOfLatestToast()));

        donorRow(main, "Jamal").findViewById(R.id.btnReject).performClick();
        Flows.confirm();
        Idle.until(() -> "প্রত্যাখ্যাত!".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.chipAll).performClick();
        donorRow(main, "Kamal").findViewById(R.id.btnDelete).performClick();
        Flows.confirm();
        // Waits until the All list's adapter holds 3 items, which shows the deletion has been
        // applied.
        Idle.until(() -> ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);

        donorRow(main, "Nasrin").findViewById(R.id.btnEdit).performClick();
        Dialog edit = Flows.dialogWith(R.id.tilPhone);
        // The admin's edit sheet shows the phone field, so the phone can be changed here.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tilPhone).getVisibility());
        ((TextView) edit.findViewById(R.id.etPhone)).setText("01799999999");
        edit.findViewById(R.id.btnUpdate).performClick();
        Idle.until(() -> !edit.isShowing());

        // A fresh main screen's donor list must hold 2 entries. The details dialog must show the
        // new phone, proving the edit reached the server.
        MainActivity list = Flows.openMain();
        Flows.bottomBar(list, R.id.donorsFragment, R.id.recyclerView);
        View nasrin = donorRow(list, "Nasrin");
        assertTrue(((TextView) nasrin.findViewById(R.id.tvDonorInfo)).getText().length() > 0);
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        nasrin.performClick();
        Dialog details = Flows.dialogWith(R.id.tvMobileNumber);
        assertEquals("01799999999", ((TextView) details.findViewById(R.id.tvMobileNumber)).getText().toString());
    }

    @Test
    public void aRecreatedEditSheetStillEditsTheSameDonor() {
        register("Nasrin", "01744444444");
        Flows.logInAsAdmin();
        // Called only for the preferences it stores (language, onboarding seen). The activity
        // under test comes from the controller below so its state can be saved.
        Flows.openMain();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        panel(c.get(), R.id.cardStatPending, R.id.chipGroup);
        donorRow(c.get(), "Nasrin").findViewById(R.id.btnEdit).performClick();
        Dialog first = Flows.dialogWith(R.id.tilPhone);
        Bundle state = new Bundle();
        // The edit sheet is open while the activity's state is saved and the activity destroyed.
        // The recreated screen must rebuild the sheet for the same donor.
        c.saveInstanceState(state).pause().stop().destroy(); // as on rotation
        Robolectric.buildActivity(MainActivity.class).setup(state);
        // Waits for a dialog other than the first, so the checks below read the recreated sheet.
        Idle.until(() -> ShadowDialog.getLatestDialog() != first);
        Dialog edit = Flows.dialogWith(R.id.tilPhone);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tilPhone).getVisibility());
        assertEquals("Nasrin", ((TextView) edit.findViewById(R.id.etName)).getText().toString());
    }

    @Test
    public void theAdminAddsADonorWithAPhoto() throws Exception {
        Flows.logInAsAdmin();
        MainActivity home = Flows.openMain();
        Idle.until(() -> home.findViewById(R.id.btnAddNewDonor).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.btnAddNewDonor).performClick();
        // Robolectric does not launch the next activity by itself. The intent the home screen
        // started is taken and built into the activity here.
        AdminAddDonorActivity add = Robolectric.buildActivity(AdminAddDonorActivity.class,
                org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.cardImagePicker).performClick();
        // Answers the gallery pick that the image card started, using a generated PNG.
        Flows.pickPhoto(add);
        Flows.type(add, R.id.etName, "Ruma");
        Flows.type(add, R.id.etPhone, "01777777777");
        Flows.type(add, R.id.etEmail, "ruma@example.com");
        Flows.type(add, R.id.etPassword, "pass1234");
        Flows.type(add, R.id.actvBloodGroup, "O-");
        Flows.type(add, R.id.etGender, "Female");
        Flows.type(add, R.id.etPresentAddress, "Sherpur");
        add.findViewById(R.id.btnSubmit).performClick();
        Idle.until(add::isFinishing);

        // Logging in as the new donor stores that donor's profile. The upload path in its image
        // link and its approved status show the add reached the server with the photo.
        Flows.logIn("01777777777", "pass1234");
        assertTrue(new com.solrivo.blooddonors.utils.AuthManager(add).getDonor().getImageLink().contains("/uploads/"));
        assertEquals("approved", new com.solrivo.blooddonors.utils.AuthManager(add).getDonor().getStatus());
    }

    @Test
    public void slidersAreAddedEditedSwitchedOffAndDeleted() throws Exception {
        // The new slider gets an image and a title, then the dialog's positive button saves it;
        // the new row must read Active.
        MainActivity main = panel(R.id.cardManageSliders, R.id.btnAddSlider);
        main.findViewById(R.id.btnAddSlider).performClick();
        Dialog form = Flows.dialogWith(R.id.ivDialogSliderImage);
        form.findViewById(R.id.ivDialogSliderImage).performClick();
        Flows.pickPhoto(main);
        ((TextView) form.findViewById(R.id.etTitle)).setText("Blood camp");
        Flows.confirm();
        View row = Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvSliderTitle, "Blood camp");
        assertEquals("Active", ((TextView) row.findViewById(R.id.tvSliderStatus)).getText().toString());

        row.findViewById(R.id.ivEditSlider).performClick();
        Dialog edit = Flows.dialogWith(R.id.switchActive);
        ((TextView) edit.findViewById(R.id.etTitle)).setText("Blood camp, Friday");
        // Clicking the switch turns the slider off, so after saving the row must read Inactive.
        edit.findViewById(R.id.switchActive).performClick();
        Flows.confirm();
        View edited = Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvSliderTitle, "Blood camp, Friday");
        Idle.until(() -> "Inactive".equals(((TextView) edited.findViewById(R.id.tvSliderStatus)).getText().toString()));

        edited.findViewById(R.id.ivDeleteSlider).performClick();
        Flows.confirm();
        // Deleting the only slider leaves the empty view showing.
        Idle.until(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void committeeMembersAreAddedAndDeleted() {
        MainActivity main = panel(R.id.cardManageCommittee, R.id.fabAddMember);
        main.findViewById(R.id.fabAddMember).performClick();
        Dialog sheet = Flows.dialogWith(R.id.etDesignation);
        ((TextView) sheet.findViewById(R.id.etName)).setText("Abdul Karim");
        ((TextView) sheet.findViewById(R.id.etDesignation)).setText("President");
        sheet.findViewById(R.id.btnSave).performClick();
        View row = Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvMemberName, "Abdul Karim");
        assertEquals("President", ((TextView) row.findViewById(R.id.tvMemberDesignation)).getText().toString());

        row.findViewById(R.id.btnDelete).performClick();
        Flows.confirm();
        Idle.until(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSavedNoticeShowsOnHome() {
        // The notice card opens an alert dialog whose text field has no id, so the field is found
        // by walking the dialog's views.
        MainActivity main = panel(R.id.cardManageNotice, R.id.tvStatTotalDonors);
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        android.widget.EditText notice = Flows.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        notice.setText("Blood camp on Friday at the school");
        Flows.confirm();
        Idle.until(() -> "নোটিশ আপডেট হয়েছে!".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity home = Flows.openMain();
        // The saved notice must appear in the home screen's marquee on a newly opened main screen.
        Idle.until(() -> home.findViewById(R.id.layTvMarquee).getVisibility() == View.VISIBLE);
        assertEquals("Blood camp on Friday at the school", ((TextView) home.findViewById(R.id.tvMarquee)).getText().toString());
    }

    @Test
    public void repliesThatComeAfterTheAdminLeftArePassedOver() {
        register("Nasrin", "01744444444");
        MainActivity donors = panel(R.id.cardStatPending, R.id.chipGroup);
        // With the token expired, the server refuses the approve, and that refusal lands after the
        // page has been left.
        Flows.expireSession();
        donorRow(donors, "Nasrin").findViewById(R.id.btnApprove).performClick();
        Flows.leave(donors);
        Idle.settle();

        Flows.logInAsAdmin();
        // Built through a controller so the activity can be destroyed right after the confirm
        // click.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        panel(c.get(), R.id.cardManageNotice, R.id.tvStatTotalDonors);
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Flows.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Blood camp");
        Flows.confirmThenLeave(() -> c.pause().stop().destroy()); // the notice is saved as the app closes
    }

    @Test
    public void aDonorsTokenIsRefusedByAnAdminPage() {
        // A donor added with no last donation logs in and navigates straight to an admin page. The
        // refused request must still leave that page's empty view showing.
        Flows.logInAsAdmin();
        Flows.addDonor("Rahim", "01711111111", "A+", "Male", 0);
        Flows.logIn("01711111111", "pass1234");
        MainActivity main = Flows.openMain();
        Flows.nav(main).navigate(R.id.adminPostsFragment);
        Idle.until(() -> main.findViewById(R.id.emptyView) != null && main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }
}
