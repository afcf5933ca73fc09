/*
 * Shows an admin dashboard of counts and links to management screens, and lets the admin edit a
 * notice. When the view is created it first checks the stored session. A user who is not an admin
 * is sent back before any view is bound or any request is made. Admin users get their text views
 * bound, click handlers set on every card, and a stats request sent through ApiService, with a
 * shimmer placeholder shown while it runs. Each successful stats response also stores the notice
 * text in currentNotice, which prefills the notice edit dialog; a successful notice update reloads
 * the stats so both stay current.
 */
package com.solrivo.blooddonors.ui.admin;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;

public class AdminPanelFragment extends Fragment {

    private static final String TAG = "AdminPanelFragment";

    private TextView tvTotalDonors, tvPendingDonors, tvApprovedDonors;
    private TextView tvPendingPosts, tvActivePosts;
    private TextView tvStories, tvNotifications;
    private TextView tvEmergency, tvPendingStories;

    private ShimmerFrameLayout shimmerAdminPanel;
    private SwipeRefreshLayout swipeRefreshAdmin;
    /**
     * Starts empty, so the notice dialog opens blank until a stats response with success true
     * arrives; it is only reassigned on that path.
     */
    private String currentNotice = "";

    public AdminPanelFragment() {
        super(R.layout.fragment_admin_panel);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AuthManager authManager = new AuthManager(requireContext());
        // If the user is not logged in, has no stored user, or is not an admin, this shows a
        // toast, pops this screen off the back stack and returns early, so none of the fields
        // below are set.
        if (!authManager.isLoggedIn() || authManager.getUser() == null || !authManager.getUser().isAdmin()) {
            Toast.makeText(getContext(), "Admin access required", Toast.LENGTH_SHORT).show();
            NavController nav = Navigation.findNavController(view);
            nav.popBackStack();
            return;
        }

        shimmerAdminPanel = view.findViewById(R.id.shimmerAdminPanel);
        swipeRefreshAdmin = view.findViewById(R.id.swipeRefreshAdmin);

        // The refresh layout may be absent from the layout, so every use of it in this class is
        // null-checked.
        if (swipeRefreshAdmin != null) {
            swipeRefreshAdmin.setColorSchemeResources(R.color.deep_crimson);
            // A pull-to-refresh reruns the same loadStats, which skips the shimmer while the pull
            // spinner is already showing.
            swipeRefreshAdmin.setOnRefreshListener(this::loadStats);
        }

        // initViews must run before loadStats, because the stats success callback writes straight
        // into these text view fields.
        initViews(view);
        setupListeners(view);
        loadStats();
    }

    private void initViews(View view) {
        tvPendingStories = view.findViewById(R.id.tvStatPendingStories);
        tvTotalDonors = view.findViewById(R.id.tvStatTotalDonors);
        tvPendingDonors = view.findViewById(R.id.tvStatPending);
        tvApprovedDonors = view.findViewById(R.id.tvStatApproved);
        tvPendingPosts = view.findViewById(R.id.tvStatPendingPosts);
        tvActivePosts = view.findViewById(R.id.tvStatActivePosts);
        tvStories = view.findViewById(R.id.tvStatStories);
        tvNotifications = view.findViewById(R.id.tvStatNotifications);
        tvEmergency = view.findViewById(R.id.tvStatEmergency);
    }

