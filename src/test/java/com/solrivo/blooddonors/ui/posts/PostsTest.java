/*
 * Robolectric tests of blood requests. Setup logs in as admin and adds one donor. rahimAsks logs
 * in as that donor, submits a request from the My requests tab and checks it is pending. adminRow
 * logs back in as admin and finds the request on the admin posts page. The tests chain these
 * helpers to cover approving and then showing to all, editing and marking fulfilled as owner,
 * rejecting with a reason, deleting, and a refused got-blood that arrives after the owner has
 * left. One test builds a BloodPost from JSON directly and checks how its required date is shown
 * in the list and in the details sheet.
 */
package com.solrivo.blooddonors.ui.posts;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.data.model.BloodPost;
import com.solrivo.blooddonors.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/** Blood requests: create, moderate, show, edit, fulfil, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PostsTest extends StandInTest {

    @Before
    public void donor() throws Exception {
        // Runs before each test, so each test has the admin session and this one donor to log in
        // as.
        Flows.logInAsAdmin();
        Flows.addDonor("Rahim", "01711111111", "A+", "Male", 0);
    }

    /** The requests page on the given tab (0 all, 1 mine). */
    private static MainActivity posts(int tab) {
        // The posts page is reached through the bottom bar, and the pager switches without
        // animation. Tab 0 counts as ready once errorView exists, and tab 1 once fabAddPost does.
        MainActivity main = Flows.openMain();
        Flows.bottomBar(main, R.id.postsFragment, R.id.viewPager);
        ((ViewPager2) main.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        Idle.until(() -> main.findViewById(tab == 0 ? R.id.errorView : R.id.fabAddPost) != null);
        return main;
    }

    private static Dialog sheetWith(int viewId) {
        // The latest dialog must be showing and hold the wanted view; the view check tells a newly
        // opened sheet apart from one still on screen.
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void typeIn(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** Rahim asks for blood from "My requests" and sees it there, pending. */
    private static MainActivity rahimAsks(String patient) {
        Flows.logIn("01711111111", "pass1234");
        MainActivity main = posts(1);
        // The add button's visibility is set after the tab loads, so it is polled before the
        // click.
        Idle.until(() -> main.findViewById(R.id.fabAddPost).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fabAddPost).performClick();
        Dialog sheet = sheetWith(R.id.etPatientName);
        typeIn(sheet, R.id.etPatientName, patient);
        typeIn(sheet, R.id.actvBloodGroup, "O-");
        typeIn(sheet, R.id.etHospital, "Sadar Hospital");
        typeIn(sheet, R.id.etLocation, "Sherpur");
        typeIn(sheet, R.id.etUnits, "2");
        sheet.findViewById(R.id.btnSubmit).performClick();
        Idle.until(() -> !sheet.isShowing());
        // The row is searched from the add button's root view, and a new request must carry the
        // pending status text.
        View row = Flows.row(main.findViewById(R.id.fabAddPost).getRootView(), R.id.recyclerView, R.id.tvPatientName, patient);
        assertEquals("পেন্ডিং", ((TextView) row.findViewById(R.id.tvPostStatus)).getText().toString());
        return main;
    }

    private static View adminRow(String patient) {
        Flows.logInAsAdmin();
        MainActivity main = Flows.openMain();
        // The admin posts page lists requests that are waiting for moderation, with approve and
        // reject buttons on each row.
        Flows.nav(main).navigate(R.id.adminPostsFragment);
        return Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvPatientName, patient);
    }

    @Test
    public void aRequestIsApprovedThenShownToAll() {
        rahimAsks("Karim");
        ShadowToast.reset();
        // Approval is taken as done once its toast appears, which was cleared just before.
        adminRow("Karim").findViewById(R.id.btnApprove).performClick();
        Idle.until(() -> "✅ অনুমোদিত হয়েছে".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity main = posts(0);
        View row = Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvPatientName, "Karim");
        // Once approved, the request is listed on the all-requests tab with the status_urgent
        // text.
        assertEquals(main.getString(R.string.status_urgent), ((TextView) row.findViewById(R.id.tvPostStatus)).getText().toString());
        row.performClick();
        Dialog details = sheetWith(R.id.tvHospital);
        // The details sheet joins three values with | to compare them at once: the patient, the
        // blood group, and the donor who posted the request.
        assertEquals("Karim|O-|Rahim", ((TextView) details.findViewById(R.id.tvPatientName)).getText() + "|"
                + ((TextView) details.findViewById(R.id.tvBloodGroup)).getText() + "|"
                + ((TextView) details.findViewById(R.id.tvPosterName)).getText());
    }

    @Test
    public void theOwnerEditsAndMarksItFulfilled() {
        MainActivity main = rahimAsks("Karim");
        View root = main.getWindow().getDecorView();
        Flows.row(root, R.id.recyclerView, R.id.tvPatientName, "Karim").performClick();
        Dialog details = sheetWith(R.id.tvHospital);
        assertEquals("Karim", ((TextView) details.findViewById(R.id.tvPatientName)).getText().toString());
        // The details sheet is dismissed first, so sheetWith below finds the edit sheet as the
        // latest dialog.
        details.dismiss();
        Flows.row(root, R.id.recyclerView, R.id.tvPatientName, "Karim").findViewById(R.id.btnEdit).performClick();
        Dialog edit = sheetWith(R.id.etUnits);
        assertEquals("2", ((TextView) edit.findViewById(R.id.etUnits)).getText().toString());
        // Units go from 2 to 3, and the row's units text then has to start with "3 ".
        typeIn(edit, R.id.etUnits, "3");
        edit.findViewById(R.id.btnSubmit).performClick();
        Idle.until(() -> !edit.isShowing());
        Idle.until(() -> ((TextView) Flows.row(root, R.id.recyclerView, R.id.tvPatientName, "Karim")
                .findViewById(R.id.tvUnitsNeeded)).getText().toString().startsWith("3 "));

        // After got-blood is confirmed, the request leaves My requests and the empty view shows.
        Flows.row(root, R.id.recyclerView, R.id.tvPatientName, "Karim").findViewById(R.id.btnGotBlood).performClick();
        Flows.confirm();
        Idle.until(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefusedGotBloodThatComesAfterTheOwnerLeftIsPassedOver() {
        rahimAsks("Karim");
        adminRow("Karim").findViewById(R.id.btnApprove).performClick();
        Idle.until(() -> "✅ অনুমোদিত হয়েছে".equals(ShadowToast.getTextOfLatestToast()));
        // Each pass builds its own controller, so the screen can be taken through pause, stop and
        // destroy once the refusal is under way.
        for (int tab = 0; tab < 2; tab++) { // all requests, then mine
            Flows.logIn("01711111111", "pass1234");
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            Flows.bottomBar(c.get(), R.id.postsFragment, R.id.viewPager);
            ((ViewPager2) c.get().findViewById(R.id.viewPager)).setCurrentItem(tab, false);
            Flows.row(c.get().getWindow().getDecorView(), R.id.recyclerView, R.id.tvPatientName, "Karim").findViewById(R.id.btnGotBlood).performClick();
            // The session expires after the click but before the confirm, so the request the
            // confirm sends is refused; confirmThenLeave then destroys the activity before the
            // reply arrives.
            Flows.expireSession();
            Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            Flows.confirmThenLeave(() -> c.pause().stop().destroy());
        }
    }

    @Test
    public void requiredDatesInOtherFormsShowTheirOwnDayAndTime() throws Exception {
        // The default zone is saved and put back in finally, so other tests keep their own zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dhaka"));
        try {
            MainActivity main = Flows.openMain();
            SimpleDateFormat shown = new SimpleDateFormat("dd MMMM, yyyy, 'at' hh:mm a", Locale.getDefault());
            // The day-first form is read as Dhaka local time and shows 10:30 unchanged. The ISO
            // form ending in Z is UTC, so 10:30Z becomes 16:30 in Dhaka (UTC+6).
            String[][] cases = {{"20-12-2026 10:30", "2026-12-20 10:30"}, {"2026-12-20T10:30:00Z", "2026-12-20 16:30"}};
            for (String[] c : cases) {
                // The expected text is built with the same display pattern and default locale that
                // the list and sheet are checked against.
                String expected = shown.format(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(c[1]));
                BloodPost post = BloodPost.fromJson(new JSONObject().put("id", 1).put("patientName", "Karim").put("requiredDate", c[0]));
                BloodPostAdapter adapter = new BloodPostAdapter(Collections.singletonList(post), true);
                // The FrameLayout gives the view holder a parent and a context from the activity.
                BloodPostAdapter.PostViewHolder h = adapter.onCreateViewHolder(new FrameLayout(main), 0);
                adapter.onBindViewHolder(h, 0);
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, h.itemView.getLayoutParams().width); // a list, not a carousel
                assertEquals(expected, ((TextView) h.itemView.findViewById(R.id.tvRequiredDate)).getText().toString());
                BloodPostDetailsBottomSheet sheet = BloodPostDetailsBottomSheet.newInstance(post);
                // Each case shows its sheet under its own tag and removes it with dismissNow, so
                // the next case's sheetWith cannot find the previous sheet.
                sheet.show(main.getSupportFragmentManager(), c[0]);
                Dialog details = sheetWith(R.id.tvHospital);
                assertEquals(expected, ((TextView) details.findViewById(R.id.tvRequiredDate)).getText().toString());
                sheet.dismissNow();
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theAdminRejectsWithAReason() {
        rahimAsks("Karim");
        ShadowToast.reset();
        View row = adminRow("Karim");
        row.findViewById(R.id.btnReject).performClick();
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        // The reason field is the edit text found inside the reject dialog's decor view;
        // Flows.confirm then submits it.
        android.widget.EditText reason = Flows.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        reason.setText("Blood group unclear");
        Flows.confirm();
        Idle.until(() -> "❌ প্রত্যাখ্যান করা হয়েছে".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteAsksThenRemoves() {
        MainActivity main = rahimAsks("Karim");
        // The owner deletes from the row and confirms, and the empty view shows once My requests
        // has no rows left.
        Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvPatientName, "Karim").findViewById(R.id.btnDelete).performClick();
        Flows.confirm();
        Idle.until(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }
}
