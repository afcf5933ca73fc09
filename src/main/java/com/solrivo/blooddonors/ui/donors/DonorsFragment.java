/*
 * Shows a searchable list of approved blood donors and loads it from the server through a shared
 * ApiService, with a blood-group picker, three mutually exclusive filter chips and
 * pull-to-refresh. Each reload goes through loadDonorsFromApi, which refills donorList, hands it
 * to DonorAdapter and switches between the shimmer, list, empty and error views. Search text and
 * chip filters narrow the loaded list inside the adapter, and updateCount shows the filtered and
 * total counts. onViewCreated must wire the views and adapter before the first load, because the
 * response callbacks use them.
 */
package com.solrivo.blooddonors.ui.donors;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DonorsFragment extends Fragment {

    private static final String TAG = "DonorsFragment";

    private RecyclerView recyclerView;
    private DonorAdapter donorAdapter;
    /**
     * Passed to the adapter at construction and refilled in place on every successful load, so it
     * always holds the last accepted server result.
     */
    private final List<Donor> donorList = new ArrayList<>();
    private SearchView searchView;
    private String currentSearchQuery = "";
    private TextView tvBloodGroup, tvDonorCount, btnFilterAvailable, btnFilterMale, btnFilterFemale;
    private LinearLayout bloodGroupSelector, shimmerLayout, emptyView, errorView;
    private HorizontalScrollView filterScrollView;
    private FloatingActionButton fabScrollToTop;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Index 0 means no blood-group filter: each caller turns index 0 into a null group before
     * loading.
     */
    private static final String[] BLOOD_GROUPS_DISPLAY = {"All", "A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-"};
    private int selectedBloodGroupIndex = 0;

    /**
     * Bound to the main looper so the debounced search runs on the UI thread, where it may touch
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;
    private ApiService apiService;

    public DonorsFragment() {
        super(R.layout.fragment_donors);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiService.getInstance(requireContext());

        // Views and the adapter are set up before any load starts, because the load's callbacks
        // call donorAdapter and the show methods.
        initViews(view);
        setupRecyclerView();
        setupSearch();
        setupBloodGroupSelector();
        setupFilterChips();
        setupSwipeRefresh();
        setupFab();

        String initialGroup = readInitialBloodGroupArg();
        // A matched argument also moves the picker, e.g. "a+" matches index 1, so the label shows
        // "A+". An unmatched value is still sent to the server, but the picker keeps its previous
        // index.
        if (initialGroup != null) {
            int matchIdx = indexOfBloodGroup(initialGroup);
            if (matchIdx >= 0) {
                selectedBloodGroupIndex = matchIdx;
                tvBloodGroup.setText(BLOOD_GROUPS_DISPLAY[matchIdx]);
            }
            loadDonorsFromApi(initialGroup);
        } else {
            // A rebuilt view shows all groups, so the kept selection goes back to "All" too.
            selectedBloodGroupIndex = 0;
            loadDonorsFromApi(null);
        }
    }

    @Nullable
    private String readInitialBloodGroupArg() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        String raw = args.getString("bloodGroup", null);
        if (raw == null) {
            return null;
        }
        String t = raw.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Case-insensitive lookup in the display table; returns -1 for null or any value not in the
     * table.
     */
    private int indexOfBloodGroup(@Nullable String bloodGroup) {
        if (bloodGroup == null) {
            return -1;
        }
        for (int i = 0; i < BLOOD_GROUPS_DISPLAY.length; i++) {
            if (bloodGroup.equalsIgnoreCase(BLOOD_GROUPS_DISPLAY[i])) {
                return i;
            }
        }
        return -1;
    }

    private void initViews(View view) {
        searchView = view.findViewById(R.id.searchView);
        tvBloodGroup = view.findViewById(R.id.tvBloodGroup);
        tvDonorCount = view.findViewById(R.id.tvDonorCount);
        bloodGroupSelector = view.findViewById(R.id.bloodGroupSelector);
        shimmerLayout = view.findViewById(R.id.shimmerLayout);
        emptyView = view.findViewById(R.id.emptyView);
        errorView = view.findViewById(R.id.errorView);
        filterScrollView = view.findViewById(R.id.filterScrollView);
        btnFilterAvailable = view.findViewById(R.id.btnFilterAvailable);
        btnFilterMale = view.findViewById(R.id.btnFilterMale);
        btnFilterFemale = view.findViewById(R.id.btnFilterFemale);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        fabScrollToTop = view.findViewById(R.id.fabScrollToTop);

        View btnRetry = view.findViewById(R.id.btnRetry);
        // Retries with the group currently shown in the picker; index 0 sends null, which loads
        // every group.
        btnRetry.setOnClickListener(v -> {
            String bg = selectedBloodGroupIndex == 0 ? null : BLOOD_GROUPS_DISPLAY[selectedBloodGroupIndex];
            loadDonorsFromApi(bg);
        });
    }

    private void setupRecyclerView() {
        donorAdapter = new DonorAdapter(donorList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(donorAdapter);

        // Use "See More" to open bottom sheet
        donorAdapter.setOnSeeMoreClickListener(donor -> {
            // The tag check stops a quick double tap from stacking two detail sheets, because a
            // sheet already shown under this tag blocks a new one.
            if (getChildFragmentManager().findFragmentByTag("DonorDetails") != null) {
                return;
            }
            DonorDetailsBottomSheet.newInstance(donor).show(getChildFragmentManager(), "DonorDetails");
        });

        // Also allow clicking item to open bottom sheet
        donorAdapter.setOnItemClickListener(donor -> {
            if (getChildFragmentManager().findFragmentByTag("DonorDetails") != null) {
                return;
            }
            DonorDetailsBottomSheet.newInstance(donor).show(getChildFragmentManager(), "DonorDetails");
        });

        // The button appears once the first visible row is past position 2, e.g. at position 3,
        // and hides again near the top.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                fabScrollToTop.setVisibility(firstVisible > 2 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setupSearch() {
        // The filter chips are only visible while the search field is open. Closing the search
        // hides them and clears any chip filter.
        searchView.setOnSearchClickListener(v -> filterScrollView.setVisibility(View.VISIBLE));
        searchView.setOnCloseListener(() -> {
            filterScrollView.setVisibility(View.GONE);
            resetFilters();
            // Returning false lets SearchView carry on with its own close handling.
            return false;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke cancels the pending search and schedules a new one, so filtering
                // runs only after 400 ms without typing. A submit filters at once.
                if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
                searchRunnable = () -> performSearch(newText);
                handler.postDelayed(searchRunnable, 400);
                return true;
            }
        });
    }

    /**
     * A null query is stored as "", which the adapter treats as the unfiltered text.
     */
    private void performSearch(String query) {
        currentSearchQuery = query != null ? query : "";
        donorAdapter.filter(currentSearchQuery);
        updateCount();

        // Zero matches shows the empty view only while a query is entered. An empty query with an
        // empty list still shows the list view.
        if (donorAdapter.getFilteredCount() == 0 && !currentSearchQuery.isEmpty()) {
            showEmpty();
        } else {
            showList();
        }
    }

    private void setupBloodGroupSelector() {
        bloodGroupSelector.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle("Select Blood Group");
            builder.setSingleChoiceItems(BLOOD_GROUPS_DISPLAY, selectedBloodGroupIndex, (dialog, which) -> {
                selectedBloodGroupIndex = which;
                tvBloodGroup.setText(BLOOD_GROUPS_DISPLAY[which]);
                dialog.dismiss();
                String bg = which == 0 ? null : BLOOD_GROUPS_DISPLAY[which];
                loadDonorsFromApi(bg);
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        });
    }

    private void setupFilterChips() {
        btnFilterAvailable.setOnClickListener(v -> handleChipClick(btnFilterAvailable, "available"));
        btnFilterMale.setOnClickListener(v -> handleChipClick(btnFilterMale, "male"));
        btnFilterFemale.setOnClickListener(v -> handleChipClick(btnFilterFemale, "female"));
    }

    /**
     * Tapping the selected chip deselects it and clears the adapter filter. Tapping another chip
     * deselects all three first, so at most one category is active.
     */
    private void handleChipClick(TextView chip, String category) {
        boolean isSelected = chip.isSelected();
        if (isSelected) {
            chip.setSelected(false);
            donorAdapter.clearFilter();
        } else {
            // Clear other chips first (Exclusive selection)
            btnFilterAvailable.setSelected(false);
            btnFilterMale.setSelected(false);
            btnFilterFemale.setSelected(false);

            chip.setSelected(true);
            donorAdapter.filterByCategory(category);
        }
        updateCount();
        // Unlike a search, a chip filter shows the empty view whenever nothing matches.
        if (donorAdapter.getFilteredCount() == 0) showEmpty();
        else showList();
    }

    private void resetFilters() {
        btnFilterAvailable.setSelected(false);
        btnFilterMale.setSelected(false);
        btnFilterFemale.setSelected(false);
        donorAdapter.clearFilter();
        updateCount();
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.deep_crimson);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A pull reloads the group chosen in the picker, the same way the retry button does.
            String bg = selectedBloodGroupIndex == 0 ? null : BLOOD_GROUPS_DISPLAY[selectedBloodGroupIndex];
            loadDonorsFromApi(bg);
        });
    }

    private void setupFab() {
        fabScrollToTop.setOnClickListener(v -> recyclerView.smoothScrollToPosition(0));
    }

    private void loadDonorsFromApi(@Nullable String bloodGroup) {
        // Skips the load when the fragment is not attached, since the context-bound calls below
        // would fail.
        if (!isAdded()) return;
        
        showShimmer();
        // Pull-to-refresh stays disabled until a callback re-enables it, so a second pull cannot
        // start while this request is running.
        swipeRefreshLayout.setEnabled(false);

        // A null or empty group becomes "", which asks for all groups and also turns off the local
        // group check below.
        String bloodGroupParam = (bloodGroup != null && !bloodGroup.isEmpty()) ? bloodGroup.trim() : "";
        
        apiService.getApprovedDonors(bloodGroupParam,
                response -> {
                    // The fragment may have been detached while the request was in flight, so each
                    // callback checks again before touching views.
                    if (!isAdded()) return;
                    try {
                        if (response.optBoolean("success", false)) {
                            JSONArray donors = response.optJSONArray("donors");
                            // Cleared before the null check, so an empty or missing "donors" array
                            // leaves the adapter with zero rows rather than the previous result.
                            donorList.clear();
                            
                            if (donors == null || donors.length() == 0) {
                                donorAdapter.updateList(donorList);
                                updateCount();
                                showEmpty();
                            } else {
                                for (int i = 0; i < donors.length(); i++) {
                                    Donor d = Donor.fromJson(donors.getJSONObject(i));
                                    // Entries whose id is zero or negative are dropped.
                                    if (d.getId() <= 0) continue;
                                    
                                    // Keep only donors of the requested blood group
                                    if (bloodGroupParam.isEmpty() || bloodGroupParam.equalsIgnoreCase(d.getBloodGroup() != null ? d.getBloodGroup().trim() : "")) {
                                        donorList.add(d);
                                    }
                                }
                                donorAdapter.updateList(donorList);

                                // Runs after updateList so that the statuses apply to the newly
                                // loaded rows.
                                donorAdapter.updateDonationStatuses(requireContext());
                                updateCount();
                                showList();
                            }
                        } else {
                            showError();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing API response", e);
                        showError();
                    }
                    // Reached after the success, empty, failed and exception branches alike, so
                    // the refresh spinner always stops.
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(true);
                },
                error -> {
                    if (!isAdded()) return;
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(true);
                    showError();
                    if (getContext() != null) {
                        // getContext is checked again because the toast needs a live context.
                        Toast.makeText(getContext(), "সার্ভার থেকে ডাটা লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Hides the count label during loading. showEmpty and showError leave the label as it was, and
     * updateCount shows it again.
     */
    private void showShimmer() {
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        tvDonorCount.setVisibility(View.GONE);
    }

    private void showList() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        tvDonorCount.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showError() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void updateCount() {
        int filtered = donorAdapter.getFilteredCount();
        int total = donorAdapter.getTotalCount();
        // Equal counts give the total-only label, e.g. 10 of 10. Otherwise both numbers appear,
        // e.g. 3 of 10 becomes "3 / 10" followed by the same suffix.
        String text = filtered == total ? "মোট " + total + " জন রক্তদাতা" : filtered + " / " + total + " জন রক্তদাতা";
        tvDonorCount.setText(text);
        tvDonorCount.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending debounced search, which would otherwise run against the destroyed
        // view.
        handler.removeCallbacksAndMessages(null);
        searchRunnable = null;
        if (apiService != null) {
            // Cancels requests in flight so their callbacks do not run after the view is gone.
            apiService.cancelAll();
        }
    }
}
