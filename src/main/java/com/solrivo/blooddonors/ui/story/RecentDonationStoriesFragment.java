/*
 * Loads donation stories from the server into allStories and shows, in a vertical list, those that
 * match the search box. loadStories sends the signed-in donor's id, or 0 when there is none,
 * replaces allStories on success and reapplies the current query through filterStories.
 * filterStories rebuilds filteredList and switches between the list and the empty view.
 * filteredList is given to the adapter at construction and again on each update. Adapter events go
 * to the like API, the comments sheet, the profile loader, the image preview, or a delete
 * confirmation that reloads the list after a successful delete.
 */
package com.solrivo.blooddonors.ui.story;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.DonationStory;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.auth.LoginActivity;
import com.solrivo.blooddonors.ui.community.DonationStoryAdapter;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.DonorProfileLoader;
import com.solrivo.blooddonors.utils.ShimmerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays all donation stories in a vertical RecyclerView for the
 * "Recent Donation Stories" screen.
 */
public class RecentDonationStoriesFragment extends Fragment {

    private static final String TAG = "RecentStoriesFrag";

    private RecyclerView rvAllStories;
    private View layoutShimmer;
    private View layoutEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private EditText etSearch;
    private ImageView ivClearSearch;
    private DonationStoryAdapter adapter;
    private ApiService apiService;
    private AuthManager authManager;
    private ShimmerHelper shimmerHelper;
    private DonorProfileLoader profileLoader;

    /**
     * The full, unfiltered result of the last successful load; only loadStories replaces its
     * contents.
     */
    private final List<DonationStory> allStories = new ArrayList<>();
    /**
     * The rows currently displayed; it is final so the same instance is rebuilt by filterStories
     * and passed to the adapter.
     */
    private final List<DonationStory> filteredList = new ArrayList<>();

    public RecentDonationStoriesFragment() {
        // Passing the layout id to Fragment's constructor lets Fragment inflate it, so there is no
        // onCreateView override.
        super(R.layout.fragment_recent_donation_stories);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());
        shimmerHelper = new ShimmerHelper();
        profileLoader = new DonorProfileLoader(requireContext(), getChildFragmentManager());

