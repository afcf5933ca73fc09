/*
 * Lists the logged-in donor's own blood posts and lets the donor call, share, edit, delete or mark
 * each one fulfilled. Most refreshes go through loadMyPosts, which shows the shimmer, arms a 15 s
 * timeout on the main-thread handler, fetches the donor's posts, drops fulfilled and duplicate
 * entries into postList and hands that list to the adapter. The fetch callbacks and the timeout
 * share the dataLoaded flag to decide whether the timeout still applies. Each show* method makes
 * exactly one of five panes visible, and create, edit, fulfil and delete all reload the list when
 * they succeed.
 */
package com.solrivo.blooddonors.ui.posts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.BloodPost;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.auth.LoginActivity;
import com.solrivo.blooddonors.ui.donors.DonorDetailsBottomSheet;
import com.solrivo.blooddonors.utils.AuthManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the current user's own posts.
 */
public class MyPostsFragment extends Fragment {

    private static final String TAG = "MyPostsFragment";

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Five alternative panes; the show* methods keep exactly one of them visible at a time.
     */
    private LinearLayout shimmerLayout, emptyView, errorView, loginView;
    private FloatingActionButton fabAddPost;

    private BloodPostAdapter adapter;
    /**
     * Final and refilled in place, so the adapter given this list at setup and via updateList
     * always sees the same instance.
     */
    private final List<BloodPost> postList = new ArrayList<>();
    private ApiService apiService;
    private AuthManager authManager;

    /**
     * Bound to the main looper and used only for the load timeout, so
     * removeCallbacksAndMessages(null) can clear it without touching anything else.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset to false when each load starts and set true by either fetch callback, so the timeout
     * can tell whether an answer has arrived.
     */
    private boolean dataLoaded = false;

    public MyPostsFragment() {
        super(R.layout.fragment_my_posts);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        apiService = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());

