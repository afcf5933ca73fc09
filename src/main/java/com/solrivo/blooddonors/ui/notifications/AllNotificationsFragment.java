/*
 * Shows every notification for the signed-in donor in a swipe-to-refresh list, switching among a
 * shimmer placeholder, the list and an empty view. loadData fetches through ApiService, and a
 * 15-second main-thread timer shows the empty view if no callback has set dataLoaded by then.
 * Tapping a row marks an unread notification as read locally and on the server, then navigates
 * with the notification packed as a JSON string. Admins also get a delete icon, which opens a
 * confirmation dialog and reloads after a successful delete.
 */
package com.solrivo.blooddonors.ui.notifications;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.AppNotification;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AllNotificationsFragment extends Fragment {

    private static final String TAG = "AllNotifFragment";

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView       recyclerView;
    private LinearLayout       shimmerLayout;
    private LinearLayout       emptyView;

    private NotificationAdapter adapter;
    /**
     * Fragment-side copy of the fetched notifications; the adapter keeps its own separate list,
     * which updateList refreshes from this one.
     */
    private final List<AppNotification> list = new ArrayList<>();

    private ApiService  apiService;
    private AuthManager authManager;

    // ── Timeout guard so the shimmer does not stay forever ─────────
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to false when a load starts and to true by either API callback; the timeout reads it to
     * tell whether a response has arrived.
     */
    private boolean dataLoaded = false;

    public AllNotificationsFragment() {
        super(R.layout.fragment_all_notifications);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService  = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());

        swipeRefresh  = view.findViewById(R.id.swipeRefresh);
        recyclerView  = view.findViewById(R.id.recyclerView);
        shimmerLayout = view.findViewById(R.id.shimmerLayout);
        emptyView     = view.findViewById(R.id.emptyView);

        adapter = new NotificationAdapter(list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Admin delete
        if (authManager.isLoggedIn()
                && authManager.getUser() != null
                && authManager.getUser().isAdmin()) {
            // The adapter shows delete icons only when this listener is set, so users who are not
            // admins never see them.
            adapter.setOnDeleteClickListener(this::deleteNotification);
        }

        // Click listener — navigate to view fragment
        adapter.setOnItemClickListener(notification -> {
            // The read flag is changed locally at once, without waiting for the server; the
            // request's success and failure are both ignored.
            if (!notification.isRead()) {
                apiService.markNotificationRead(notification.getId(),
                        r -> {}, e -> {});
                notification.setRead(true);
                // Redraws every row so the tapped one loses its unread dot and is dimmed.
                adapter.notifyDataSetChanged();
            }

            // Navigate to NotificationViewFragment with notification data
            try {
                // The notification is sent as a single JSON string under "notification_json"
                // rather than as separate Bundle entries.
                JSONObject nObj = new JSONObject();
                nObj.put("id",          notification.getId());
                nObj.put("title",       notification.getTitle());
                nObj.put("message",     notification.getMessage());
                nObj.put("senderId",    notification.getSenderId());
                nObj.put("senderName",  notification.getSenderName());
                nObj.put("createdAt",   notification.getCreatedAt());
                nObj.put("imageLink",   notification.getImageLink());
                nObj.put("targetType",  notification.getTargetType());
                Bundle args = new Bundle();
                args.putString("notification_json", nObj.toString());
                Navigation.findNavController(requireView())
                        .navigate(R.id.action_notif_to_view, args);
            } catch (Exception e) {
                // A failed JSON build or navigation is only logged, so the user stays on the list.
                Log.e(TAG, "Navigation error", e);
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.deep_crimson);
        // A pull gesture reruns the same load as the first display.
        swipeRefresh.setOnRefreshListener(this::loadData);
        loadData();
    }

    private void loadData() {
        // Guards against a late swipe or delete callback after the fragment has been detached.
        if (!isAdded()) return;
        Donor donor = authManager.getDonor();
        // Without a signed-in donor there is no id to query, so the spinner is stopped and the
        // empty view shown.
        if (donor == null) { swipeRefresh.setRefreshing(false); showEmpty(); return; }
        dataLoaded = false;
        showShimmer();

        // If neither callback arrives within 15000 ms (15 s), the shimmer is replaced by the empty
        // view. An earlier load's timer is dropped first.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (!dataLoaded && isAdded()) showEmpty();
        }, 15000);

        apiService.getAllNotifications(donor.getId(),
                response -> {
                    // Set before the isAdded check, so the pending timeout will not treat this
                    // load as unanswered.
                    dataLoaded = true;
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    try {
                        List<AppNotification> fetched =
                                AppNotification.listFromResponse(response);
                        list.clear();
                        list.addAll(fetched);
                        // The adapter copies the list, so its rows match this fragment's list only
                        // after this call.
                        adapter.updateList(list);
                        if (list.isEmpty()) showEmpty(); else showList();
                    } catch (Exception e) { showEmpty(); }
                },
                e -> {
                    dataLoaded = true;
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    showEmpty();
                }
        );
    }

    /**
     * Asks for confirmation before calling the server; only a successful delete triggers a reload,
     * and a failure leaves the list unchanged.
     */
    private void deleteNotification(AppNotification notif) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("ডিলিট")
                .setMessage("এই নোটিফিকেশন ডিলিট করবেন?")
                .setPositiveButton("ডিলিট", (d, w) ->
                        apiService.deleteNotification(notif.getId(),
                                r -> { if (isAdded()) loadData(); },
                                e -> {}))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * Each of the three state methods leaves exactly one of shimmer, list and empty view visible.
     */
    private void showShimmer() {
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }
    private void showList() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }
    private void showEmpty() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending timeout so it cannot run showEmpty on views that no longer exist.
        handler.removeCallbacksAndMessages(null);
    }
}