        rvAllStories = view.findViewById(R.id.rvAllStories);
        layoutShimmer = view.findViewById(R.id.layoutShimmer);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);
        swipeRefresh = view.findViewById(R.id.swipeRefreshStories);
        etSearch = view.findViewById(R.id.etStorySearch);
        ivClearSearch = view.findViewById(R.id.ivClearSearch);

        if (layoutShimmer != null) {
            // The helper takes a ViewGroup, so the shimmer layout must be one for this cast to
            // succeed.
            shimmerHelper.attach((ViewGroup) layoutShimmer);
        }

        // The adapter has to exist before setupSearch and loadStories, because both typing and a
        // successful load call filterStories, which uses the adapter.
        setupRecyclerView();
        setupSearch();
        // swipeRefresh is used without a null check, so the layout must provide it. A pull reruns
        // the full load.
        swipeRefresh.setOnRefreshListener(this::loadStories);
        loadStories();
    }

    private void setupSearch() {
        if (etSearch == null) return;
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters the in-memory list; no request is sent.
                filterStories(s.toString());
                if (ivClearSearch != null) {
                    ivClearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        if (ivClearSearch != null) {
            ivClearSearch.setOnClickListener(v -> {
                // Clearing the text fires onTextChanged, which refilters with an empty query and
                // restores the full list.
                etSearch.setText("");
                ivClearSearch.setVisibility(View.GONE);
            });
        }
    }

    private void filterStories(String query) {
        filteredList.clear();
        // A blank or whitespace-only query shows every story. Otherwise the query is lowercased
        // and trimmed once, so "  O+ " becomes "o+", before it is tested against each story.
        if (query == null || query.trim().isEmpty()) {
            filteredList.addAll(allStories);
        } else {
            String lower = query.toLowerCase(Locale.getDefault()).trim();
            for (DonationStory story : allStories) {
                if (matches(story, lower)) {
                    filteredList.add(story);
                }
            }
        }
        // The empty view and the list are toggled opposite each other from the size of the
        // filtered result.
        adapter.updateList(filteredList);
        if (layoutEmpty != null) {
            layoutEmpty.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
        }
        rvAllStories.setVisibility(filteredList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean matches(DonationStory s, String query) {
        // A story matches when any of six text fields contains the query as a substring, ignoring
        // case, so "o+" matches the blood group "O+".
        return contains(s.getDonorName(), query)
                || contains(s.getTitle(), query)
                || contains(s.getDescription(), query)
                || contains(s.getDonorBloodGroup(), query)
                || contains(s.getHospital(), query)
                || contains(s.getDonorAddress(), query);
    }

    private boolean contains(String field, String query) {
        // Null fields never match. Both sides are lowercased with the same default locale, so they
        // fold case the same way.
        return field != null && field.toLowerCase(Locale.getDefault()).contains(query);
    }

    private void setupRecyclerView() {
        rvAllStories.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new DonationStoryAdapter(filteredList, requireContext());
        adapter.setVertical(true);
        adapter.setOnStoryInteractionListener(new DonationStoryAdapter.OnStoryInteractionListener() {
            @Override public void onAvatarClick(DonationStory story) {
                profileLoader.fetchAndShowProfile(story.getDonorId());
            }

            @Override public void onPhotoClick(DonationStory story) {
                ImagePreviewDialog.show(requireContext(), story.getImageLink(), story.getDonorGender());
            }

            @Override public void onLikeClick(DonationStory story, int position) {
                Donor donor = authManager.getDonor();
                // A missing donor, or one with an id of zero or less, counts as signed out.
                if (donor == null || donor.getId() <= 0) {
                    startActivity(new Intent(requireContext(), LoginActivity.class));
                    // Not signed in: opens login and undoes the adapter's toggle, flag and count.
                    // This is the same rollback used when the request fails.
                    adapter.updateLikeAt(position, !story.isLikedByMe(), story.getLikeCount() + (story.isLikedByMe() ? -1 : 1));
                    return;
                }
                // The rollback expressions assume the adapter has already flipped the row. The
                // server reply then sets the final state, falling back to the story's current
                // values when a key is absent.
                apiService.toggleStoryLike(story.getId(), donor.getId(), response -> {
                    // Drops the reply if the fragment has been detached meanwhile.
                    if (!isAdded()) return;
                    boolean liked = response.optBoolean("liked", story.isLikedByMe());
                    int likeCount = response.optInt("likeCount", story.getLikeCount());
                    adapter.updateLikeAt(position, liked, likeCount);
                }, error -> {
                    // Reverses the flip on failure, so a row flipped to liked with count 5 returns
                    // to unliked with 4.
                    adapter.updateLikeAt(position, !story.isLikedByMe(), story.getLikeCount() + (story.isLikedByMe() ? -1 : 1));
                    Log.w(TAG, "Like failed: " + error);
                });
            }

            @Override public void onCommentClick(DonationStory story, int position) {
                openComments(story, position);
            }

            @Override public void onStoryLongClick(DonationStory story) {
                User currentUser = authManager.getUser();
                if (currentUser == null) return;
                // Deletion is offered only to the story's owner, matched by donor profile id, or
                // to an admin. Other users' long presses do nothing, and so do all long presses
                // when no user is stored.
                boolean isOwner = currentUser.getDonorProfile() != null
                        && currentUser.getDonorProfile().getId() == story.getDonorId();
                boolean isAdmin = currentUser.isAdmin();
                if (isOwner || isAdmin) {
                    confirmDeleteStory(story);
                }
            }
        });
        rvAllStories.setAdapter(adapter);
    }

    private void loadStories() {
        if (!isAdded()) return;
        showShimmer();

        Donor donor = authManager.getDonor();
        // A signed-out visitor is sent as donor id 0.
        int donorId = donor != null ? donor.getId() : 0;

        apiService.getDonationStories(donorId, response -> {
            if (!isAdded()) return;
            hideShimmer();
            // Stops the pull-to-refresh spinner whichever way the load was started.
            swipeRefresh.setRefreshing(false);

            List<DonationStory> list = DonationStory.listFromResponse(response);
            allStories.clear();
            allStories.addAll(list);
            // Reapplies the current search text, so a reload keeps the user's filter instead of
            // showing every story.
            String query = etSearch != null ? etSearch.getText().toString() : "";
            filterStories(query);
        }, error -> {
            if (!isAdded()) return;
            Log.e(TAG, "Stories error: " + error);
            hideShimmer();
            swipeRefresh.setRefreshing(false);
            // On error both lists stay as they were. The list view stays hidden from showShimmer
            // and only the empty view appears.
            if (layoutEmpty != null) layoutEmpty.setVisibility(View.VISIBLE);
        });
    }

    private void openComments(DonationStory story, int position) {
        Donor donor = authManager.getDonor();
        // A signed-out visitor opens the comments with donor id 0.
        int donorId = donor != null ? donor.getId() : 0;
        StoryCommentsBottomSheet sheet = StoryCommentsBottomSheet.newInstance(story.getId(), donorId);
        sheet.setOnCommentCountChangedListener(newCount ->
                adapter.updateCommentCountAt(position, newCount));
        sheet.show(getChildFragmentManager(), "StoryComments");
    }

    private void confirmDeleteStory(DonationStory story) {
        // Deletion runs only from the positive button; the negative button has no handler and just
        // closes the dialog.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("গল্প মুছে ফেলুন")
                .setMessage("আপনি কি নিশ্চিত যে এই গল্পটি মুছে ফেলতে চান? এটি আর ফিরে পাওয়া যাবে না।")
                .setPositiveButton("ডিলিট করুন", (dialog, which) -> deleteStory(story.getId()))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    private void deleteStory(int storyId) {
        apiService.deleteStory(storyId, response -> {
            if (!isAdded()) return;
            // Success needs an explicit true success flag. Otherwise the server's message, or a
            // fixed fallback text, is shown and the list is kept as it is.
            if (response.optBoolean("success", false)) {
                Toast.makeText(getContext(), "গল্পটি সফলভাবে মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                // Reloads from the server instead of removing the row locally, so both lists match
                // the server after a delete.
                loadStories();
            } else {
                String msg = response.optString("message", "গল্পটি মুছতে সমস্যা হয়েছে");
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!isAdded()) return;
            Toast.makeText(getContext(), "সার্ভার ত্রুটি, অনুগ্রহ করে আবার চেষ্টা করুন", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Hides the list and the empty view while loading; filterStories or the error path decides
     * which one returns.
     */
    private void showShimmer() {
        if (layoutShimmer != null) layoutShimmer.setVisibility(View.VISIBLE);
        rvAllStories.setVisibility(View.GONE);
        if (layoutEmpty != null) layoutEmpty.setVisibility(View.GONE);
        shimmerHelper.start();
    }

    private void hideShimmer() {
        shimmerHelper.stop();
        if (layoutShimmer != null) layoutShimmer.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Stops the shimmer along with the view, since otherwise only a finished load would call
        // hideShimmer.
        shimmerHelper.stop();
        super.onDestroyView();
    }
}
