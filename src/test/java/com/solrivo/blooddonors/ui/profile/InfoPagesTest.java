/*
 * Robolectric tests that open pages from the main screen's drawer and check what they show or
 * save: the settings page's dark mode, language and push switch, the privacy and terms texts, the
 * community donor count, and the committee list. The page helper runs the main flow, builds a new
 * MainActivity, waits for the drawer row, clicks it and then waits for a view of the target page.
 * Each call therefore gives a fresh activity, which lets a test switch user and open the page
 * again.
 */
package com.solrivo.blooddonors.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.stub.StubServer;
import com.solrivo.blooddonors.ui.main.MainActivity;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.LanguageHelper;
import com.solrivo.blooddonors.ui.language.LanguageSelectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings, the privacy and terms pages, and the committee page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class InfoPagesTest extends StandInTest {

    @After
    public void lightAgain() {
        // The default night mode is static and outlives the activity, so a dark mode set by one
        // test would leak into the next without this reset.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static MainActivity page(int drawerRow, int pageView) {
        Flows.openMain();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // findViewById gives null until the row is in the tree, so the click waits for it, and
        // then for a view that proves the page opened.
        Idle.until(() -> screen.get().findViewById(drawerRow) != null);
        screen.get().findViewById(drawerRow).performClick();
        Idle.until(() -> screen.get().findViewById(pageView) != null);
        return screen.get();
    }

    @Test
    public void darkModeTakesEffectAndSurvivesARestart() {
        MainActivity main = page(R.id.drawerItemSettings, R.id.radio_dark);
        main.findViewById(R.id.radio_dark).performClick();
        // Clicking the dark option must change the process-wide default mode straight away, not
        // only after a restart.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // as a fresh process starts
        // Only create() is run on the language screen, so the saved dark choice has to be applied
        // during its creation for the check below to hold.
        Robolectric.buildActivity(LanguageSelectionActivity.class).create();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void bengaliIsSavedForTheNextStart() {
        MainActivity main = page(R.id.drawerItemSettings, R.id.radio_bengali);
        main.findViewById(R.id.radio_bengali).performClick();
        // The screen then recreates itself in Bengali; a start in Bengali is StartTest's.
        assertEquals("bn", LanguageHelper.getSavedLanguage(main));
    }

    @Test
    public void turningPushOffSendsAnEmptyToken() {
        // Push settings act on a logged-in donor: the admin adds Rahim, Rahim logs in, and the
        // saved push token is the value the switch should send back when turned on.
        Flows.logInAsAdmin();
        Flows.addDonor("Rahim", "01711111111", "A+", "Male", 0);
        Flows.logIn("01711111111", "pass1234");
        new AuthManager(RuntimeEnvironment.getApplication()).saveFirebaseToken("fcm-token-1");
        MainActivity main = page(R.id.drawerItemSettings, R.id.switch_notifications);
        View push = main.findViewById(R.id.switch_notifications);
        push.performClick(); // off
        // The donor's token on the stub server is polled until it is the empty string, showing
        // that turning push off reached the server.
        Idle.until(() -> "".equals(StubServer.donorField("01711111111", "firebaseToken")));
        push.performClick(); // on again
        // Turning push on again must resend the token saved before, not some other value.
        Idle.until(() -> "fcm-token-1".equals(StubServer.donorField("01711111111", "firebaseToken")));
    }

    @Test
    public void thePrivacyAndTermsPagesShowTheirTexts() {
        MainActivity privacy = page(R.id.drawerItemPrivacy, R.id.info_body);
        assertEquals(privacy.getString(R.string.privacy_body), ((TextView) privacy.findViewById(R.id.info_body)).getText().toString());
        MainActivity terms = page(R.id.drawerItemTerms, R.id.info_body);
        // The terms text is looked up by its resource name through getIdentifier instead of a
        // generated R field; both pages put their text in the same info_body view.
        assertEquals(terms.getResources().getString(terms.getResources().getIdentifier("terms_body", "string", terms.getPackageName())),
                ((TextView) terms.findViewById(R.id.info_body)).getText().toString());
    }

    @Test
    public void theCommunityPageCountsTheDonors() {
        MainActivity main = page(R.id.drawerItemCommunity, R.id.tvStatTotalDonors);
        // The total arrives from the server after the page shows, so the text is polled until it
        // reads 1 followed by a space and a plus sign.
        Idle.until(() -> "1 +".equals(((TextView) main.findViewById(R.id.tvStatTotalDonors)).getText().toString()));
        assertEquals(main.getString(R.string.link_whatsapp_title),
                ((TextView) main.findViewById(R.id.cardWhatsApp).findViewById(R.id.tvLinkTitle)).getText().toString());
    }

    @Test
    public void theCommitteePageListsMembersAndOpensOne() {
        // The admin adds a member from the committee admin page first, so that the public
        // committee page has a row to open.
        Flows.logInAsAdmin();
        MainActivity admin = Flows.openMain();
        // The admin page is reached by its navigation destination id rather than by a drawer row.
        Flows.nav(admin).navigate(R.id.adminCommitteeFragment);
        Idle.until(() -> admin.findViewById(R.id.fabAddMember) != null);
        admin.findViewById(R.id.fabAddMember).performClick();
        // The add sheet is found as the dialog that holds the speech field.
        Dialog sheet = Flows.dialogWith(R.id.etSpeech);
        ((TextView) sheet.findViewById(R.id.etName)).setText("Abdul Karim");
        ((TextView) sheet.findViewById(R.id.etDesignation)).setText("President");
        ((TextView) sheet.findViewById(R.id.etSpeech)).setText("Give blood, save lives.");
        sheet.findViewById(R.id.btnSave).performClick();
        // Finding the row by name confirms the member was saved and listed before the session is
        // dropped.
        Flows.row(admin.getWindow().getDecorView(), R.id.recyclerView, R.id.tvMemberName, "Abdul Karim");

        // With the session cleared the committee page is opened as a guest; the stub's committee
        // list handler does not ask for an admin.
        new AuthManager(RuntimeEnvironment.getApplication()).clearSession();
        MainActivity main = page(R.id.drawerItemCommittee, R.id.recyclerView);
        Flows.row(main.getWindow().getDecorView(), R.id.recyclerView, R.id.tvMemberName, "Abdul Karim").performClick();
        Dialog details = Flows.dialogWith(R.id.tvMemberSpeech);
        // Designation and speech are joined with a bar so that one assert checks both fields of
        // the details dialog.
        assertEquals("President|Give blood, save lives.", ((TextView) details.findViewById(R.id.tvMemberDesignation)).getText()
                + "|" + ((TextView) details.findViewById(R.id.tvMemberSpeech)).getText());
    }
}
