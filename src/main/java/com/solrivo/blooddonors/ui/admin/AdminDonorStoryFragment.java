/*
 * Shows an admin list of donation stories fetched from the server and lets the admin filter,
 * search, like and comment on them, change their status and delete them. loadStories fills
 * allStories, and applyFilter copies into shownStories the stories that match both the checked
 * status chip (filterStatus) and the search text; shownStories is the list the adapter was built
 * with. Status changes and deletes, reached by long-pressing a story, reload the whole list on
 * success, which reapplies the current chip and search. The show helpers switch between shimmer,
 * list and empty views, and a main-thread handler shows the empty view if a load gets no reply
 * within 15 seconds.
 */
package com.solrivo.blooddonors.ui.admin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.DonationStory;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;
import com.solrivo.blooddonors.ui.donors.DonorDetailsBottomSheet;
import com.solrivo.blooddonors.ui.community.DonationStoryAdapter;
import com.solrivo.blooddonors.ui.story.StoryCommentsBottomSheet;
import com.solrivo.blooddonors.utils.AuthManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Admin view of donor stories.
 *
 * Lists all stories (active, pending, hidden) with status filter chips and search.
 * Capabilities: Approve/Publish, Hide, Delete, Like, Comment.
 */
public class AdminDonorStoryFragment extends Fragment {

    private static final String TAG = "AdminDonorStoryFrag";

    private RecyclerView        recyclerView;
    private SwipeRefreshLayout  swipeRefresh;
    private LinearLayout        shimmerLayout, emptyView;

    private DonationStoryAdapter adapter;
    private ApiService apiService;
    private AuthManager authManager;

    /**
     * allStories holds the full fetch. shownStories is the filtered subset that backs the adapter.
     */
    private final List<DonationStory> allStories  = new ArrayList<>();
    private final List<DonationStory> shownStories = new ArrayList<>();

    /**
     * A value here is compared case-insensitively with each story's status in applyFilter, and a
     * chip's tag is copied into it when that chip is checked.
     */
    private String filterStatus = null; // null = All; "pending", "active", "hidden"
    private ChipGroup chipFilterGroup;

    /**
     * Bound to the main looper, so the delayed timeout runnable runs on the UI thread and may
     * touch views directly.
     */
    private final Handler handler    = new Handler(Looper.getMainLooper());
    /**
     * Set false at the start of each load and true when either the success or the error callback
     * arrives, so the 15 s timeout only shows the empty view while a load is still unanswered.
     */
    private boolean       dataLoaded = false;

    private EditText etSearch;
    /**
     * Holds the trimmed, lower-cased query; an empty string means no search filter.
     */
    private String searchText = "";

    public AdminDonorStoryFragment() {
        super(R.layout.fragment_admin_donor_story);
    }

