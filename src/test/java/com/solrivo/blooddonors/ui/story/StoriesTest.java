/*
 * Robolectric tests of donation stories across two donors and the admin, run against the stub
 * server. Before each test the admin adds Rahim and Salma; sharedAndApproved has Rahim post a
 * story with a photo and the admin approve it, while storyRow and comments open the story page and
 * its comment sheet from a given main screen. Logging in as another user and calling openMain
 * again gives a screen for that user, so one test moves between writer, reader and admin. Other
 * tests drive the comment adapter directly, close a comment sheet before its reply arrives, post
 * under a Bengali locale, delete by long press and use the details sheet.
 */
package com.solrivo.blooddonors.ui.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.data.model.StoryComment;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Donation stories: share, approve, like, comment, reply, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StoriesTest extends StandInTest {
    /**
     * Rows are found in the admin list and the stories page by this title text, so the shared
     * story must carry it.
     */
    private static final String TITLE = "My first donation";

    @Before
    public void donors() throws Exception {
        // Both donors are added through the admin, and the tests later log in as them with
        // pass1234.
        Flows.logInAsAdmin();
        Flows.addDonor("Rahim", "01711111111", "A+", "Male", 0);
        Flows.addDonor("Salma", "01722222222", "B+", "Female", 0);
    }

    /** Rahim shares a story with a photo from Home; the admin approves it. */
    private static void sharedAndApproved() throws Exception {
        Flows.logIn("01711111111", "pass1234");
        MainActivity main = Flows.openMain();
        // The add-story button is awaited until visible, since a click on a hidden button would
        // not open the sheet.
        Idle.until(() -> main.findViewById(R.id.btnAddStory).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btnAddStory).performClick();
        Dialog sheet = Flows.dialogWith(R.id.etStoryDesc);
        sheet.findViewById(R.id.cardSelectImage).performClick();
        // The image card is clicked before the photo is picked, so the pick result goes to the
        // open sheet.
        Flows.pickPhoto(main);
        ((TextView) sheet.findViewById(R.id.etStoryTitle)).setText(TITLE);
        ((TextView) sheet.findViewById(R.id.etStoryDesc)).setText("Gave blood at Sadar Hospital");
        sheet.findViewById(R.id.btnPostStory).performClick();
        // The sheet closing is taken as the sign that the story was posted.
        Idle.until(() -> !sheet.isShowing());

        Flows.logInAsAdmin();
        MainActivity admin = Flows.openMain();
        Flows.nav(admin).navigate(R.id.adminDonorStoryFragment);
        // The row is found by title in the admin's story list, and a long click on its card opens
        // the status choices.
        View row = Flows.row(admin.getWindow().getDecorView(), R.id.recyclerView, R.id.tvStoryTitle, TITLE);
        row.findViewById(R.id.cardStory).performLongClick();
        // Toasts are reset first so that the wait below only sees a toast raised by this choice.
        ShadowToast.reset();
        // The first item of the chooser is picked, and the wait below expects the status-updated
        // toast text.
        Flows.pickItem(0);
        Idle.until(() -> "স্ট্যাটাস আপডেট হয়েছে ✅".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The stories page of the logged-in donor, and the row of the story. */
    private static View storyRow(MainActivity main) {
        // Clicking the drawer row opens the stories page, whose list is then searched for the
        // story by title.
        main.findViewById(R.id.drawerItemStory).performClick();
        return Flows.row(main.getWindow().getDecorView(), R.id.rvAllStories, R.id.tvStoryTitle, TITLE);
    }

    private static Dialog comments(View row) {
        // The comment sheet is recognised as the dialog holding the comment field.
        row.findViewById(R.id.btnStoryComment).performClick();
        return Flows.dialogWith(R.id.etComment);
    }

    @Test
    public void sharedApprovedLikedCommentedAndAnswered() throws Exception {
        sharedAndApproved();

        Flows.logIn("01722222222", "pass1234");
        MainActivity salma = Flows.openMain();
        View row = storyRow(salma);
        // Salma, a different donor, must see the approved story's description.
        assertTrue(((TextView) row.findViewById(R.id.tvStoryDesc)).getText().toString().contains("Sadar"));
        row.findViewById(R.id.btnStoryLike).performClick();
        Dialog sheet = comments(row);
        ((TextView) sheet.findViewById(R.id.etComment)).setText("Thank you!");
        sheet.findViewById(R.id.btnSendComment).performClick();
        // Finding the comment in the sheet's list shows that the sent text was added to it.
        Flows.row(sheet.getWindow().getDecorView(), R.id.rvComments, R.id.tvCommentText, "Thank you!");

        Flows.logIn("01711111111", "pass1234");
        MainActivity rahim = Flows.openMain();
        View mine = storyRow(rahim);
        // Rahim's newly opened screen counts Salma's like as 1.
        assertEquals("1", ((TextView) mine.findViewById(R.id.tvStoryLikeCount)).getText().toString());
        Dialog thread = comments(mine);
        View comment = Flows.row(thread.getWindow().getDecorView(), R.id.rvComments, R.id.tvCommentText, "Thank you!");
        // Pressing reply on Salma's comment makes the next send a reply to it rather than a new
        // comment.
        comment.findViewById(R.id.btnCommentReply).performClick();
        ((TextView) thread.findViewById(R.id.etComment)).setText("Stay well");
        thread.findViewById(R.id.btnSendComment).performClick();
        // The parent row is looked up again inside every check because the list may rebind its
        // views while waiting; the view-replies button appears once the reply is saved.
        Idle.until(() -> {
            View c = Flows.row(thread.getWindow().getDecorView(), R.id.rvComments, R.id.tvCommentText, "Thank you!");
            return c.findViewById(R.id.btnViewReplies).getVisibility() == View.VISIBLE;
        });
        View withReply = Flows.row(thread.getWindow().getDecorView(), R.id.rvComments, R.id.tvCommentText, "Thank you!");
        withReply.findViewById(R.id.btnViewReplies).performClick();
        // After expanding, exactly one reply row is expected, its text prefixed with @ and the
        // name of the comment's writer, Salma.
        Idle.until(() -> ((android.view.ViewGroup) withReply.findViewById(R.id.layoutReplies)).getChildCount() == 1);
        assertEquals("@Salma Stay well", ((TextView) withReply.findViewById(R.id.tvReplyText)).getText().toString());

        View fresh = storyRow(Flows.openMain()); // a comment and its reply
        // The count is read from a newly opened main screen, so it comes from a fresh load of the
        // story rather than from the sheet.
        assertEquals("2", ((TextView) fresh.findViewById(R.id.tvStoryCommentCount)).getText().toString());
    }

    @Test
    public void aRecycledCommentRowShowsOnlyItsOwnReplies() throws Exception {
        MainActivity main = Flows.openMain();
        // One view holder is rebound to three comments to check that replies shown for an earlier
        // binding, or fetched for it, never appear on a later one.
        StoryCommentAdapter adapter = new StoryCommentAdapter();
        adapter.setApiService(ApiService.getInstance(main));
        // Comment A arrives with its reply inline, B has only a replyCount of 1, so its replies
        // must be fetched, and C has none.
        adapter.submit(StoryComment.listFromResponse(new JSONObject("{\"comments\":[{\"id\":1,\"comment\":\"A\","
                + "\"replies\":[{\"id\":3,\"comment\":\"to A\"}]},{\"id\":2,\"comment\":\"B\",\"replyCount\":1},{\"id\":4,\"comment\":\"C\"}]}")));
        StoryCommentAdapter.VH h = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        adapter.onBindViewHolder(h, 0);
        // Expanding A shows the reply that came inline with it.
        h.btnViewReplies.performClick();
        assertEquals(View.VISIBLE, h.layoutReplies.getVisibility());
        adapter.onBindViewHolder(h, 1); // recycled for B: A's reply is gone
        assertEquals(View.GONE, h.layoutReplies.getVisibility());
        h.btnViewReplies.performClick(); // B's replies load while the holder moves on to C
        adapter.onBindViewHolder(h, 2);
        // Settling lets B's reply request finish; its answer must not be drawn into the holder now
        // bound to C, so the reply area stays hidden.
        Idle.settle();
        assertEquals(View.GONE, h.layoutReplies.getVisibility());
    }

    @Test
    public void aCommentThatFailsAfterItsSheetClosedIsDropped() {
        Flows.logIn("01722222222", "pass1234");
        MainActivity main = Flows.openMain();
        // Both comment sheets, the story one and the community one, are tried with story id 999,
        // which the server does not know.
        for (DialogFragment sheet : new DialogFragment[]{StoryCommentsBottomSheet.newInstance(999, 0),
                com.solrivo.blooddonors.ui.community.StoryCommentsBottomSheet.newInstance(999, 0)}) {
            sheet.show(main.getSupportFragmentManager(), "comments");
            Dialog d = Flows.dialogWith(R.id.etComment);
            ((TextView) d.findViewById(R.id.etComment)).setText("Thank you!");
            d.findViewById(R.id.btnSendComment).performClick();
            sheet.dismissNow(); // before the server answers that story 999 is gone
            // There is no assert: the test passes when the late failure for the dismissed sheet
            // raises nothing.
            Idle.settle();
        }
    }

    @Test
    public void aStoryDateGoesOutInAsciiDigitsOnABengaliPhone() throws Exception {
        Flows.logIn("01711111111", "pass1234");
        MainActivity main = Flows.openMain();
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so it is switched to Bengali only around
        // posting and restored in finally.
        Locale.setDefault(new Locale("bn"));
        try {
            // The community add-story sheet is posted with only a description, no title or photo.
            com.solrivo.blooddonors.ui.community.AddStoryBottomSheet.newInstance().show(main.getSupportFragmentManager(), "add");
            Dialog sheet = Flows.dialogWith(R.id.etStoryDesc);
            ((TextView) sheet.findViewById(R.id.etStoryDesc)).setText("Gave blood");
            sheet.findViewById(R.id.btnPostStory).performClick();
            Idle.until(() -> !sheet.isShowing());
        } finally {
            Locale.setDefault(locale);
        }
        JSONObject[] mine = new JSONObject[1];
        // The callbacks write into a one-element array because a lambda may only capture
        // effectively final locals; the wait then polls it.
        ApiService.getInstance(main).getMyStory(new AuthManager(main).getDonor().getId(), r -> mine[0] = r, e -> { });
        Idle.until(() -> mine[0] != null);
        // The stored date must equal today formatted as yyyy-MM-dd with US digits, whatever locale
        // was the default when the story was posted.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), mine[0].getJSONObject("story").getString("donationDate"));
    }

    @Test
    public void theOwnerDeletesTheirStoryByLongPress() throws Exception {
        sharedAndApproved();
        Flows.logIn("01711111111", "pass1234");
        MainActivity main = Flows.openMain();
        // The owner's long press on the story card asks for confirmation, which the next call
        // accepts.
        storyRow(main).findViewById(R.id.cardStory).performLongClick();
        Flows.confirm();
        // The empty layout showing means the only story on the page has been removed.
        Idle.until(() -> main.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLikeInTheDetailsSheetReachesTheServerAndAnEmptyCommentIsNotSent() throws Exception {
        sharedAndApproved();
        Flows.logIn("01722222222", "pass1234");
        MainActivity salma = Flows.openMain();
        storyRow(salma).findViewById(R.id.cardStory).performClick();
        // The details sheet opens on a plain click of the card and is recognised by its reactions
        // layout.
        Dialog details = Flows.dialogWith(R.id.layoutReactions);
        details.findViewById(R.id.btnStoryLike).performClick();
        Idle.until(() -> true);

        Dialog sheet = comments(storyRow(Flows.openMain()));
        // Send is clicked with the comment field left empty.
        sheet.findViewById(R.id.btnSendComment).performClick();
        Idle.until(() -> true);

        MainActivity again = Flows.openMain();
        View row = storyRow(again);
        // The like given in the details sheet must show as 1 on the list row of a new screen.
        Idle.until(() -> "1".equals(((TextView) row.findViewById(R.id.tvStoryLikeCount)).getText().toString()));
        assertEquals("মন্তব্য", ((TextView) row.findViewById(R.id.tvStoryCommentCount)).getText().toString()); // none yet
    }
}