        // The views must be bound before the setup calls below, because they dereference these
        // fields.
        initViews(view);
        setupRecyclerView();
        setupSwipeRefresh();
        setupFab();
        // On first display onResume follows and calls this again, so two loads start; the second
        // load's removeCallbacksAndMessages drops the first load's timer.
        checkLoginAndLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, for example after returning from LoginActivity,
        // so a fresh login replaces the login prompt.
        checkLoginAndLoad();
    }

    private void initViews(View view) {
        swipeRefresh  = view.findViewById(R.id.swipeRefresh);
        recyclerView  = view.findViewById(R.id.recyclerView);
        shimmerLayout = view.findViewById(R.id.shimmerLayout);
        emptyView     = view.findViewById(R.id.emptyView);
        errorView     = view.findViewById(R.id.errorView);
        loginView     = view.findViewById(R.id.loginView);
        fabAddPost    = view.findViewById(R.id.fabAddPost);

        // Retry calls loadMyPosts directly; that method still falls back to the login prompt if no
        // donor is stored.
        view.findViewById(R.id.btnRetry).setOnClickListener(v -> loadMyPosts());
        view.findViewById(R.id.btnLogin).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), LoginActivity.class)));
    }

    private void setupRecyclerView() {
        Donor currentDonor = authManager.getDonor();
        // Falls back to -1 when no donor is stored. The value is read only here, so a later login
        // reaches the adapter only when the view is recreated.
        int donorId = currentDonor != null ? currentDonor.getId() : -1;

        adapter = new BloodPostAdapter(postList, true);
        adapter.setCurrentUser(donorId, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setVertical(true);

        adapter.setOnPostActionListener(new BloodPostAdapter.OnPostActionListener() {
            @Override public void onPosterAvatarClick(BloodPost post) {
                DonorDetailsBottomSheet.newInstance(post.toPosterDonor())
                        .show(requireActivity().getSupportFragmentManager(), "DonorDetailsBottomSheet");
            }
            @Override public void onPostClick(BloodPost post) {
                // Stops a second details sheet from being stacked when a card is tapped again
                // while the first sheet is still attached.
                if (getChildFragmentManager().findFragmentByTag("BloodPostDetails") != null) return;
                BloodPostDetailsBottomSheet.newInstance(post).show(getChildFragmentManager(), "BloodPostDetails");
            }
            @Override public void onCallClick(BloodPost post) {
                // Prefers the post's contact number and falls back to the poster's phone; if both
                // are empty, the tap does nothing.
                String phone = !post.getContactNumber().isEmpty() ? post.getContactNumber() : post.getPosterPhone();
                if (!phone.isEmpty()) {
                    try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
                    catch (android.content.ActivityNotFoundException e) { Toast.makeText(getContext(), R.string.error_open_link, Toast.LENGTH_SHORT).show(); }
                }
            }
            @Override public void onShareClick(BloodPost post) {
                // Builds the plain-text share message with the same contact-number fallback as the
                // call action, and ends it with the app name.
                String text = "🩸 রক্তের প্র\u09dfোজন\n\n" +
                        "রোগী: " + post.getPatientName() + "\n" +
                        "গ্রুপ: " + post.getBloodGroup() + "\n" +
                        "হাসপাতাল: " + post.getHospital() + "\n" +
                        "এলাকা: " + post.getLocation() + "\n" +
                        "যোগাযোগ: " + (!post.getContactNumber().isEmpty() ? post.getContactNumber() : post.getPosterPhone()) +
                        "\n\n" + getString(R.string.app_name);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
            }
            @Override public void onGotBloodClick(BloodPost post) {
                new MaterialAlertDialogBuilder(requireContext())
                        .setTitle("অভিনন্দন! 🎉")
                        .setMessage("আপনি কি প্রয়োজনীয় রক্ত পেয়ে গেছেন? এটি নিশ্চিত করলে পোস্টটি 'সম্পন্ন' হিসেবে চিহ্নিত হবে।")
                        .setPositiveButton("হ্যাঁ, পেয়েছি", (d, w) -> {
                            // Marks the post "fulfilled" on the server; the reload that follows
                            // then drops it, because loadMyPosts skips fulfilled posts.
                            apiService.updatePostStatus(post.getId(), "fulfilled", "রক্ত ম্যানেজ হয়ে গেছে",
                                    res -> {
                                        // The response can arrive after the fragment is detached,
                                        // and getContext() would then be null.
                                        if (!isAdded()) return;
                                        // A response without success=true shows nothing and
                                        // triggers no reload.
                                        if (res.optBoolean("success", false)) {
                                            Toast.makeText(getContext(), "রেকর্ড সেভ করা হয়েছে।", Toast.LENGTH_SHORT).show();
                                            loadMyPosts();
                                        }
                                    },
                                    err -> { if (isAdded()) Toast.makeText(getContext(), "সার্ভার এরর", Toast.LENGTH_SHORT).show(); });
                        })
                        .setNegativeButton("এখনো পাইনি", null)
                        .show();
            }
            @Override public void onEditClick(BloodPost post) {
                // A separate tag from the create sheet, so an edit sheet and a new-post sheet are
                // guarded independently against double taps.
                if (getChildFragmentManager().findFragmentByTag("EditPostFromMy") != null) return;
                RequestBloodBottomSheet sheet = RequestBloodBottomSheet.newInstanceForEdit(post);
                sheet.setOnPostCreatedListener(() -> loadMyPosts());
                sheet.show(getChildFragmentManager(), "EditPostFromMy");
            }
            @Override public void onDeleteClick(BloodPost post) { confirmDelete(post); }
            @Override public void onApproveClick(BloodPost post) { /* not used here */ }
            @Override public void onRejectClick(BloodPost post) { /* not used here */ }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(R.color.deep_crimson);
        // The spinner is cleared only in the fetch callbacks, not when the timeout fires.
        swipeRefresh.setOnRefreshListener(this::loadMyPosts);
    }

    private void setupFab() {
        fabAddPost.setOnClickListener(v -> {
            // In practice this check is rarely reached, because showLoginPrompt and showShimmer
            // hide the FAB.
            if (!authManager.isLoggedIn()) {
                startActivity(new Intent(requireContext(), LoginActivity.class));
                return;
            }
            if (getChildFragmentManager().findFragmentByTag("RequestBloodFromMyPosts") != null) return;
            RequestBloodBottomSheet sheet = new RequestBloodBottomSheet();
            sheet.setOnPostCreatedListener(() -> loadMyPosts());
            sheet.show(getChildFragmentManager(), "RequestBloodFromMyPosts");
        });
    }

    private void checkLoginAndLoad() {
        // Both checks are needed: a logged-in flag without a stored donor would leave no id to
        // fetch posts for.
        if (!authManager.isLoggedIn() || authManager.getDonor() == null) {
            showLoginPrompt();
        } else {
            loadMyPosts();
        }
    }

    private void loadMyPosts() {
        // Callers include network callbacks that can run after the fragment is detached.
        if (!isAdded()) return;
        Donor donor = authManager.getDonor();
        if (donor == null) { showLoginPrompt(); return; }

        showShimmer();
        dataLoaded = false;

        // If neither callback has run within 15000 ms (15 s), the error pane replaces the shimmer.
        // An earlier load's timer is dropped first.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            // A response that arrives after the timeout still runs its callback and replaces the
            // error pane with the list or empty view.
            if (!dataLoaded && isAdded()) {
                Log.w(TAG, "Shimmer safety timeout triggered for my posts");
                showError();
            }
        }, 15000L);

        apiService.getMyPosts(donor.getId(), response -> {
            dataLoaded = true;
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            try {
                Log.d(TAG, "My posts raw response: " + response.toString());
                // Failures here, and anything else in the block, land in the catch and show the
                // error pane.
                List<BloodPost> myPosts = BloodPost.listFromResponse(response);

                // A missing success flag counts as true. The error pane is shown only when success
                // is false and no posts parsed; if posts parse despite success=false, they are
                // shown.
                if (!response.optBoolean("success", true) && myPosts.isEmpty()) {
                    Log.e(TAG, "API success=false and no posts: " + response.optString("message"));
                    showError();
                    return;
                }

                postList.clear();
                // Filter out fulfilled posts and avoid duplicates
                Map<Integer, BloodPost> uniqueMap = new LinkedHashMap<>();
                for (BloodPost post : myPosts) {
                    if ("fulfilled".equalsIgnoreCase(post.getStatus())) continue; // skip fulfilled
                    BloodPost existing = uniqueMap.get(post.getId());
                    if (existing == null) {
                        uniqueMap.put(post.getId(), post);
                    } else {
                        boolean existingHasImg = existing.getPosterImage() != null && !existing.getPosterImage().isEmpty();
                        boolean currentHasImg = post.getPosterImage() != null && !post.getPosterImage().isEmpty();
                        // Example: ids [5 without image, 7, 5 with image] become [5 with image,
                        // 7]. The second 5 replaces the first in its original slot, while a
                        // duplicate with no image never replaces a kept entry.
                        if (!existingHasImg && currentHasImg) { uniqueMap.put(post.getId(), post); }
                    }
                }
                postList.addAll(uniqueMap.values());
                adapter.updateList(postList);
                Log.d(TAG, "Parsed my posts count (after filter): " + postList.size());
                // The FAB stays visible on the empty view so a first post can still be created.
                if (postList.isEmpty()) showEmpty(); else showList();
            } catch (Exception e) {
                Log.e(TAG, "Parse error while loading my posts", e);
                showError();
            }
        }, error -> {
            // Set before the isAdded check, so the timeout is suppressed even if the fragment is
            // gone.
            dataLoaded = true;
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            Log.e(TAG, "API Error while loading my posts: " + error.toString());
            showError();
        });
    }

    private void confirmDelete(BloodPost post) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("পোস্ট ডিলিট")
                .setMessage("আপনি কি এই পোস্টটি ডিলিট করতে চান?")
                .setPositiveButton("ডিলিট", (d, w) -> deletePost(post))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * Called only after the confirmation dialog in confirmDelete; on success the list is reloaded
     * from the server rather than edited locally.
     */
    private void deletePost(BloodPost post) {
        apiService.deletePost(post.getId(),
                response -> {
                    if (!isAdded()) return;
                    if (response.optBoolean("success", false)) {
                        Toast.makeText(getContext(), "পোস্ট ডিলিট হয়েছে", Toast.LENGTH_SHORT).show();
                        loadMyPosts();
                    } else {
                        // Shows the server's message when one is present, otherwise a fixed
                        // fallback text.
                        Toast.makeText(getContext(), response.optString("message", "ডিলিট ব্যর্থ"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), "সার্ভার সংযোগে সমস্যা", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Hides the FAB while loading; the list, empty and error panes show it again.
     */
    private void showShimmer() {
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        fabAddPost.setVisibility(View.GONE);
    }
    private void showList() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        fabAddPost.setVisibility(View.VISIBLE);
    }
    private void showEmpty() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        fabAddPost.setVisibility(View.VISIBLE);
    }
    private void showError() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        loginView.setVisibility(View.GONE);
        fabAddPost.setVisibility(View.VISIBLE);
    }
    private void showLoginPrompt() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
        fabAddPost.setVisibility(View.GONE); // Not logged in, hide FAB
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending timeout so it cannot run against a destroyed view; the isAdded check
        // inside the timer covers any timer that still runs.
        handler.removeCallbacksAndMessages(null);
    }
}