    private void setupListeners(View view) {
        // Management cards navigate with no arguments, while the stat cards below reuse the same
        // actions and add a filter argument.
        view.findViewById(R.id.cardManageDonors).setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_admin_to_donors));
        view.findViewById(R.id.cardManagePosts).setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_admin_to_posts));
        view.findViewById(R.id.cardManageSliders).setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_admin_to_sliders));
        view.findViewById(R.id.cardSendNotification).setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_admin_to_send_notif));
        view.findViewById(R.id.cardManageEmergency).setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_admin_to_emergency));
        view.findViewById(R.id.cardManageCommittee).setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_admin_to_committee));

        // Stat cards pass a "filter" string to the destination; for example, the pending donors
        // card sends filter="pending" through the same action as the manage donors card.
        view.findViewById(R.id.cardStatTotalDonors).setOnClickListener(v -> {
            Bundle b = new Bundle(); b.putString("filter", "all");
            Navigation.findNavController(v).navigate(R.id.action_admin_to_donors, b);
        });
        view.findViewById(R.id.cardStatPending).setOnClickListener(v -> {
            Bundle b = new Bundle(); b.putString("filter", "pending");
            Navigation.findNavController(v).navigate(R.id.action_admin_to_donors, b);
        });
        view.findViewById(R.id.cardStatApproved).setOnClickListener(v -> {
            Bundle b = new Bundle(); b.putString("filter", "approved");
            Navigation.findNavController(v).navigate(R.id.action_admin_to_donors, b);
        });

        view.findViewById(R.id.cardStatPendingPosts).setOnClickListener(v -> {
            Bundle b = new Bundle(); b.putString("filter", "pending");
            Navigation.findNavController(v).navigate(R.id.action_admin_to_posts, b);
        });
        view.findViewById(R.id.cardStatActivePosts).setOnClickListener(v -> {
            Bundle b = new Bundle(); b.putString("filter", "active");
            Navigation.findNavController(v).navigate(R.id.action_admin_to_posts, b);
        });

        view.findViewById(R.id.cardStatStories).setOnClickListener(v -> {
            Bundle b = new Bundle(); b.putString("filter", "all");
            Navigation.findNavController(v).navigate(R.id.action_admin_to_stories, b);
        });
        view.findViewById(R.id.cardStatPendingStories).setOnClickListener(v -> {
            Bundle b = new Bundle(); b.putString("filter", "pending");
            Navigation.findNavController(v).navigate(R.id.action_admin_to_stories, b);
        });

        // These two stat cards pass no filter and lead to the same screens as their management
        // cards.
        view.findViewById(R.id.cardStatNotifications).setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_admin_to_send_notif));
        view.findViewById(R.id.cardStatEmergency).setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_admin_to_emergency));

        // The dialog is not cancelable, so only its buttons close it. Save sends the trimmed text
        // ("  hi  " becomes "hi"), the neutral button sends an empty string to clear the notice,
        // and the negative button only closes.
        view.findViewById(R.id.cardManageNotice).setOnClickListener(v -> {
            EditText et = new EditText(requireContext());
            et.setText(currentNotice);
            et.setPadding(48,48,48,48);
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("নোটিশ আপডেট করুন")
                    .setView(et).setCancelable(false)
                    .setPositiveButton("সেভ করুন", (dialog, which) -> updateNoticeInApi(et.getText().toString().trim()))
                    .setNeutralButton("নোটিশ মুছুন", (dialog, which) -> updateNoticeInApi(""))
                    .setNegativeButton("বাতিল", null)
                    .show();
        });
    }

    /**
     * Shows a progress toast, then sends the update. Both callbacks check isAdded first because
     * the fragment may be detached when the response arrives, and requireContext would throw. On
     * success it reloads the stats to refresh the counts and currentNotice. On failure it only
     * shows a toast.
     */
    private void updateNoticeInApi(String newNotice) {
        Toast.makeText(requireContext(), "আপডেট হচ্ছে...", Toast.LENGTH_SHORT).show();
        ApiService.getInstance(requireContext()).updateNotice(newNotice,
                res -> { if (!isAdded()) return; Toast.makeText(requireContext(), "\u09a8\u09cb\u099f\u09bf\u09b6 \u0986\u09aa\u09a1\u09c7\u099f \u09b9\u09af\u09bc\u09c7\u099b\u09c7!", Toast.LENGTH_SHORT).show(); loadStats(); },
                err -> { if (isAdded()) Toast.makeText(requireContext(), "\u0986\u09aa\u09a1\u09c7\u099f \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show(); }
        );
    }

    private void loadStats() {
        // The shimmer is skipped during a pull-to-refresh because startShimmer hides the refresh
        // layout, which would also hide its spinner.
        if (swipeRefreshAdmin == null || !swipeRefreshAdmin.isRefreshing()) {
            startShimmer();
        }

        ApiService.getInstance(requireContext()).getAdminStats(response -> {
            if (!isAdded()) return;
            stopShimmer();
            if (swipeRefreshAdmin != null) swipeRefreshAdmin.setRefreshing(false);

            // If success is false, only the loading indicators are cleared and the counts keep
            // their previous text. A missing count key is shown as 0.
            if (response.optBoolean("success", false)) {
                tvTotalDonors.setText(String.valueOf(response.optInt("totalDonors", 0)));
                tvPendingDonors.setText(String.valueOf(response.optInt("pendingDonors", 0)));
                tvApprovedDonors.setText(String.valueOf(response.optInt("approvedDonors", 0)));
                tvPendingPosts.setText(String.valueOf(response.optInt("pendingPosts", 0)));
                tvActivePosts.setText(String.valueOf(response.optInt("activePosts", 0)));
                tvStories.setText(String.valueOf(response.optInt("totalStories", 0)));
                tvNotifications.setText(String.valueOf(response.optInt("totalNotifications", 0)));
                tvEmergency.setText(String.valueOf(response.optInt("activeEmergency", 0)));
                tvPendingStories.setText(String.valueOf(response.optInt("pendingStories", 0)));
                // If the response has no notice key, a fixed default string is stored in its
                // place.
                currentNotice = response.optString("notice", "\u09b8\u09cd\u09ac\u09be\u0997\u09a4\u09ae \u09b9\u09be\u099c\u09b0\u09be\u09ac\u09be\u09a1\u09bc\u09c0 \u09b0\u0995\u09cd\u09a4\u09a6\u09be\u09a4\u09be \u09b8\u09ae\u09bf\u09a4\u09bf\u09a4\u09c7...");
            }
        }, error -> {
            // On error the loading state is cleared and the error is logged. No message is shown
            // to the user and the displayed values are left as they were.
            if (!isAdded()) return;
            stopShimmer();
            if (swipeRefreshAdmin != null) swipeRefreshAdmin.setRefreshing(false);
            Log.e(TAG, "Stats error: " + error);
        });
    }

    /**
     * Shows the shimmer placeholder in place of the content by hiding the refresh layout;
     * stopShimmer reverses both steps. Either view may be null and is then skipped.
     */
    private void startShimmer() {
        if (shimmerAdminPanel != null) {
            shimmerAdminPanel.setVisibility(View.VISIBLE);
            shimmerAdminPanel.startShimmer();
        }
        if (swipeRefreshAdmin != null) swipeRefreshAdmin.setVisibility(View.GONE);
    }

    private void stopShimmer() {
        if (shimmerAdminPanel != null) {
            shimmerAdminPanel.stopShimmer();
            shimmerAdminPanel.setVisibility(View.GONE);
        }
        if (swipeRefreshAdmin != null) swipeRefreshAdmin.setVisibility(View.VISIBLE);
    }
}
