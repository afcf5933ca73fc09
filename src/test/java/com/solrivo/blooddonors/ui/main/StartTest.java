/*
 * Robolectric tests of the start sequence SplashActivity, LanguageSelectionActivity (started for a
 * result), OnboardingActivity and MainActivity. Each activity is built from the intent the one
 * before it started. What a later run remembers lives in the app_prefs shared preferences under
 * language and onboarding_shown. On a first run neither is set, so the splash asks for a language
 * before it plays. playSplash steps the looper frame by frame until the splash has started its
 * next screen, and firstRunUpToOnboarding chains the language choice and the replayed splash for
 * the two first-run tests.
 */
package com.solrivo.blooddonors.ui.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.ui.language.LanguageSelectionActivity;
import com.solrivo.blooddonors.ui.onboarding.OnboardingActivity;
import com.solrivo.blooddonors.ui.splash.SplashActivity;
import com.solrivo.blooddonors.utils.LanguageHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start as users see it: splash, language, onboarding, main. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTest {

    /** Plays the splash and returns what it starts next. */
    private static Intent playSplash(ActivityController<SplashActivity> splash) {
        // The loop advances 6000 ms in 16 ms steps (6000 / 16 = 375 steps), so the splash's
        // delayed posts and animations run in order, much as they would frame by frame.
        for (int ms = 0; ms < 6000; ms += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // This is null if the splash has not started anything by the 6000 ms mark.
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /** First run: choose a language; the splash then plays and opens onboarding. */
    private static Intent firstRunUpToOnboarding(int languageButton) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // On a first run the splash starts language selection for a result. That intent is used to
        // build the language activity, so it gets the same extras.
        Intent languageIntent = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        assertEquals(LanguageSelectionActivity.class.getName(), languageIntent.getComponent().getClassName());

        Activity language = Robolectric.buildActivity(LanguageSelectionActivity.class, languageIntent).setup().get();
        language.findViewById(languageButton).performClick();
        // A language is chosen and Continue pressed; the screen must then finish with RESULT_OK.
        language.findViewById(R.id.btnContinue).performClick();
        assertTrue(language.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());

        // The splash recreates itself on RESULT_OK (Robolectric can't recreate an activity that never set a
        // content view), so the recreated splash is built here.
        Intent next = playSplash(Robolectric.buildActivity(SplashActivity.class).setup());
        // With a language saved but onboarding not yet shown, the replayed splash leads to
        // onboarding.
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstRunGoesThroughLanguageAndOnboardingToMain() {
        Intent onboardingIntent = firstRunUpToOnboarding(R.id.radioEnglish);
        // Choosing radioEnglish saves the language code en.
        assertEquals("en", LanguageHelper.getSavedLanguage(RuntimeEnvironment.getApplication()));

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, onboardingIntent).setup().get();
        ViewPager2 pager = onboarding.findViewById(R.id.onboardingViewPager);
        // Two Next clicks move the pager from 0 to 2. At index 2, Next hides and Get started
        // shows.
        onboarding.findViewById(R.id.btnNext).performClick();
        onboarding.findViewById(R.id.btnNext).performClick();
        // The looper is drained so the pager's page changes have run before the index is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.btnGetStarted).getVisibility());
        assertEquals(View.GONE, onboarding.findViewById(R.id.btnNext).getVisibility());
        onboarding.findViewById(R.id.btnGetStarted).performClick();
        Intent mainIntent = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // The main screen opens on home with English drawer labels.
        assertEquals(R.id.homeFragment, Flows.nav(main).getCurrentDestination().getId());
        assertEquals("Home", ((TextView) main.findViewById(R.id.drawerItemHome).findViewById(R.id.tvDrawerLabel)).getText().toString());
    }

    @Test
    public void backOnTheLanguageScreenLeaves() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent languageIntent = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED is handed back to the splash, as a back press on the language screen
        // would do, and the splash then finishes instead of going on.
        shadowOf(splash.get()).receiveResult(languageIntent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void aLaterRunGoesStraightToMain() {
        // commit() writes synchronously, so the splash built next reads both values.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit()
                .putString("language", "en").putBoolean("onboarding_shown", true).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // With both values saved, no language screen is asked for, and the played splash goes
        // straight to MainActivity.
        assertNull(shadowOf(splash.get()).getNextStartedActivityForResult());
        assertEquals(MainActivity.class.getName(), playSplash(splash).getComponent().getClassName());
    }

    @Test
    public void choosingBengaliShowsBengaliStrings() {
        Intent onboardingIntent = firstRunUpToOnboarding(R.id.radioBengali);
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, onboardingIntent).setup().get();
        // After Bengali is chosen, both the onboarding Next button and the drawer's Home label
        // must come from Bengali resources.
        assertEquals("পরবর্তী", ((TextView) onboarding.findViewById(R.id.btnNext)).getText().toString());
        onboarding.findViewById(R.id.btnSkip).performClick();
        Intent mainIntent = shadowOf(onboarding).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertEquals("হোম", ((TextView) main.findViewById(R.id.drawerItemHome).findViewById(R.id.tvDrawerLabel)).getText().toString());
    }

    @Test
    public void skipLeavesOnboardingForGood() {
        // Only the language is saved. onboarding_shown is unset, so shouldShowOnboarding starts
        // out true.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().putString("language", "en").commit();
        assertTrue(OnboardingActivity.shouldShowOnboarding(RuntimeEnvironment.getApplication()));
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.btnSkip).getVisibility());
        onboarding.findViewById(R.id.btnSkip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
        // After a skip, shouldShowOnboarding stays false, so later runs pass over onboarding.
        assertTrue(!OnboardingActivity.shouldShowOnboarding(RuntimeEnvironment.getApplication()));
    }
}
