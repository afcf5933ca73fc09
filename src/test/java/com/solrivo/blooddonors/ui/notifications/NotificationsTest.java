/*
 * Robolectric tests of notifications: the admin sends, edits and deletes; a donor reads; and
 * MyFirebaseMessagingService handles new tokens and incoming pushes. Setup logs in as admin and
 * adds one donor, whose phone number is the later login and the target of personal notifications.
 * sendBoth sends one notification to everyone and one to that donor alone. As a result the donor's
 * badge reads 2, pager tab 0 lists two rows and tab 1 lists one. The tests reopen MainActivity
 * between steps so each check reads what the server kept, and they wait on toast texts to know
 * when a send or update has finished.
 */
package com.solrivo.blooddonors.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.messaging.RemoteMessage;
import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.service.MyFirebaseMessagingService;
import com.solrivo.blooddonors.stub.StubServer;
import com.solrivo.blooddonors.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Notifications: the admin sends, edits and deletes; a donor reads; a push opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NotificationsTest extends StandInTest {

    @Before
    public void donor() throws Exception {
        Flows.logInAsAdmin();
        Flows.addDonor("Rahim", "01711111111", "A+", "Male", 0);
    }

    /**
     * The admin send page is reached by navigation, and the form is treated as ready once btnSend
     * exists.
     */
    private static MainActivity sendForm() {
        MainActivity main = Flows.openMain();
        Flows.nav(main).navigate(R.id.adminSendNotifFragment);
        Idle.until(() -> main.findViewById(R.id.btnSend) != null);
        return main;
    }

    private static void send(MainActivity main, String title, String toDonor) {
        ((TextView) main.findViewById(R.id.etTitle)).setText(title);
        ((TextView) main.findViewById(R.id.etMessage)).setText(title + " today");
        if (toDonor != null) {
            main.findViewById(R.id.rbSpecific).performClick();
            AutoCompleteTextView donors = main.findViewById(R.id.actvDonor);
            // The donor list loads after the mode switch; the wait holds until the adapter has
            // more than one entry.
            Idle.until(() -> donors.getAdapter() != null && donors.getAdapter().getCount() > 1);
            // The item-click listener expects an AdapterView parent. A ListView over the same
            // adapter supplies that parent and getItemAtPosition, so the listener is called the
            // way a dropdown pick would call it.
            ListView list = new ListView(main);
            list.setAdapter(donors.getAdapter());
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).toString().startsWith(toDonor)) {
                    donors.getOnItemClickListener().onItemClick(list, null, i, i);
                }
            }
        }
        // The toast is cleared before each send, so in sendBoth the second send starts only after
        // the first has shown its own success toast.
        ShadowToast.reset();
        main.findViewById(R.id.btnSend).performClick();
        Idle.until(() -> "নোটিফিকেশন পাঠানো হয়েছে! ✓".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void sendBoth() {
        MainActivity admin = sendForm();
        send(admin, "Blood camp", null);
        send(admin, "Your donation", "Rahim");
    }

    private static String badge(MainActivity main) {
        TextView badge = main.findViewById(R.id.tvBadgeCount);
        // An empty string stands for a missing or hidden badge, so the "2".equals checks simply
        // fail until the badge appears.
        return badge != null && badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * The pager switches without animation. The count comes from the first recyclerView the
     * activity finds, and is -1 while that view or its adapter is absent.
     */
    private static int rows(MainActivity main, int tab) {
        ((ViewPager2) main.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        Idle.until(() -> true);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void aDonorSeesBothAndOpensOne() {
        sendBoth();
        Flows.logIn("01711111111", "pass1234");
        MainActivity main = Flows.openMain();
        // Both notifications are unread for the donor: one sent to everyone and one sent to them.
        Idle.until(() -> "2".equals(badge(main)));

        ((View) main.findViewById(R.id.tvBadgeCount).getParent()).performClick();
        Idle.until(() -> main.findViewById(R.id.viewPager) != null && rows(main, 0) == 2);
        Idle.until(() -> rows(main, 1) == 1);
        View personal = Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvNotifTitle, "Your donation");
        // The personal notification's row carries the tvNotifBadge marker.
        assertEquals(View.VISIBLE, personal.findViewById(R.id.tvNotifBadge).getVisibility());

        personal.performClick();
        // Opening the row shows its details page, and reading it lowers the badge from 2 to 1.
        Idle.until(() -> main.findViewById(R.id.tvViewCount) != null
                && "Your donation".equals(((TextView) main.findViewById(R.id.tvTitle)).getText().toString()));
        Idle.until(() -> "1".equals(badge(main)));

        // Opened again, the page shows the view recorded the first time. (On the first open the
        // page's own refresh can answer before the view is recorded, and its count wins.)
        MainActivity again = Flows.openMain();
        Flows.nav(again).navigate(R.id.notificationsFragment);
        Flows.row(again.getWindow().getDecorView(), R.id.recyclerView, R.id.tvNotifTitle, "Your donation").performClick();
        // The count text only has to contain 1, so the check does not depend on how the count is
        // worded.
        Idle.until(() -> again.findViewById(R.id.tvViewCount) != null
                && ((TextView) again.findViewById(R.id.tvViewCount)).getText().toString().contains("1"));
    }

    @Test
    public void theAdminEditsAndDeletes() {
        sendBoth();
        MainActivity main = Flows.openMain();
        Flows.nav(main).navigate(R.id.notificationsFragment);
        // The personal notification is in the admin's list too; the edit below works on the one
        // sent to everyone.
        Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvNotifTitle, "Your donation"); // sent to Rahim
        View row = Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvNotifTitle, "Blood camp");
        row.performClick();
        // For the admin the details page shows btnEdit, which opens the send form filled with the
        // stored title.
        Idle.until(() -> main.findViewById(R.id.btnEdit) != null && main.findViewById(R.id.btnEdit).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btnEdit).performClick();
        Idle.until(() -> main.findViewById(R.id.btnSend) != null);
        TextView title = main.findViewById(R.id.etTitle);
        assertEquals("Blood camp", title.getText().toString());
        title.setText("Blood camp on Friday");
        main.findViewById(R.id.btnSend).performClick();
        // The edited title is saved once the update toast appears.
        Idle.until(() -> "আপডেট সফল হয়েছে! ✓".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity again = Flows.openMain();
        Flows.nav(again).navigate(R.id.notificationsFragment);
        View edited = Flows.row(again.getWindow().getDecorView(), R.id.recyclerView, R.id.tvNotifTitle, "Blood camp on Friday");
        edited.findViewById(R.id.ivNotifDelete).performClick();
        Flows.confirm();
        // After the delete is confirmed, tab 0 drops from two rows to one.
        Idle.until(() -> rows(again, 0) == 1);
    }

    @Test
    public void anEditThatRemovesThePhotoClearsIt() throws Exception {
        MainActivity admin = sendForm();
        // A photo is attached before sending, so the details page has an image for the edit to
        // remove.
        admin.findViewById(R.id.cardSelectImage).performClick();
        Flows.pickPhoto(admin);
        send(admin, "Blood camp", null);
        MainActivity main = Flows.openMain();
        Flows.nav(main).navigate(R.id.notificationsFragment);
        Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvNotifTitle, "Blood camp").performClick();
        Idle.until(() -> main.findViewById(R.id.btnEdit) != null && main.findViewById(R.id.ivImage).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btnEdit).performClick();
        Idle.until(() -> main.findViewById(R.id.ivRemoveImage) != null && main.findViewById(R.id.ivRemoveImage).getVisibility() == View.VISIBLE);
        // Removing the image and saving must leave the details page's ivImage gone.
        main.findViewById(R.id.ivRemoveImage).performClick();
        main.findViewById(R.id.btnSend).performClick();
        Idle.until(() -> main.findViewById(R.id.ivImage) != null && main.findViewById(R.id.ivImage).getVisibility() == View.GONE);
    }

    @Test
    public void aRefusedDeleteThatComesAfterTheViewWasLeftIsPassedOver() {
        sendBoth();
        MainActivity main = Flows.openMain();
        Flows.nav(main).navigate(R.id.notificationsFragment);
        Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvNotifTitle, "Blood camp").performClick();
        Idle.until(() -> main.findViewById(R.id.btnDelete) != null && main.findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btnDelete).performClick();
        // The session is expired after the click but before the confirm, so the delete request is
        // refused. Flows.confirmThenLeave confirms and then leaves the screen. The test has no
        // assertion; it passes if that late refusal raises nothing.
        Flows.expireSession();
        Flows.confirmThenLeave(() -> Flows.leave(main));
    }

    @Test
    public void anEmptyTitleIsRefused() {
        MainActivity main = sendForm();
        ((TextView) main.findViewById(R.id.etMessage)).setText("No title");
        // The send is stopped with only a message typed, and the error lands on the title field.
        main.findViewById(R.id.btnSend).performClick();
        assertEquals("শিরোনাম লিখুন", ((TextView) main.findViewById(R.id.etTitle)).getError().toString());
    }

    @Test
    public void aNewPushTokenReachesTheServerForALoggedInDonor() {
        Flows.logIn("01711111111", "pass1234");
        // The service is built and given a new token directly while the donor is logged in; the
        // test waits until the server stores it in that donor's firebaseToken field.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-2");
        Idle.until(() -> "fcm-token-2".equals(StubServer.donorField("01711111111", "firebaseToken")));
    }

    @Test
    public void aPushShowsASystemNotificationThatOpensIt() {
        sendBoth();
        Bundle push = new Bundle();
        // google.message_id and from make the bundle a RemoteMessage; id, title and message are
        // the data the service turns into a system notification.
        push.putString("google.message_id", "0:1");
        push.putString("from", "123456789012");
        push.putString("id", "3");
        push.putString("title", "Blood camp");
        push.putString("message", "Blood camp today");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first posted notification must carry the pushed title, and its content intent is the
        // one a tap would send.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Blood camp", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();

        // Both keys are saved, as after a finished first run, before MainActivity is built from
        // the tapped intent.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit()
                .putString("language", "en").putBoolean("onboarding_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Idle.until(() -> main.findViewById(R.id.tvTitle) != null
                && "Blood camp".equals(((TextView) main.findViewById(R.id.tvTitle)).getText().toString()));
        // The opened page shows the pushed title and a message that begins with the pushed text.
        assertTrue(((TextView) main.findViewById(R.id.tvMessage)).getText().toString().startsWith("Blood camp today"));
    }
}
