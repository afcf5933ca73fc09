/*
 * Lists the notifications addressed to the signed-in donor, using the same layout and view states
 * as the all-notifications screen. loadData fetches with getMyNotifications while a shimmer shows,
 * and a 15-second main-thread timer replaces the shimmer with the empty view if neither callback
 * has set dataLoaded. Tapping a row marks an unread notification as read locally and on the
 * server, then opens the view screen with the notification passed as a JSON string. No delete
 * listener is registered, so every row hides its delete icon.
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

import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.AppNotification;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.AuthManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyNotificationsFragment extends Fragment {

    private static final String TAG = "MyNotifFragment";

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView       recyclerView;
    private LinearLayout       shimmerLayout;
    private LinearLayout       emptyView;

    private NotificationAdapter adapter;
    /**
     * Fragment-side copy of the fetched notifications; the adapter holds its own copy and is
     * refreshed through updateList.
     */
    private final List<AppNotification> list = new ArrayList<>();
    private ApiService  apiService;
    private AuthManager authManager;

    // ── Timeout guard so the shimmer does not stay forever ─────────
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset at the start of each load and set by either callback; the timeout checks it before
     * replacing the shimmer.
     */
    private boolean dataLoaded = false;

    public MyNotificationsFragment() {
        // Reuses the all-notifications layout, so the view ids looked up below must exist in it.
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

        // Click listener
        adapter.setOnItemClickListener(notification -> {
            // The read flag is updated locally right away; the server call's outcome is not
            // checked.
            if (!notification.isRead()) {
                apiService.markNotificationRead(notification.getId(),
                        r -> {}, e -> {});
                notification.setRead(true);
                // A full redraw removes the tapped row's unread dot and dims it.
                adapter.notifyDataSetChanged();
            }

            // Navigate to NotificationViewFragment with notification data
            try {
                // The notification's fields go to the view screen as one JSON string under
                // "notification_json".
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
                // Failures while building the JSON or navigating are only logged, leaving the list
                // on screen.
                Log.e(TAG, "Navigation error", e);
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.deep_crimson);
        swipeRefresh.setOnRefreshListener(this::loadData);
        loadData();
    }

    private void loadData() {
        // Stops a refresh that arrives after the fragment has been detached.
        if (!isAdded()) return;
        Donor donor = authManager.getDonor();
        // With no donor to query, the spinner stops and the empty view is shown.
        if (donor == null) { swipeRefresh.setRefreshing(false); showEmpty(); return; }
        dataLoaded = false;
        showShimmer();

        // After 15000 ms (15 s) with no callback, the shimmer gives way to the empty view. An
        // earlier load's timer is dropped first.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (!dataLoaded && isAdded()) showEmpty();
        }, 15000);

        apiService.getMyNotifications(donor.getId(),
                response -> {
                    // Marked before the isAdded check, so the timeout will not treat this load as
                    // unanswered.
                    dataLoaded = true;
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    try {
                        List<AppNotification> fetched =
                                AppNotification.listFromResponse(response);
                        list.clear(); list.addAll(fetched);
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
     * Each state method leaves exactly one of shimmer, list and empty view visible.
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
        // Removes the pending timeout so showEmpty cannot touch views that have been destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
