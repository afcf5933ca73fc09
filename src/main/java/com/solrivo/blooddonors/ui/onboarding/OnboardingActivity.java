/*
 * Runs a three-page swipeable introduction and, once the user skips or finishes it, records a flag
 * in shared preferences and opens the main screen. onCreate sets up the window, then initViews
 * wires the buttons, then setupViewPager installs the adapter and a page callback that swaps Next
 * and Skip for Get Started on the last page. getPageLayouts is the single source of the page count
 * for both the adapter and the Next button. shouldShowOnboarding reads the same preference key
 * that finishOnboarding writes, so the screen is only offered until the user leaves it once.
 */
package com.solrivo.blooddonors.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.ui.BaseActivity;
import com.solrivo.blooddonors.ui.main.MainActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Onboarding screens shown on first app run.
 * Uses ViewPager2 with 3 pages; the last page shows the Get Started button.
 */
public class OnboardingActivity extends BaseActivity {

    /**
     * Shared by finishOnboarding and shouldShowOnboarding; changing either value makes the stored
     * flag unreadable and the onboarding appears again.
     */
    private static final String PREF_NAME = "app_prefs";
    private static final String KEY_ONBOARDING_SHOWN = "onboarding_shown";

    private ViewPager2 viewPager;
    private Button btnNext, btnSkip, btnGetStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws content behind the system bars with a transparent status bar colour.
        EdgeToEdge.enable(this, SystemBarStyle.dark(
                ContextCompat.getColor(this, android.R.color.transparent)));
        setContentView(R.layout.activity_onboarding);
        // Runs after EdgeToEdge.enable so its icon appearance is the one that stays in effect.
        setupStatusBar();

        // initViews must come first because the page callback in setupViewPager changes the
        // buttons it looks up.
        initViews();
        setupViewPager();
    }

    private void setupStatusBar() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
    }

    private void initViews() {
        viewPager = findViewById(R.id.onboardingViewPager);
        btnNext = findViewById(R.id.btnNext);
        btnSkip = findViewById(R.id.btnSkip);
        btnGetStarted = findViewById(R.id.btnGetStarted);

        btnNext.setOnClickListener(v -> {
            // With three pages, Next on index 0 or 1 moves one page forward; on index 2 it ends
            // the onboarding instead.
            int current = viewPager.getCurrentItem();
            if (current < getPageLayouts().size() - 1) {
                viewPager.setCurrentItem(current + 1);
            } else {
                finishOnboarding();
            }
        });

        btnSkip.setOnClickListener(v -> finishOnboarding());
        btnGetStarted.setOnClickListener(v -> finishOnboarding());
    }

    private void setupViewPager() {
        final List<Integer> layouts = getPageLayouts();
        OnboardingAdapter adapter = new OnboardingAdapter(layouts, this);
        viewPager.setAdapter(adapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // With three layouts the last index is 2; there Next and Skip are hidden and Get
                // Started is the only action shown.
                boolean isLastPage = position == layouts.size() - 1;
                btnNext.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
                btnSkip.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
                btnGetStarted.setVisibility(isLastPage ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Returns the ordered list of onboarding page layout IDs.
     */
    private List<Integer> getPageLayouts() {
        // Builds a new fixed-size list on each call, so the adapter and the Next button both see
        // the same three entries in the same order.
        return Arrays.asList(
                R.layout.onboarding_page1,
                R.layout.onboarding_page2,
                R.layout.onboarding_page3
        );
    }

    private void finishOnboarding() {
        // Mark onboarding as shown
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ONBOARDING_SHOWN, true)
                .apply();

        // Navigate to main activity
        Intent intent = new Intent(this, MainActivity.class);
        // Together with finish() below, this leaves MainActivity at the top and removes onboarding
        // from the back stack, so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Helper to check if onboarding should be shown.
     */
    public static boolean shouldShowOnboarding(Context ctx) {
        // Returns true while the flag is absent, for example on a fresh install, and false once
        // finishOnboarding has stored true.
        return !ctx.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getBoolean(KEY_ONBOARDING_SHOWN, false);
    }
}
