/*
 * Robolectric tests of the home screen, run at a 1200dp screen height, that drive the app through
 * Flows and wait with Idle.until. adminFillsHome logs in as admin and puts three things on the
 * server: one active slider, one blood request and one story, which it then approves from the
 * admin story page. The first test reopens home and checks each of these in its list, then opens
 * the donor sheet from the story's avatar. The other tests start with nothing on the server: home
 * shows the no-stories state, a blood-group cell opens the donors of that group, and a logged-out
 * request starts the login screen.
 */
package com.solrivo.blooddonors.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.ui.auth.LoginActivity;
import com.solrivo.blooddonors.ui.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Home: slider and notice, blood groups, recent requests, stories, quick actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HomeTest extends StandInTest {

    /**
     * Gives -1 while the list has no adapter, so Idle.until conditions can poll it before the list
     * is set up without a null dereference.
     */
    private static int count(MainActivity main, int listId) {
        RecyclerView list = main.findViewById(listId);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The admin puts up a slider, asks for blood and shares an approved story. */
    private static void adminFillsHome() throws Exception {
        Flows.logInAsAdmin();
        MainActivity admin = Flows.openMain();
        // The slider is added from the admin slider page; the add button is waited for because
        // that page's views appear only after navigation settles.
        Flows.nav(admin).navigate(R.id.adminSliderFragment);
        Idle.until(() -> admin.findViewById(R.id.btnAddSlider) != null);
        admin.findViewById(R.id.btnAddSlider).performClick();
        // The dialog's image view opens the picker, Flows.pickPhoto answers it, and Flows.confirm
        // saves the slider.
        Dialog slider = Flows.dialogWith(R.id.ivDialogSliderImage);
        slider.findViewById(R.id.ivDialogSliderImage).performClick();
        Flows.pickPhoto(admin);
        Flows.confirm();
        // The new slider must show up as a row whose tvSliderStatus reads Active before the
        // request step begins.
        Flows.row(admin.getWindow().getDecorView(), R.id.recyclerView, R.id.tvSliderStatus, "Active");

        // A new MainActivity starts on home, where the request button lives.
        MainActivity home = Flows.openMain();
        home.findViewById(R.id.btnRequestBlood).performClick();
        Dialog request = Flows.dialogWith(R.id.etPatientName);
        ((TextView) request.findViewById(R.id.etPatientName)).setText("Karim");
        ((TextView) request.findViewById(R.id.actvBloodGroup)).setText("O-");
        ((TextView) request.findViewById(R.id.etHospital)).setText("Sadar Hospital");
        ((TextView) request.findViewById(R.id.etLocation)).setText("Sherpur");
        ((TextView) request.findViewById(R.id.etUnits)).setText("1");
        request.findViewById(R.id.btnSubmit).performClick();
        // The request counts as submitted only once its dialog has closed.
        Idle.until(() -> !request.isShowing());

        // The add-story button's visibility is set after the screen loads, so the test polls for
        // it before clicking.
        Idle.until(() -> home.findViewById(R.id.btnAddStory).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.btnAddStory).performClick();
        Dialog story = Flows.dialogWith(R.id.etStoryDesc);
        ((TextView) story.findViewById(R.id.etStoryDesc)).setText("Gave blood today");
        story.findViewById(R.id.btnPostStory).performClick();
        Idle.until(() -> !story.isShowing());
        // The story is approved on the admin story page: a long press on its card opens a list of
        // choices, and Flows.pickItem(0) takes the first one.
        Flows.nav(home).navigate(R.id.adminDonorStoryFragment);
        Flows.row(home.getWindow().getDecorView(), R.id.recyclerView, R.id.tvStoryDesc, "Gave blood today")
                .findViewById(R.id.cardStory).performLongClick();
        // The toast record is cleared first, so the wait below matches the toast from this pick
        // and not one left over from an earlier step.
        ShadowToast.reset();
        Flows.pickItem(0);
        Idle.until(() -> "স্ট্যাটাস আপডেট হয়েছে ✅".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void homeShowsTheSliderRequestsAndStoriesAndAStoryAvatarOpensItsDonor() throws Exception {
        adminFillsHome();
        MainActivity home = Flows.openMain();
        // One recent post, one story and one indicator dot (one dot for each slider) match what
        // adminFillsHome created.
        Idle.until(() -> count(home, R.id.rvRecentPosts) == 1);
        Idle.until(() -> count(home, R.id.rvDonationStories) == 1);
        Idle.until(() -> ((android.view.ViewGroup) home.findViewById(R.id.dotsIndicator)).getChildCount() == 1); // one slider
        // The admin is still logged in here, and the add-donor button is shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnAddNewDonor).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layoutNoStories).getVisibility());

        // A click made inside that guard's window would be ignored, so the looper is moved two
        // seconds ahead first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the double-tap guard
        View storyRow = Flows.row(home.getWindow().getDecorView(), R.id.rvDonationStories, R.id.tvStoryDesc, "Gave blood today");
        storyRow.findViewById(R.id.flAvatar).performClick();
        // The sheet is added under the tag DonorDetailsFromLoader to the nav host's child fragment
        // manager; the wait also requires its view, because requireView below throws until that
        // view exists.
        Idle.until(() -> {
            Fragment sheet = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                    .getChildFragmentManager().findFragmentByTag("DonorDetailsFromLoader");
            return sheet != null && sheet.getView() != null;
        });
        Fragment sheet = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().findFragmentByTag("DonorDetailsFromLoader");
        // The story was posted by the admin account, so the sheet opened from its avatar shows
        // that account's name.
        assertEquals("Community Admin", ((TextView) sheet.requireView().findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void withNoStoriesOnlyNoStoriesShows() {
        MainActivity home = Flows.openMain();
        // Nothing was added to the server, so home ends in its empty-stories state.
        Idle.until(() -> home.findViewById(R.id.layoutNoStories).getVisibility() == View.VISIBLE);
        Idle.until(() -> true);
        assertEquals(View.GONE, home.findViewById(R.id.rvDonationStories).getVisibility());
    }

    @Test
    public void aBloodGroupOpensTheDonorsOfThatGroup() {
        MainActivity home = Flows.openMain();
        GridLayout grid = home.findViewById(R.id.blood_group_grid);
        // The grid is filled with eight blood-group cells after the screen loads; the cell at
        // index 2 is B+.
        Idle.until(() -> grid.getChildCount() == 8);
        grid.getChildAt(2).performClick(); // B+
        Idle.until(() -> home.findViewById(R.id.tvBloodGroup) != null);
        // The click navigates to donorsFragment and passes the group along, and the donors page
        // shows that group in tvBloodGroup.
        assertEquals(R.id.donorsFragment, Flows.nav(home).getCurrentDestination().getId());
        assertEquals("B+", ((TextView) home.findViewById(R.id.tvBloodGroup)).getText().toString());
    }

    @Test
    public void aLoggedOutRequestOpensLogin() {
        MainActivity home = Flows.openMain();
        home.findViewById(R.id.btnRequestBlood).performClick();
        // No one is logged in, so the request button starts LoginActivity instead of opening the
        // request dialog; the started intent is read from the activity's shadow.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
