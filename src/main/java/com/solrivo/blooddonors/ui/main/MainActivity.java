/*
 * Hosts the app's single-activity shell. After an onboarding check, it ties a Navigation component
 * NavController to the toolbar, a bottom navigation bar and a custom drawer built from plain row
 * views instead of a menu. Drawer rows, the bottom bar, the notification icon and tapped push
 * notifications all move forward through the shared options from buildNavOpts, so each jump pops
 * back to home first and never stacks a duplicate on top. Login state from AuthManager drives the
 * drawer's login/logout row, the admin section and the unread badge, and it is re-read on resume,
 * after a successful login and after logout. The drawer's support rows open a bottom sheet whose
 * message is handed to WhatsApp as a prefilled link.
 */
package com.solrivo.blooddonors.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.BaseActivity;
import com.solrivo.blooddonors.ui.auth.ForgotPasswordActivity;
import com.solrivo.blooddonors.ui.auth.LoginActivity;
import com.solrivo.blooddonors.ui.home.OnRefreshRequestedListener;
import com.solrivo.blooddonors.ui.onboarding.OnboardingActivity;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.ThemeHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    private AppBarConfiguration appBarConfig;
    private DrawerLayout drawerLayout;
    private NavController navController;
    private AuthManager authManager;
    private Toolbar toolbar;

    // ── Badge ────────────────────────────────────────────────────────────────
    private TextView notifBadge;
    /**
     * Main-looper handler whose pending callbacks and messages are all removed in onPause.
     */
    private final Handler badgeHandler = new Handler(Looper.getMainLooper());

    /**
     * Drawer views found by bindDrawerRows; any may be null if the layout lacks that id, which is
     * why each use goes through a null check, setupRow or click.
     */
    private View drawerItemAbout;
    private View drawerItemAdmin;
    private View drawerItemAuth;
    private View drawerItemCommittee;
    private View drawerItemCommunity;
    private View drawerItemDeveloper;
    private View drawerItemDonors;
    private View drawerItemEmergency;
    private View drawerItemHome;
    private View drawerItemPosts;
    private View drawerItemPrivacy;
    private View drawerItemSettings;
    private View drawerItemStory;
    private View drawerItemSupport;
    private View drawerItemTerms;
    private View drawerSectionAdmin;
    private View layoutSupportActions;
    private View tvAccountDeletion;
    private View tvBugReport;
    private View tvChangeEmail;
    private View tvChangePhone;
    private View tvEmailVerification;
    private View tvForgotPassword;
    private View tvNeedHelp;
    private View tvReportSomeone;

    // ── Selected state tracking ──────────────────────────────────────────────
    private final Map<Integer, View> destinationToRow = new HashMap<>();
    /**
     * The drawer row currently styled as selected, kept so the next highlight can un-style it;
     * null when the current destination has no row. While its sub-actions are expanded, the
     * support row holds this slot instead of the page's row.
     */
    private View currentSelectedRow = null;
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. Only a RESULT_OK return from LoginActivity refreshes the
     * drawer, badge and home content; a cancelled login changes nothing.
     */
    private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            refreshDrawerAuthState();
            refreshAdminDrawerVisibility();
            refreshUserDrawerVisibility();
            pollUnreadCount();
            triggerHomeFragmentRefresh();
        }
    });
    /**
     * Kept so a quick second tap while a support sheet is already showing is ignored instead of
     * opening another sheet.
     */
    private BottomSheetDialog activeSupportSheet = null;
    /**
     * Same guard for the exit confirmation sheet, checked in showExitBottomSheet.
     */
    private BottomSheetDialog exitSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── Onboarding ───────────────────────────────────────────────────────
        if (OnboardingActivity.shouldShowOnboarding(this)) {
            // When onboarding is still due, the activity hands off and finishes before any layout
            // or navigation setup, so every field set below stays null on that path.
            Intent onboardingIntent = new Intent(this, OnboardingActivity.class);
            onboardingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(onboardingIntent);
            finish();
            return;
        }

        // The saved theme and edge-to-edge drawing are set before the layout is inflated; with
        // edge-to-edge on, the insets listener below has to pad the bars by hand.
        ThemeHelper.applyTheme(ThemeHelper.getSavedTheme(this));
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));
        setContentView(R.layout.activity_main);

        authManager = new AuthManager(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

        // If the host fragment is missing, setup stops here and navController stays null;
        // openNotificationFromIntent checks for that case.
        if (navHostFragment == null) {
            return;
        }

        navController = navHostFragment.getNavController();

        // Back first closes an open drawer, then on home asks for confirmation through the exit
        // sheet. Anywhere else the callback turns itself off for a single dispatch so the next
        // handler, or the activity's default, takes the press, then turns itself back on to catch
        // the next one.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() == R.id.homeFragment) {
                    showExitBottomSheet();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Destinations that show the drawer icon instead of Up, and the only ones where the bottom
        // bar stays visible.
        Set<Integer> topLevelDestinations = new HashSet<>();
        topLevelDestinations.add(R.id.homeFragment);
        topLevelDestinations.add(R.id.donorsFragment);
        topLevelDestinations.add(R.id.emergencyFragment);
        topLevelDestinations.add(R.id.postsFragment);
        topLevelDestinations.add(R.id.profileFragment);

        // setOpenableLayout links the toolbar's navigation icon to the drawer on these top-level
        // destinations.
        appBarConfig = new AppBarConfiguration.Builder(topLevelDestinations).setOpenableLayout(drawerLayout).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfig);

        bindDrawerRows();
        refreshDrawerAuthState();
        refreshAdminDrawerVisibility();
        refreshUserDrawerVisibility();

        // Insets are applied by hand. The top inset pads the app bar, the bottom inset lifts the
        // floating bottom bar card, and the left and right insets pad the root. For example, a
        // 48px navigation bar with a 16px floating_nav_margin gives the card a 64px bottom margin.
        // Returning CONSUMED stops child views from receiving the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            View appBarLayout = findViewById(R.id.app_bar_layout);
            if (appBarLayout != null) {
                appBarLayout.setPadding(0, systemBars.top, 0, 0);
            }

            View bottomNavCard = findViewById(R.id.bottom_navigation_card);
            if (bottomNavCard != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomNavCard.getLayoutParams();
                params.bottomMargin = systemBars.bottom + getResources().getDimensionPixelSize(R.dimen.floating_nav_margin);
                bottomNavCard.setLayoutParams(params);
            }

            v.setPadding(systemBars.left, 0, systemBars.right, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // Home gets the styled app_name title; every other destination shows its label, or
            // app_name when it has none.
            int destId = destination.getId();

            if (destId == R.id.homeFragment) {
                setHomeToolbarStyle(true);
            } else {
                if (getSupportActionBar() != null) {
                    CharSequence title = destination.getLabel();
                    getSupportActionBar().setTitle(title != null ? title : getString(R.string.app_name));
                }
                // Runs after the title is set, since it recolours the title it reads.
                setHomeToolbarStyle(false);
            }

            // Hides the bottom bar card on any destination that isn't top-level.
            // invalidateOptionsMenu re-runs onCreateOptionsMenu, which rebinds notifBadge and
            // polls the unread count again, so every destination change triggers one badge
            // request.
            boolean isTopLevel = topLevelDestinations.contains(destination.getId());
            findViewById(R.id.bottom_navigation_card).setVisibility(isTopLevel ? View.VISIBLE : View.GONE);
            invalidateOptionsMenu();

            // Highlight correct drawer row
            highlightDrawerRow(destination.getId());
        });

        // setupWithNavController installs its own item listener, and the one set next replaces it.
        // Selection is therefore handled here, while the checked item is still kept in sync by the
        // destination listener that setup added.
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        NavigationUI.setupWithNavController(bottomNav, navController);

        bottomNav.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            // -1 when there is no current destination; no menu item id matches it, so navigation
            // proceeds. Reselecting the tab already shown does nothing, so its screen isn't
            // reloaded.
            int currentDestId = navController.getCurrentDestination() != null ? navController.getCurrentDestination().getId() : -1;
            if (itemId == currentDestId) {
                return true;
            }
            navController.navigate(itemId, null, buildNavOpts());
            return true;
        });

        // Replaces the click handling that setupActionBarWithNavController installed: on top-level
        // destinations it opens the drawer, elsewhere it navigates up.
        toolbar.setNavigationOnClickListener(v -> {
            if (navController.getCurrentDestination() != null && appBarConfig.getTopLevelDestinations().contains(navController.getCurrentDestination().getId())) {
                drawerLayout.openDrawer(GravityCompat.START);
            } else {
                navController.navigateUp();
            }
        });

        // Handles a notification tap that launched the activity; onNewIntent covers taps that
        // arrive while it already exists.
        openNotificationFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        openNotificationFromIntent(intent);
    }

    /**
     * A tapped push notification (MyFirebaseMessagingService) carries navigate_to and the
     * notification as JSON: that notification's view opens.
     */
    private void openNotificationFromIntent(Intent intent) {
        // Any other intent, including a normal launch without navigate_to, is ignored. The JSON
        // string is passed on unparsed as the notification_json argument.
        if (navController == null || !"notification_view".equals(intent.getStringExtra("navigate_to"))) return;
        Bundle args = new Bundle();
        args.putString("notification_json", intent.getStringExtra("notification_json"));
        navController.navigate(R.id.notificationViewFragment, args, buildNavOpts());
    }

    // ── Highlight row ────────────────────────────────────────────────────────

    private void highlightDrawerRow(int destinationId) {
        // Un-styles the previous row before styling the new one, so at most one row looks
        // selected. Destinations missing from destinationToRow, such as the notifications or
        // profile screens, leave no row highlighted.
        if (currentSelectedRow != null) {
            setRowSelected(currentSelectedRow, false);
        }

        View row = destinationToRow.get(destinationId);
        if (row != null) {
            setRowSelected(row, true);
            currentSelectedRow = row;
        } else {
            currentSelectedRow = null;
        }
    }

    /**
     * Selection is shown by three things: the row background, the icon pill background, and the
     * label's typeface plus its selected flag.
     */
    private void setRowSelected(@Nullable View row, boolean selected) {
        if (row == null) {
            return;
        }
        // 1. Row Background
        row.setBackgroundResource(selected ? R.drawable.bg_drawer_row_selected : R.drawable.bg_drawer_row_ripple);

        // 2. Icon Background Pill
        View iconBg = row.findViewById(R.id.flIconBg);
        if (iconBg != null) {
            iconBg.setBackgroundResource(selected ? R.drawable.bg_drawer_icon_pill_selected : R.drawable.bg_drawer_icon_pill);
        }

        // 3. Text Color & Style
        TextView label = row.findViewById(R.id.tvDrawerLabel);
        if (label != null) {
            label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // The text colour comes from the XML color selector, which follows the selected state
            label.setTextColor(ContextCompat.getColorStateList(this, R.color.drawer_text_selector));
            label.setSelected(selected);
        }
    }

    // ── Row binding ──────────────────────────────────────────────────────────

    private void bindDrawerRows() {
        // Must run after setContentView and after navController is set, since it ends by
        // highlighting the current destination's row.
        drawerSectionAdmin = findViewById(R.id.drawerSectionAdmin);
        drawerItemAdmin = findViewById(R.id.drawerItemAdmin);
        drawerItemHome = findViewById(R.id.drawerItemHome);
        drawerItemDonors = findViewById(R.id.drawerItemDonors);
        drawerItemPosts = findViewById(R.id.drawerItemPosts);
        drawerItemEmergency = findViewById(R.id.drawerItemEmergency);
        drawerItemStory = findViewById(R.id.drawerItemStory);
        drawerItemSupport = findViewById(R.id.drawerItemSupport);
        drawerItemCommittee = findViewById(R.id.drawerItemCommittee);
        drawerItemSettings = findViewById(R.id.drawerItemSettings);
        drawerItemAbout = findViewById(R.id.drawerItemAbout);
        drawerItemCommunity = findViewById(R.id.drawerItemCommunity);
        drawerItemDeveloper = findViewById(R.id.drawerItemDeveloper);
        drawerItemPrivacy = findViewById(R.id.drawerItemPrivacy);
        drawerItemTerms = findViewById(R.id.drawerItemTerms);
        drawerItemAuth = findViewById(R.id.drawerItemAuth);
        layoutSupportActions = findViewById(R.id.layoutSupportActions);
        tvChangePhone = findViewById(R.id.tvChangePhone);
        tvChangeEmail = findViewById(R.id.tvChangeEmail);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);
        tvBugReport = findViewById(R.id.tvBugReport);
        tvNeedHelp = findViewById(R.id.tvNeedHelp);
        tvAccountDeletion = findViewById(R.id.tvAccountDeletion);
        tvEmailVerification = findViewById(R.id.tvEmailVerification);
        tvReportSomeone = findViewById(R.id.tvReportSomeone);

        // Each row's icon and label are filled in here; a row missing from the layout is skipped
        // by setupRow.
        setupRow(tvChangePhone, R.drawable.ic_phone, R.string.drawer_change_phone);
        setupRow(tvChangeEmail, R.drawable.ic_email, R.string.drawer_change_email);
        setupRow(tvForgotPassword, R.drawable.ic_lock, R.string.drawer_forgot_password);
        setupRow(tvEmailVerification, R.drawable.ic_email_verify, R.string.drawer_email_verification_problem);
        setupRow(tvBugReport, R.drawable.ic_report, R.string.drawer_feature_suggestion);
        setupRow(tvNeedHelp, R.drawable.ic_help, R.string.drawer_general_support);
        setupRow(tvAccountDeletion, R.drawable.ic_delete, R.string.drawer_delete_account_request);
        setupRow(tvReportSomeone, R.drawable.ic_report_someone, R.string.drawer_report_someone);

        setupRow(drawerItemAdmin, R.drawable.ic_admin, R.string.drawer_admin_panel);
        setupRow(drawerItemHome, R.drawable.ic_home, R.string.drawer_home);
        setupRow(drawerItemDonors, R.drawable.ic_donors, R.string.nav_donors);
        setupRow(drawerItemPosts, R.drawable.ic_posts, R.string.nav_posts);
        setupRow(drawerItemEmergency, R.drawable.ic_emergency_nav, R.string.nav_emergency);
        setupRow(drawerItemStory, R.drawable.ic_eye, R.string.nav_story);
        setupRow(drawerItemSupport, R.drawable.ic_support, R.string.drawer_account_support);
        setupRow(drawerItemCommittee, R.drawable.ic_committee, R.string.drawer_committee);
        setupRow(drawerItemSettings, R.drawable.ic_settings, R.string.drawer_settings);
        setupRow(drawerItemAbout, R.drawable.ic_info, R.string.drawer_about_app);
        setupRow(drawerItemCommunity, R.drawable.ic_community, R.string.drawer_community);
        setupRow(drawerItemDeveloper, R.drawable.ic_developer, R.string.drawer_developer);
        setupRow(drawerItemPrivacy, R.drawable.ic_privacy, R.string.drawer_privacy_policy);
        setupRow(drawerItemTerms, R.drawable.ic_terms, R.string.terms_title);

        // Keys are navigation destination ids. A row whose destination isn't listed still
        // navigates but is never highlighted, which is why the support and auth rows don't appear
        // here.
        destinationToRow.put(R.id.homeFragment, drawerItemHome);
        destinationToRow.put(R.id.donorsFragment, drawerItemDonors);
        destinationToRow.put(R.id.postsFragment, drawerItemPosts);
        destinationToRow.put(R.id.emergencyFragment, drawerItemEmergency);
        destinationToRow.put(R.id.recentDonationStoriesFragment, drawerItemStory);
        destinationToRow.put(R.id.settingsFragment, drawerItemSettings);
        destinationToRow.put(R.id.aboutFragment, drawerItemAbout);
        destinationToRow.put(R.id.communityFragment, drawerItemCommunity);
        destinationToRow.put(R.id.developerFragment, drawerItemDeveloper);
        destinationToRow.put(R.id.nav_committee, drawerItemCommittee);
        destinationToRow.put(R.id.privacyFragment, drawerItemPrivacy);
        destinationToRow.put(R.id.termsFragment, drawerItemTerms);
        destinationToRow.put(R.id.adminPanelFragment, drawerItemAdmin);

        // click() closes the drawer before running each action.
        click(drawerItemHome, () -> navigateDrawerItem(R.id.homeFragment));
        click(drawerItemDonors, () -> navigateDrawerItem(R.id.donorsFragment));
        click(drawerItemPosts, () -> navigateDrawerItem(R.id.postsFragment));
        click(drawerItemEmergency, () -> navigateDrawerItem(R.id.emergencyFragment));
        click(drawerItemStory, () -> navigateDrawerItem(R.id.recentDonationStoriesFragment));
        click(drawerItemSettings, () -> navigateDrawerItem(R.id.settingsFragment));
        click(drawerItemAbout, () -> navigateDrawerItem(R.id.aboutFragment));
        click(drawerItemCommunity, () -> navigateDrawerItem(R.id.communityFragment));
        click(drawerItemDeveloper, () -> navigateDrawerItem(R.id.developerFragment));
        click(drawerItemCommittee, () -> navigateDrawerItem(R.id.nav_committee));
        click(drawerItemPrivacy, () -> navigateDrawerItem(R.id.privacyFragment));
        click(drawerItemTerms, () -> navigateDrawerItem(R.id.termsFragment));
        click(drawerItemAdmin, () -> navigateDrawerItem(R.id.adminPanelFragment));
        click(drawerItemAuth, this::handleDrawerAuthAction);
        // Forgot password opens a separate activity instead of a navigation destination, so the
        // back stack and drawer highlight are untouched.
        click(tvForgotPassword, () -> {
            Intent intent = new Intent(MainActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
        });

        // Wired directly instead of through click(), so tapping it keeps the drawer open.
        // Visibility is read before animating. Expanding moves the selected style from the page's
        // row to the support row. Collapsing un-styles it and restores the highlight for the
        // current destination.
        if (drawerItemSupport != null && layoutSupportActions != null) {
            drawerItemSupport.setOnClickListener(v -> {
                boolean willShow = layoutSupportActions.getVisibility() != View.VISIBLE;
                if (willShow) {
                    animateSupportActions(true);
                    // ✅ Support row active করো
                    if (currentSelectedRow != null) {
                        setRowSelected(currentSelectedRow, false);
                    }
                    setRowSelected(drawerItemSupport, true);
                    currentSelectedRow = drawerItemSupport;
                } else {
                    animateSupportActions(false);
                    // ✅ Support row নিষ্ক্রিয় করো এবং current page highlight করো
                    setRowSelected(drawerItemSupport, false);
                    if (navController.getCurrentDestination() != null) {
                        highlightDrawerRow(navController.getCurrentDestination().getId());
                    }
                }
            });
        }

        // ✅ Individual support click handlers
        if (tvChangePhone != null)
            tvChangePhone.setOnClickListener(v -> showSupportBottomSheet(getString(R.string.bs_title_change_phone), getString(R.string.bs_hint_change_phone), getString(R.string.drawer_change_phone), R.drawable.ic_phone));
        // Like the phone row, each of these passes a title, a hint, its own drawer label as the
        // message subject, and an icon. They bypass click(), so the drawer stays open under the
        // sheet.
        if (tvChangeEmail != null)
            tvChangeEmail.setOnClickListener(v -> showSupportBottomSheet(getString(R.string.bs_title_change_email), getString(R.string.bs_hint_change_email), getString(R.string.drawer_change_email), R.drawable.ic_email));
        if (tvBugReport != null)
            tvBugReport.setOnClickListener(v -> showSupportBottomSheet(getString(R.string.bs_title_bug_report), getString(R.string.bs_hint_bug_report), getString(R.string.drawer_feature_suggestion), R.drawable.ic_report));
        if (tvNeedHelp != null)
            tvNeedHelp.setOnClickListener(v -> showSupportBottomSheet(getString(R.string.bs_title_general_support), getString(R.string.bs_hint_general_support), getString(R.string.drawer_general_support), R.drawable.ic_help));
        if (tvAccountDeletion != null)
            tvAccountDeletion.setOnClickListener(v -> showSupportBottomSheet(getString(R.string.bs_title_account_deletion), getString(R.string.bs_hint_account_deletion), getString(R.string.drawer_delete_account_request), R.drawable.ic_delete));
        if (tvEmailVerification != null)
            tvEmailVerification.setOnClickListener(v -> showSupportBottomSheet(getString(R.string.bs_title_email_verification), getString(R.string.bs_hint_email_verification), getString(R.string.drawer_email_verification_problem), R.drawable.ic_email_verify));
        if (tvReportSomeone != null)
            tvReportSomeone.setOnClickListener(v -> showSupportBottomSheet(getString(R.string.bs_title_report_someone), getString(R.string.bs_hint_report_someone), getString(R.string.drawer_report_someone), R.drawable.ic_report_someone));

        // Initial highlight
        if (navController.getCurrentDestination() != null) {
            // Highlights the start destination right away, because bindDrawerRows runs before the
            // destination listener is added.
            highlightDrawerRow(navController.getCurrentDestination().getId());
        }
    }

    // ── Setup Row ────────────────────────────────────────────────────────────

    private void setupRow(@Nullable View itemView, @DrawableRes int iconRes, @StringRes int labelRes) {
        // Fills the ivDrawerIcon and tvDrawerLabel children; a row lacking one of them is only
        // partly filled, and a null row is skipped. refreshDrawerAuthState also reuses it to swap
        // the auth row's icon and label.
        if (itemView == null) {
            return;
        }
        ImageView icon = itemView.findViewById(R.id.ivDrawerIcon);
        TextView label = itemView.findViewById(R.id.tvDrawerLabel);
        if (icon != null) {
            icon.setImageResource(iconRes);
        }
        if (label != null) {
            label.setText(labelRes);
        }
    }

    /**
     * Closes the drawer before running the action, so navigation starts while the drawer slides
     * shut. Null views are skipped because their ids may be absent from the layout.
     */
    private void click(@Nullable View view, @NonNull Runnable action) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            action.run();
        });
    }

    /**
     * Logged in: shows a custom logout confirmation. Logged out: opens LoginActivity through
     * loginLauncher, whose OK result refreshes the drawer, badge and home content.
     */
    private void handleDrawerAuthAction() {
        if (authManager != null && authManager.isLoggedIn()) {
            // Logout confirmation dialog
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_logout, null);

            AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create();

            if (dialog.getWindow() != null) {
                // A transparent window background leaves only the inflated dialog_logout layout's
                // own background visible.
                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            }

            dialogView.findViewById(R.id.btnLogoutConfirm).setOnClickListener(v -> {
                dialog.dismiss();
                // The session is cleared first so the refresh calls that follow see the logged-out
                // state. The badge is zeroed directly because no poll runs here. The back stack is
                // popped to home, keeping home, and the primary fragment is then asked to reload.
                authManager.clearSession();
                refreshDrawerAuthState();
                refreshAdminDrawerVisibility();
                refreshUserDrawerVisibility();
                updateBadge(0);
                Toast.makeText(MainActivity.this, getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                navController.popBackStack(R.id.homeFragment, false);
                triggerHomeFragmentRefresh();
            });

            dialogView.findViewById(R.id.btnLogoutCancel).setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        } else {
            loginLauncher.launch(new Intent(MainActivity.this, LoginActivity.class));
        }
    }
    private void showExitBottomSheet() {
        // Ignores a repeat back press while the exit sheet is already open.
        if (exitSheet != null && exitSheet.isShowing()) return;

        View sheetView = LayoutInflater.from(this)
                .inflate(R.layout.bottomsheet_exit, null);

        exitSheet = new BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme);
        exitSheet.setContentView(sheetView);
        // Opened fully expanded so both buttons are visible without dragging.
        exitSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        sheetView.findViewById(R.id.btnExitCancel)
                .setOnClickListener(v -> exitSheet.dismiss());

        sheetView.findViewById(R.id.btnExitConfirm)
                .setOnClickListener(v -> {
                    exitSheet.dismiss();
                    // finishAffinity finishes this activity and those below it in the task that
                    // share its affinity.
                    finishAffinity(); // সব activity বন্ধ করে app exit
                });

        exitSheet.show();
    }

    private void triggerHomeFragmentRefresh() {
        // Looks the nav host up again instead of keeping a reference. Its primary navigation
        // fragment is the destination on screen, and only a fragment implementing
        // OnRefreshRequestedListener gets the callback; any other fragment is left alone.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        if (navHostFragment == null) return;

        Fragment primaryFragment = navHostFragment.getChildFragmentManager()
                .getPrimaryNavigationFragment();

        if (primaryFragment instanceof OnRefreshRequestedListener) {
            ((OnRefreshRequestedListener) primaryFragment).onRefreshRequested();
        }
    }

    private void refreshDrawerAuthState() {
        if (drawerItemAuth == null) return;

        boolean isLoggedIn = authManager != null && authManager.isLoggedIn();
        // Icons come from the platform's android.R.drawable set, and labels switch between logout
        // and login.
        setupRow(drawerItemAuth, isLoggedIn ? android.R.drawable.ic_lock_power_off : android.R.drawable.ic_input_add, isLoggedIn ? R.string.drawer_logout : R.string.drawer_login);
    }

    private void refreshAdminDrawerVisibility() {
        // Shown only when there is a logged-in session, a stored user and that user is an admin;
        // any missing piece hides the section.
        boolean isAdmin = authManager != null && authManager.isLoggedIn() && authManager.getUser() != null && authManager.getUser().isAdmin();

        if (drawerSectionAdmin != null) {
            drawerSectionAdmin.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshUserDrawerVisibility() {
        // Applies the same condition to the same admin section as refreshAdminDrawerVisibility, so
        // calling both leaves one result.
        boolean shouldShow = authManager != null && authManager.isLoggedIn() && authManager.getUser() != null && authManager.getUser().isAdmin();

        if (drawerSectionAdmin != null) {
            drawerSectionAdmin.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    private void setHomeToolbarStyle(boolean isHome) {
        // Style the first TextView in the toolbar (the title)
        if (toolbar == null) return;

        // Only the first TextView child is styled, because the loop breaks after it. On home the
        // text is replaced with a coloured copy of app_name whatever the label says. Elsewhere the
        // home background, bold style and padding are reset, and the action bar's current title is
        // recoloured by replacing the text with a span-carrying copy.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                if (isHome) {
                    tv.setBackgroundResource(R.drawable.bg_toolbar_title_home);
                    tv.setTypeface(null, Typeface.BOLD);
                    // Gold title colour
                    String fullTitle = getString(R.string.app_name);
                    android.text.SpannableString spannableString = new android.text.SpannableString(fullTitle);
                    spannableString.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("#F2C55C")), 0, fullTitle.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(spannableString);
                } else {
                    tv.setBackground(null);
                    tv.setTypeface(null, Typeface.NORMAL);
                    tv.setPadding(0, 0, 0, 0);

                    // With no action bar the title is the empty string, so the TextView ends up
                    // showing an empty span.
                    CharSequence title = (getSupportActionBar() != null) ? getSupportActionBar().getTitle() : "";
                    if (title != null) {
                        android.text.SpannableString spannableString = new android.text.SpannableString(title);
                        spannableString.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("#F2C55C")), 0, spannableString.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.setText(spannableString);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after every invalidateOptionsMenu, which happens on each destination change.
        // Each run inflates a new badge action view, rebinds notifBadge to it and refills it with
        // a fresh poll.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        MenuItem notifItem = menu.findItem(R.id.action_notification);
        if (notifItem != null) {
            notifItem.setActionView(R.layout.toolbar_notification_badge);

            View actionView = notifItem.getActionView();
            if (actionView != null) {
                notifBadge = actionView.findViewById(R.id.tvBadgeCount);
                // The custom action view receives the clicks, so notification navigation is wired
                // here as well as in onOptionsItemSelected.
                actionView.setOnClickListener(v -> navigateDrawerItem(R.id.notificationsFragment));

                pollUnreadCount();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_notification) {
            navigateDrawerItem(R.id.notificationsFragment);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void pollUnreadCount() {
        // A single request, not a repeating loop; it is called on resume, after login and on each
        // menu rebuild. A logged-out user, or one without a donor profile, gets the badge hidden
        // and no request is made. The id sent is the donor profile's id, not the user's.
        if (authManager == null || !authManager.isLoggedIn()) {
            updateBadge(0);
            return;
        }
        User user = authManager.getUser();
        if (user == null || user.getDonorProfile() == null) {
            updateBadge(0);
            return;
        }

        // A missing count field reads as 0 and hides the badge; a failed request only logs and
        // leaves the badge as it was.
        ApiService.getInstance(this).getUnreadCount(user.getDonorProfile().getId(), json -> updateBadge(json.optInt("count", 0)), error -> Log.w(TAG, "Badge poll error: " + error));
    }

    private void updateBadge(int count) {
        // notifBadge is null until the menu is built, so a count arriving earlier is dropped;
        // building the menu polls again. Example: 5 shows "5", 150 shows "99+", and 0 or a
        // negative count hides the badge.
        if (notifBadge == null) return;
        if (count > 0) {
            notifBadge.setVisibility(View.VISIBLE);
            notifBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            notifBadge.setVisibility(View.GONE);
        }
    }

    private void navigateDrawerItem(int destinationId) {
        // Used for drawer rows and the notification icon, so they share the bottom bar's
        // animations and back-stack rules.
        navController.navigate(destinationId, null, buildNavOpts());
    }

    private NavOptions buildNavOpts() {
        // Built fresh on each call. popUpTo home, not inclusive, clears everything above home
        // before the push. For example, home→donors→settings leaves home and settings, so back
        // from settings returns home. launchSingleTop stops a second copy of the destination
        // already on top, for example when navigating home from home.
        return new NavOptions.Builder().setEnterAnim(R.anim.slide_in_right_fade).setExitAnim(R.anim.slide_out_left_fade).setPopEnterAnim(R.anim.slide_in_left_fade).setPopExitAnim(R.anim.slide_out_right_fade).setLaunchSingleTop(true).setPopUpTo(R.id.homeFragment, false).build();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Given appBarConfig, navigateUp opens the drawer on top-level destinations and pops
        // elsewhere. The superclass runs only when the NavController can't handle Up.
        return NavigationUI.navigateUp(navController, appBarConfig) || super.onSupportNavigateUp();
    }

    @Override
    protected void onResume() {
        // Auth state and the badge are re-read on every resume, so login or logout done while
        // another activity was in front shows here.
        super.onResume();
        refreshDrawerAuthState();
        refreshAdminDrawerVisibility();
        refreshUserDrawerVisibility();
        pollUnreadCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending callbacks or messages on badgeHandler while the activity is paused.
        badgeHandler.removeCallbacksAndMessages(null);
    }

    private void showSupportBottomSheet(String title, String hint, String subject, int iconRes) {
        // ✅ দ্বিতীয়বার দ্রুত ট্যাপ করলে যেন দুইটা sheet না খোলে
        if (activeSupportSheet != null && activeSupportSheet.isShowing()) return;

        activeSupportSheet = new BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.bottomsheet_support_input, null);
        activeSupportSheet.setContentView(view);

        ImageView ivIcon = view.findViewById(R.id.ivSupportIcon);
        TextView tvTitle = view.findViewById(R.id.tvSupportTitle);
        EditText etMessage = view.findViewById(R.id.etSupportMessage);
        View btnCancel = view.findViewById(R.id.btnSupportCancel);
        View btnSend = view.findViewById(R.id.btnSupportSend);

        // The icon, title and hint come from the tapped row; the subject is kept in the send
        // handler's closure for the outgoing text.
        ivIcon.setImageResource(iconRes);
        tvTitle.setText(title);
        etMessage.setHint(hint);

        activeSupportSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        btnCancel.setOnClickListener(v -> activeSupportSheet.dismiss());
        btnSend.setOnClickListener(v -> {
            String msg = etMessage.getText().toString().trim();
            // Blank or whitespace-only input keeps the sheet open with an error on the field; only
            // a non-empty trimmed message is sent.
            if (msg.isEmpty()) {                         // ✅ Empty validation
                etMessage.setError(getString(R.string.error_empty_message));
                etMessage.requestFocus();
                return;
            }
            // Dismissed before leaving for the messaging app, so the sheet isn't still open on
            // return.
            activeSupportSheet.dismiss();
            sendSupportWhatsApp(subject, msg);
        });

        activeSupportSheet.show();
    }

    private void sendSupportWhatsApp(String subject, String message) {
        // Logged-out users send empty user fields.
        String name = "", phone = "", email = "", uid = "";

        if (authManager != null && authManager.isLoggedIn() && authManager.getUser() != null) {
            User u = authManager.getUser();
            name = u.getName();
            phone = u.getPhone();
            email = u.getEmail();
            // The user's own id is sent here, whereas pollUnreadCount uses the donor profile's id.
            // A null getter value prints as "null" through string concatenation.
            uid = String.valueOf(u.getId());
        }

        // Produces a subject line, then User, Phone, Email and UserID lines, a dashed separator, a
        // blank line and the message.
        String text = subject + "\nUser: " + name + "\nPhone: " + phone + "\nEmail: " + email + "\nUserID: " + uid + "\n-----\n\nMessage: " + message;

        // Uri.encode percent-encodes the newlines, spaces and symbols, so the whole text fits in
        // the link's text query parameter.
        String wa = "https://wa.me/0000000000?text=" + Uri.encode(text);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(wa));
        // Any failure to start the view intent, such as no app handling the link, is caught and
        // only shows a toast.
        try {
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dialog form of the support flow: it sends whatever is typed, trimmed, with no empty check,
     * and takes no icon.
     */
    private void showSupportInputDialog(String title, String hint, String subject) {

        EditText input = new EditText(this);
        input.setHint(hint);

        new AlertDialog.Builder(this).setTitle(title).setView(input).setPositiveButton("Send", (d, w) -> {

            String message = input.getText().toString().trim();

            sendSupportWhatsApp(subject, message);

        }).setNegativeButton("Cancel", null).show();
    }

    private void animateSupportActions(boolean show) {
        // The pivot sits at the top, so the list unfolds downward and folds up toward the support
        // row.
        if (layoutSupportActions == null) return;

        layoutSupportActions.setPivotY(0f);

        if (show) {
            // Showing sets VISIBLE with zero alpha and scale, then grows to full size over 320 ms
            // with deceleration.
            layoutSupportActions.setVisibility(View.VISIBLE);
            layoutSupportActions.setAlpha(0f);
            layoutSupportActions.setScaleY(0f);
            layoutSupportActions.animate().scaleY(1f).alpha(1f).setDuration(320).setInterpolator(new DecelerateInterpolator()).start();
        } else {
            // Hiding shrinks and fades over 260 ms with acceleration, then sets GONE and restores
            // alpha and scale to 1, so a later show or plain visibility change starts from normal
            // values.
            layoutSupportActions.animate().scaleY(0f).alpha(0f).setDuration(260).setInterpolator(new AccelerateInterpolator()).withEndAction(() -> {
                layoutSupportActions.setVisibility(View.GONE);
                layoutSupportActions.setAlpha(1f);
                layoutSupportActions.setScaleY(1f);
            }).start();
        }
    }
}