    /**
     * The setup calls run in order: views are bound first, the adapter must exist before
     * setupChips or setupSearch can trigger applyFilter, and loadStories runs last.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService  = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());

        // Initial status filter from the "filter" argument
        if (getArguments() != null) {
            // Only "pending" changes the filter; "all", any other value or a missing argument
            // leaves filterStatus at its null default, which shows every status.
            String f = getArguments().getString("filter");
            if ("pending".equals(f)) filterStatus = "pending";
            else if ("all".equals(f)) filterStatus = null;
        }

        swipeRefresh   = view.findViewById(R.id.swipeRefresh);
        recyclerView   = view.findViewById(R.id.recyclerView);
        shimmerLayout  = view.findViewById(R.id.shimmerLayout);
        emptyView      = view.findViewById(R.id.emptyView);
        chipFilterGroup = view.findViewById(R.id.chipFilterGroup);
        etSearch       = view.findViewById(R.id.etSearchAdminStory);

        setupAdapter();
        setupChips();
        setupSearch();
        setupSwipeRefresh();
        loadStories();
    }

    /**
     * Returns without wiring anything if the layout has no search field, in which case searchText
     * stays empty and never narrows the list.
     */
    private void setupSearch() {
        if (etSearch == null) return;
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds the filtered list from allStories, so the search works
                // on already loaded data without a network call. For example, typing " Rahim "
                // gives searchText "rahim".
                searchText = s.toString().toLowerCase(java.util.Locale.getDefault()).trim();
                applyFilter();
            }
            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });
    }

    /**
     * A story is shown only if it passes both tests: its status matches filterStatus (or
     * filterStatus is null) and, when searchText is non-empty, its donor name, blood group or
     * address contains the query. Null fields never match, so a story with no name can still match
     * by address.
     */
    private void applyFilter() {
        shownStories.clear();
        for (DonationStory s : allStories) {
            boolean matchesChip = (filterStatus == null || filterStatus.equalsIgnoreCase(s.getStatus()));
            
            boolean matchesSearch = searchText.isEmpty() ||
                    (s.getDonorName() != null && s.getDonorName().toLowerCase().contains(searchText)) ||
                    (s.getDonorBloodGroup() != null && s.getDonorBloodGroup().toLowerCase().contains(searchText)) ||
                    (s.getDonorBloodGroup() != null && s.getDonorBloodGroup().toLowerCase().contains(searchText)) ||
                    (s.getDonorAddress() != null && s.getDonorAddress().toLowerCase().contains(searchText));

            if (matchesChip && matchesSearch) {
                shownStories.add(s);
            }
        }
        adapter.updateList(shownStories);
        // The empty view appears both when nothing is loaded and when the filter or search
        // excludes every story.
        if (shownStories.isEmpty()) showEmpty();
        else showList();
    }

    private void setupAdapter() {
        // The adapter receives shownStories itself, which is why applyFilter mutates that list
        // instead of replacing it.
        adapter = new DonationStoryAdapter(shownStories, requireContext());
        adapter.setVertical(true); // Vertical list mode for Admin
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        adapter.setOnStoryInteractionListener(new DonationStoryAdapter.OnStoryInteractionListener() {
            @Override
            public void onAvatarClick(DonationStory story) {
                // Builds a Donor only from the fields carried on the story, with no separate
                // fetch, so the details sheet shows just those fields.
                Donor donor = new Donor();
                donor.setId(story.getDonorId());
                donor.setName(story.getDonorName());
                donor.setBloodGroup(story.getDonorBloodGroup());
                donor.setGender(story.getDonorGender());
                donor.setPresentAddress(story.getDonorAddress());
                donor.setTotalDonate(story.getDonorTotalDonate());
                donor.setImageLink(story.getDonorImage());

                DonorDetailsBottomSheet.newInstance(donor)
                        .show(getChildFragmentManager(), "DonorDetails");
            }

            @Override
            public void onPhotoClick(DonationStory story) {
                ImagePreviewDialog.show(requireContext(), story.getImageLink(), story.getDonorGender());
            }

            @Override
            public void onLikeClick(DonationStory story, int position) {
                // Liking requires a signed-in donor; without one the tap is ignored silently.
                Donor donor = authManager.getDonor();
                if (donor == null) return;
                apiService.toggleStoryLike(story.getId(), donor.getId(), response -> {
                            if (!isAdded()) return;
                            // If the reply lacks "liked" or "likeCount", the story's current
                            // values are used instead.
                            boolean liked = response.optBoolean("liked", story.isLikedByMe());
                            int likeCount = response.optInt("likeCount", story.getLikeCount());
                            // position is the one captured at click time and is used as-is when
                            // the reply arrives.
                            adapter.updateLikeAt(position, liked, likeCount);
                        },
                        error -> {
                            // On error: revert the like state
                            adapter.updateLikeAt(position, !story.isLikedByMe(), story.getLikeCount() + (story.isLikedByMe() ? -1 : 1));
                            android.util.Log.w(TAG, "Like failed: " + error);
                        });
            }

            @Override
            public void onCommentClick(DonationStory story, int position) {
                Donor donor = authManager.getDonor();
                // With no signed-in donor the sheet is opened with donor id 0.
                int donorId = (donor != null) ? donor.getId() : 0;
                StoryCommentsBottomSheet sheet = StoryCommentsBottomSheet.newInstance(story.getId(), donorId);
                // When comments are added or removed in the sheet, the new count is written to the
                // row at the position captured when the sheet was opened.
                sheet.setOnCommentCountChangedListener(newCount ->
                        adapter.updateCommentCountAt(position, newCount));
                sheet.show(getChildFragmentManager(), "StoryComments");
            }

            @Override
            public void onStoryLongClick(DonationStory story) {
                onStoryLongPress(story);
            }
        });
    }

    /**
     * Builds four checkable chips in code; with single selection on, checking one unchecks the
     * others.
     */
    private void setupChips() {
        if (chipFilterGroup == null) return;
        chipFilterGroup.setSingleSelection(true);
        // [label, status] pairs
        String[][] chipDefs = new String[][] {
                {"সব (All)",                  null},
                {"⏳ অপেক্ষমাণ (Pending)",    "pending"},
                {"✅ সক্রিয় (Active)",       "active"},
                {"🙈 লুকানো (Hidden)",         "hidden"}
        };

        for (String[] def : chipDefs) {
            Chip chip = new Chip(requireContext());
            chip.setText(def[0]);
            chip.setCheckable(true);
            // The chip whose tag equals the initial filterStatus starts checked; with no filter,
            // the "All" chip (tag null) is checked.
            if (filterStatus != null) {
                chip.setChecked(filterStatus.equals(def[1]));
            } else {
                chip.setChecked(def[1] == null);
            }
            // The "All" chip's tag is null, so checking it sets filterStatus back to null.
            chip.setTag(def[1]); // store raw filter value
            chipFilterGroup.addView(chip);
        }

        chipFilterGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty selection, such as the checked chip being tapped off, is ignored, leaving
            // the previous filter in force.
            if (!checkedIds.isEmpty()) {
                View checkedChip = group.findViewById(checkedIds.get(0));
                if (checkedChip instanceof Chip) {
                    filterStatus = (String) checkedChip.getTag();
                    applyFilter();
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(R.color.deep_crimson);
        // A swipe runs the same full load as the first open, including the shimmer and timeout.
        swipeRefresh.setOnRefreshListener(this::loadStories);
    }

    /**
     * Does nothing when the fragment is detached; otherwise shows the shimmer and requests every
     * story from the admin endpoint.
     */
    private void loadStories() {
        if (!isAdded()) return;
        dataLoaded = false;
        showShimmer();

        // Fallback if no reply arrives within 15000 ms (15 s): the empty view replaces the
        // shimmer. A reply that arrives later still sets dataLoaded and redraws the list. The
        // callback is dropped by the next load and in onDestroyView.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (!dataLoaded && isAdded()) showEmpty();
        }, 15000);

        apiService.getAdminStories(
                response -> {
                    // Set before the isAdded check so a reply arriving after the fragment detached
                    // still cancels the timeout's effect.
                    dataLoaded = true;
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    try {
                        // Only a reply with success true replaces allStories; on false, or if
                        // parsing throws, the previously loaded stories stay in allStories but the
                        // empty view is shown.
                        if (response.optBoolean("success", false)) {
                            List<DonationStory> fetched = DonationStory.listFromResponse(response);
                            allStories.clear();
                            allStories.addAll(fetched);
                            applyFilter();
                        } else {
                            android.util.Log.w(TAG, "Admin stories success=false: " + response.optString("message"));
                            showEmpty();
                        }
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Parse error", e);
                        showEmpty();
                    }
                },
                error -> {
                    dataLoaded = true;
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    android.util.Log.e(TAG, "API error: " + error.toString());
                    showEmpty();
                }
        );
    }

    // ── Admin Actions ─────────────────────────────────────────────────────────

    public void onStoryLongPress(DonationStory story) {
        // Offers a different first action by status: active stories can be hidden, pending ones
        // approved, and any other status, such as hidden, published. Delete is offered in every
        // case.
        String[] options;
        if ("active".equals(story.getStatus())) {
            options = new String[]{"হাইড করুন (Hide)", "ডিলিট করুন"};
        } else if ("pending".equals(story.getStatus())) {
            options = new String[]{"অ্যাপ্রুভ করুন (Approve)", "ডিলিট করুন"};
        } else {
            options = new String[]{"পাবলিশ করুন (Publish)", "ডিলিট করুন"};
        }

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("গল্প পরিচালনা (" + story.getDonorName() + ")")
                .setItems(options, (dialog, which) -> {
                    String action = options[which];
                    // The chosen action is picked by a substring of its label, so Approve and
                    // Publish both set the status to "active"; changing a label's text changes
                    // which branch runs.
                    if (action.contains("Approve") || action.contains("Publish")) {
                        updateStoryStatus(story, "active");
                    } else if (action.contains("Hide")) {
                        updateStoryStatus(story, "hidden");
                    } else if (action.contains("ডিলিট")) {
                        confirmDeleteStory(story);
                    }
                })
                .show();
    }

    /**
     * Sends only the new status in the request body, under the signed-in donor's id; without a
     * signed-in donor nothing is sent.
     */
    private void updateStoryStatus(DonationStory story, String newStatus) {
        Donor donor = authManager.getDonor();
        if (donor == null) return;

        java.util.Map<String, String> body = new java.util.HashMap<>();
        body.put("status", newStatus);

        apiService.updateStory(story.getId(), donor.getId(), body, null,
                response -> {
                    if (!isAdded()) return;
                    if (response.optBoolean("success", false)) {
                        Toast.makeText(getContext(), "স্ট্যাটাস আপডেট হয়েছে ✅", Toast.LENGTH_SHORT).show();
                        // A successful update reloads from the server instead of editing the local
                        // list, so the story moves to its new status group on reload.
                        loadStories(); // reload
                    } else {
                        Toast.makeText(getContext(), response.optString("message", "আপডেট ব্যর্থ হয়েছে"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * The delete request is sent only after the positive button is pressed; the negative button
     * just closes the dialog.
     */
    private void confirmDeleteStory(DonationStory story) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("নিশ্চিত করুন")
                .setMessage("এই গল্পটি স্থায়ীভাবে মুছে ফেলা হবে।")
                .setPositiveButton("ডিলিট করুন", (d, w) -> {
                    apiService.deleteStory(story.getId(),
                            response -> {
                                if (!isAdded()) return;
                                if (response.optBoolean("success", false)) {
                                    Toast.makeText(getContext(), "গল্পটি মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                                    // As with a status change, success reloads the list instead of
                                    // removing the item locally.
                                    loadStories();
                                } else {
                                    Toast.makeText(getContext(), response.optString("message", "ব্যর্থ হয়েছে"), Toast.LENGTH_SHORT).show();
                                }
                            },
                            error -> {
                                if (!isAdded()) return;
                                Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                            });
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    // ── State helpers ─────────────────────────────────────────────────────────

    private void showShimmer() {
        // Each of the three helpers makes one view visible and hides the other two, so exactly one
        // state shows at a time.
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
        // Drops a pending 15 s timeout so it cannot run against a destroyed view hierarchy.
        handler.removeCallbacksAndMessages(null);
    }
}
