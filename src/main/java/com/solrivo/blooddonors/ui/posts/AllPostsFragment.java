/*
 * Shows the public blood-request posts in a vertical, pull-to-refresh list with four mutually
 * exclusive states: shimmer, list, empty and error. loadPosts fetches posts through ApiService,
 * merges duplicates by post ID and refills postList, the same list the adapter holds. The
 * adapter's action listener opens details, donor or edit sheets, dials, shares, deletes after
 * confirmation, or marks a post fulfilled, and most server changes end in another loadPosts call.
 * A main-thread handler and the dataLoaded flag work as a 15-second fallback, so the shimmer turns
 * into the error view if neither network callback arrives.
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
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.BloodPost;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.donors.DonorDetailsBottomSheet;
import com.solrivo.blooddonors.utils.AuthManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AllPostsFragment extends Fragment {

    private static final String TAG = "AllPostsFragment";

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * At most one of these and the list is visible at a time; only the show methods below change
     * them.
     */
    private LinearLayout shimmerLayout, emptyView, errorView;
    private BloodPostAdapter adapter;
    /**
     * Handed to the adapter once and then cleared and refilled in place by loadPosts.
     */
    private final List<BloodPost> postList = new ArrayList<>();

    private ApiService apiService;
    private AuthManager authManager;

    // Safety timeout to avoid permanent shimmer
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cleared at the start of each load and set by either network callback; the timeout only shows
     * the error view while it is still false.
     */
    private boolean dataLoaded = false;

    public AllPostsFragment() { super(R.layout.fragment_all_posts); }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both must exist before setupRecyclerView, which reads the signed-in user, and before
        // loadPosts.
        apiService = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());

        initViews(view);
        setupRecyclerView();
        setupSwipeRefresh();
        loadPosts();
    }

    private void initViews(View v) {
        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        recyclerView = v.findViewById(R.id.recyclerView);
        shimmerLayout = v.findViewById(R.id.shimmerLayout);
        emptyView = v.findViewById(R.id.emptyView);
        errorView = v.findViewById(R.id.errorView);

        v.findViewById(R.id.btnRetry).setOnClickListener(btn -> loadPosts());
    }

    private void setupRecyclerView() {
        User currentUser = authManager.getUser();
        Donor currentDonor = authManager.getDonor();
        
        // Admin mode needs all three conditions; a logged-in user that cannot be read still counts
        // as non-admin.
        boolean isAdminMode = authManager.isLoggedIn()
                && currentUser != null
                && currentUser.isAdmin();
        // -1 stands for no signed-in donor and is passed to the adapter along with the admin flag.
        int currentDonorId = currentDonor != null ? currentDonor.getId() : -1;

        adapter = new BloodPostAdapter(postList, false);
        adapter.setCurrentUser(currentDonorId, isAdminMode);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setVertical(true);
        adapter.setOnPostActionListener(new BloodPostAdapter.OnPostActionListener() {
            @Override public void onPosterAvatarClick(BloodPost post) {
                DonorDetailsBottomSheet bottomSheet = DonorDetailsBottomSheet.newInstance(post.toPosterDonor());
                bottomSheet.show(requireActivity().getSupportFragmentManager(), "DonorDetailsBottomSheet");
            }

            @Override public void onCallClick(BloodPost post) {
                // The post's own contact number wins; the poster's phone is used only when it is
                // empty, and if both are empty the tap does nothing.
                String phone = !post.getContactNumber().isEmpty() ? post.getContactNumber() : post.getPosterPhone();
                if (!phone.isEmpty()) {
                    // A device with no dialer throws ActivityNotFoundException, which is turned
                    // into a short error toast.
                    try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
                    catch (android.content.ActivityNotFoundException e) { Toast.makeText(getContext(), R.string.error_open_link, Toast.LENGTH_SHORT).show(); }
                }
            }
            @Override public void onShareClick(BloodPost post) {
                // One field per line, then the contact, chosen with the same fallback as the call
                // action, then the app name as a footer.
                String text = "🩸 রক্তের প্রয়োজন\n\n"
                        + "রোগী: " + post.getPatientName() + "\n"
                        + "গ্রুপ: " + post.getBloodGroup() + "\n"
                        + "হাসপাতাল: " + post.getHospital() + "\n"
                        + "এলাকা: " + post.getLocation() + "\n";
                String contact = !post.getContactNumber().isEmpty() ? post.getContactNumber() : post.getPosterPhone();
                text += "যোগাযোগ: " + contact + "\n\n";
                text += getString(R.string.app_name);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(i, getString(R.string.action_share)));
            }
            @Override public void onEditClick(BloodPost post) {
                // The tag check stops a second edit sheet from opening over one that is already
                // shown; a saved edit reloads the list.
                if (getChildFragmentManager().findFragmentByTag("EditPostFromAll") != null) return;
                RequestBloodBottomSheet sheet = RequestBloodBottomSheet.newInstanceForEdit(post);
                sheet.setOnPostCreatedListener(() -> loadPosts());
                sheet.show(getChildFragmentManager(), "EditPostFromAll");
            }
            @Override public void onDeleteClick(BloodPost post) { confirmDelete(post); }
            @Override public void onGotBloodClick(BloodPost post) {
                // Ask the poster to confirm the request is fulfilled
                new MaterialAlertDialogBuilder(requireContext())
                        .setTitle("অভিনন্দন! 🎉")
                        .setMessage("আপনি কি প্রয়োজনীয় রক্ত পেয়ে গেছেন? এটি নিশ্চিত করলে পোস্টটি 'সম্পন্ন' হিসেবে চিহ্নিত হবে।")
                        .setPositiveButton("হ্যাঁ, পেয়েছি", (dialog, which) -> {
                            // Sends status "fulfilled" with a fixed note; the list reloads only
                            // when the reply carries success true, and a missing flag counts as
                            // failure.
                            apiService.updatePostStatus(post.getId(), "fulfilled", "রক্ত ম্যানেজ হয়ে গেছে",
                                    response -> {
                                        // Replies can arrive after the fragment is detached, so
                                        // the UI is touched only while it is still added.
                                        if (!isAdded()) return;
                                        if (response.optBoolean("success", false)) {
                                            Toast.makeText(getContext(), "রেকর্ড সেভ করা হয়েছে।", Toast.LENGTH_SHORT).show();
                                            loadPosts();
                                        }
                                    },
                                    error -> { if (isAdded()) Toast.makeText(getContext(), "সার্ভার এরর", Toast.LENGTH_SHORT).show(); });
                        })
                        .setNegativeButton("এখনো পাইনি", null)
                        .show();
            }
            @Override public void onPostClick(BloodPost post) {
                // Prevent opening duplicate stacked bottom sheets
                if (getChildFragmentManager().findFragmentByTag("BloodPostDetails") != null) return;
                
                BloodPostDetailsBottomSheet sheet = BloodPostDetailsBottomSheet.newInstance(post);
                sheet.show(getChildFragmentManager(), "BloodPostDetails");
            }
            // Both are no-ops because this tab offers no moderation.
            @Override public void onApproveClick(BloodPost post) { /* Moderation not used in Public Posts tab */ }
            @Override public void onRejectClick(BloodPost post) { /* Moderation not used in Public Posts tab */ }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(R.color.deep_crimson);
        swipeRefresh.setOnRefreshListener(this::loadPosts);
    }

    private void loadPosts() {
        // Swipe, retry and callbacks can call this after detachment; it does nothing then.
        if (!isAdded()) return;
        dataLoaded = false;
        showShimmer();

        // Safety: stop shimmer after 15s max in case of silent failure; an earlier load's timer is
        // dropped first
        handler.removeCallbacksAndMessages(null);
        // If 15000 ms pass with dataLoaded still false, for example when no callback ever fires,
        // the spinner stops and the error view replaces the shimmer.
        handler.postDelayed(() -> {
            if (!dataLoaded && isAdded()) {
                Log.w(TAG, "Shimmer safety timeout triggered");
                swipeRefresh.setRefreshing(false);
                showError();
            }
        }, 15000);

        apiService.getPublicPosts(response -> {
            // Set before the isAdded check so a pending timeout stays quiet even when the fragment
            // has gone.
            dataLoaded = true;
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            try {
                Log.d(TAG, "Public posts raw response: " + response.toString());
                List<BloodPost> parsed = BloodPost.listFromResponse(response);

                // The error view appears only when success is explicitly false and nothing was
                // parsed; a missing flag counts as true, and success false with posts still shows
                // them.
                if (!response.optBoolean("success", true) && parsed.isEmpty()) {
                    Log.e(TAG, "API success=false and no public posts: " + response.optString("message"));
                    showError();
                    return;
                }

                postList.clear();
                // LinkedHashMap keeps first-seen order. Example: IDs 5 (no image), 7, 5 (with
                // image) become 5 (with image), 7, with post 5 still in first place.
                Map<Integer, BloodPost> dedupedById = new LinkedHashMap<>();
                for (BloodPost post : parsed) {
                    BloodPost existing = dedupedById.get(post.getId());
                    if (existing == null) {
                        dedupedById.put(post.getId(), post);
                        continue;
                    }
                    boolean existingHasImage = existing.getPosterImage() != null && !existing.getPosterImage().isEmpty();
                    boolean incomingHasImage = post.getPosterImage() != null && !post.getPosterImage().isEmpty();
                    // A later duplicate replaces the kept post only when the kept one has no
                    // poster image and the new one has one; otherwise the first wins.
                    if (!existingHasImage && incomingHasImage) {
                        dedupedById.put(post.getId(), post);
                    }
                }
                postList.addAll(dedupedById.values());
                // The adapter receives the same postList object it was built with.
                adapter.updateList(postList);
                Log.d(TAG, "Parsed public posts count: " + postList.size());

                if (postList.isEmpty()) showEmpty();
                else showList();
            } catch (Exception e) {
                // Any exception from parsing or merging ends in the error view rather than a
                // crash.
                Log.e(TAG, "Parse error while loading public posts", e);
                showError();
            }
        }, error -> {
            // Network failure marks the load done so the timeout does not fire as well, then shows
            // the error view.
            dataLoaded = true;
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            Log.e(TAG, "API Error while loading public posts: " + error.toString());
            showError();
        });
    }

    private void confirmDelete(BloodPost post) {
        // A deletion request is sent only after the user confirms; the negative button just closes
        // the dialog.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("পোস্ট ডিলিট")
                .setMessage("আপনি কি এই পোস্টটি ডিলিট করতে চান?")
                .setPositiveButton("ডিলিট", (dialog, which) -> deletePost(post))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    private void deletePost(BloodPost post) {
        apiService.deletePost(post.getId(),
                response -> {
                    if (!isAdded()) return;
                    // On success the list reloads; otherwise the server's message is shown, with a
                    // fixed fallback text when it has none.
                    if (response.optBoolean("success", false)) {
                        Toast.makeText(getContext(), "পোস্ট ডিলিট হয়েছে", Toast.LENGTH_SHORT).show();
                        loadPosts();
                    } else {
                        Toast.makeText(getContext(), response.optString("message", "ডিলিট ব্যর্থ"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), "সার্ভার সংযোগে সমস্যা", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Each of the four show methods makes exactly one of shimmer, list, empty and error visible.
     */
    private void showShimmer() {
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showList() {
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending timeout so it cannot touch the views after they are destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
