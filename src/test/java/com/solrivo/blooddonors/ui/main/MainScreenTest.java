/*
 * Robolectric tests of MainActivity's frame, each given a fresh main screen by open() before it
 * runs. They check four things: a drawer row navigates and takes the selected background, home
 * shows its empty states, a back press asks before finishing, and the support sheet refuses an
 * empty message.
 */
package com.solrivo.blooddonors.ui.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's frame: drawer, back, support sheet. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInTest {

    private MainActivity main;

    @Before
    public void open() {
        // JUnit runs this before each test, so no test sees drawer or dialog state left by
        // another.
        main = Flows.openMain();
    }

    @Test
    public void aDrawerRowNavigatesAndIsHighlighted() {
        View row = main.findViewById(R.id.drawerItemDeveloper);
        row.performClick();
        // The main looper is drained so the navigation posted by the click has run before the
        // destination is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(R.id.developerFragment, Flows.nav(main).getCurrentDestination().getId());
        // The developer page hides the bottom navigation card, and the clicked row's background is
        // created from bg_drawer_row_selected.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation_card).getVisibility());
        assertEquals(R.drawable.bg_drawer_row_selected, shadowOf(row.getBackground()).getCreatedFromResId());
    }

    @Test
    public void homeShowsWhatTheServerHas() {
        // The server starts empty here, so home has to reach both empty layouts: no recent posts
        // and no stories.
        com.solrivo.blooddonors.Idle.until(() -> main.findViewById(R.id.layoutNoRecentPosts).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.layoutNoStories).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backOnHomeAsksBeforeLeaving() {
        main.getOnBackPressedDispatcher().onBackPressed();
        // On home, back opens a bottom sheet instead of finishing; the sheet is the latest dialog
        // ShadowDialog recorded, and its confirm button finishes the activity.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.btnExitConfirm).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anEmptySupportMessageIsRefused() {
        main.findViewById(R.id.drawerItemSupport).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSupportActions).getVisibility());
        main.findViewById(R.id.tvNeedHelp).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // Send is pressed while the message field is still empty.
        sheet.findViewById(R.id.btnSupportSend).performClick();
        EditText message = sheet.findViewById(R.id.etSupportMessage);
        // The refusal shows up three ways: error_empty_message is set on the field, the sheet
        // stays open, and no activity is started.
        assertEquals(main.getString(R.string.error_empty_message), message.getError().toString());
        assertTrue(sheet.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
