/*
 * Displays admin blood request posts from the server as a list that can be narrowed by status chip
 * and free-text search, refreshed by swiping, and acted on. onViewCreated reads an optional
 * "filter" argument, wires adapter, chips, search and refresh, then calls loadPosts. loadPosts
 * fetches the posts, removes duplicate IDs into allPosts and hands off to applyFilter. applyFilter
 * rebuilds shownPosts from allPosts using the shared filterStatus and searchQuery fields. Approve,
 * reject, delete and edit each go through the server and then reload the whole list instead of
 * patching it locally.
 */
package com.solrivo.blooddonors.ui.admin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.BloodPost;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.posts.BloodPostAdapter;
import com.solrivo.blooddonors.ui.posts.BloodPostDetailsBottomSheet;
import com.solrivo.blooddonors.ui.posts.RequestBloodBottomSheet;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.DonorProfileLoader;

import java.util.ArrayList;
import java.util.List;

public class AdminPostsFragment extends Fragment {

    private static final String TAG = "AdminPostsFragment";

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout shimmerLayout, emptyView;
    private ChipGroup chipFilterGroup;
    private TextInputEditText etSearch;
    private BloodPostAdapter adapter;
    private ApiService apiService;
    private AuthManager authManager;

    /**
     * Every post from the last successful load, with duplicate IDs removed; filtering never
     * changes it, so chip and search changes can be re-applied without a network call.
     */
    private final List<BloodPost> allPosts = new ArrayList<>();
    /**
     * Filtered subset of allPosts; it is the same list object passed to the adapter's constructor
     * and is cleared and refilled on every applyFilter call.
     */
    private final List<BloodPost> shownPosts = new ArrayList<>();
    /**
     * Runs on the main thread, so the timeout callback can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set true by either API callback so the 15-second timer knows a response came in; reset to
     * false at the start of every load.
     */
    private boolean dataLoaded = false;
    private String filterStatus = null; // null = সব
    private String searchQuery = "";

    /**
     * Passing the layout to the Fragment constructor makes the framework inflate it, so no
     * onCreateView override is needed.
     */
    public AdminPostsFragment() { super(R.layout.fragment_admin_posts); }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be looked up before the setup methods run, because each one dereferences
        // these fields.
        apiService  = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());

        swipeRefresh    = view.findViewById(R.id.swipeRefresh);
        recyclerView    = view.findViewById(R.id.recyclerView);
        shimmerLayout   = view.findViewById(R.id.shimmerLayout);
        emptyView       = view.findViewById(R.id.emptyView);
        chipFilterGroup = view.findViewById(R.id.chipFilterGroup);
        etSearch        = view.findViewById(R.id.etSearch);

        // Arguments থেকে initial filter নাও
        Bundle args = getArguments();
        // "all" in any case maps to the null filter, and other values are lowercased; for example
        // "Pending" becomes "pending", and the chip match below is case-insensitive anyway.
        if (args != null) {
            String f = args.getString("filter", null);
            if (f != null && !f.equalsIgnoreCase("all"))
                filterStatus = f.toLowerCase();
        }

        // Chips are built after filterStatus is read from the arguments so the matching chip
        // starts checked; loadPosts comes last so its callbacks find the adapter ready.
        setupAdapter();
        setupChips();
        setupSearch();
        setupSwipeRefresh();
        loadPosts();
    }

    // ── Adapter ───────────────────────────────────────────────────────────
    private void setupAdapter() {
        adapter = new BloodPostAdapter(shownPosts);
        adapter.setCurrentUser(-1, true); // admin view
        adapter.setVertical(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        adapter.setOnPostActionListener(new BloodPostAdapter.OnPostActionListener() {
            @Override public void onPosterAvatarClick(BloodPost post) {
                // Only the poster's ID is used from the converted Donor; the loader fetches the
                // full profile itself.
                Donor donor = post.toPosterDonor();
                new DonorProfileLoader(requireContext(), getParentFragmentManager())
                        .fetchAndShowProfile(donor.getId());
            }
            @Override public void onCallClick(BloodPost post) {
                // The post's contact number wins; the poster's phone is the fallback. If both are
                // empty, nothing happens.
                String phone = !post.getContactNumber().isEmpty()
                        ? post.getContactNumber() : post.getPosterPhone();
                if (!phone.isEmpty())
                    try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
                    catch (android.content.ActivityNotFoundException e) { Toast.makeText(getContext(), R.string.error_open_link, Toast.LENGTH_SHORT).show(); }
            }
            @Override public void onShareClick(BloodPost post) {
                // The contact line uses the same contact-number-then-poster-phone choice as
                // onCallClick.
                String msg = "🩸 রক্তের প্রয়োজন\n\n"
                        + "রোগী: " + post.getPatientName() + "\n"
                        + "গ্রুপ: " + post.getBloodGroup() + "\n"
                        + "হাসপাতাল: " + post.getHospital() + "\n"
                        + "এলাকা: " + post.getLocation() + "\n"
                        + "যোগাযোগ: " + (!post.getContactNumber().isEmpty()
                        ? post.getContactNumber() : post.getPosterPhone())
                        + "\n\n" + getString(R.string.app_name);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(i, getString(R.string.action_share)));
            }
            @Override public void onEditClick(BloodPost post) {
                // The tag check stops a fast double tap from opening two edit sheets; the same tag
                // is used when showing it.
                if (getChildFragmentManager().findFragmentByTag("EditPost") != null) return;
                RequestBloodBottomSheet sheet = RequestBloodBottomSheet.newInstanceForEdit(post);
                // After the edit is saved the list is reloaded from the server rather than updated
                // in place.
                sheet.setOnPostCreatedListener(() -> loadPosts());
                sheet.show(getChildFragmentManager(), "EditPost");
            }
            @Override public void onDeleteClick(BloodPost post) {
                confirmDelete(post);
            }
            @Override public void onGotBloodClick(BloodPost post) { }

            @Override public void onApproveClick(BloodPost post) {
                // Approval sends the status "active" with a null reason; only rejection supplies a
                // reason.
                updatePostStatus(post.getId(), "active", null);
            }
            @Override public void onRejectClick(BloodPost post) {
                showRejectDialog(post.getId());
            }
            @Override public void onPostClick(BloodPost post) {
                // Same double-tap guard as onEditClick, keyed on the details sheet's tag.
                if (getChildFragmentManager().findFragmentByTag("BloodPostDetails") != null) return;
                BloodPostDetailsBottomSheet.newInstance(post)
                        .show(getChildFragmentManager(), "BloodPostDetails");
            }
        });
    }

    // ── Dynamic chips ─────────────────────────────────────────────────────
    private void setupChips() {
        if (chipFilterGroup == null) return;
        // The listener is removed before rebuilding so that check() calls made while adding chips
        // don't call applyFilter mid-build.
        chipFilterGroup.setOnCheckedStateChangeListener(null);
        chipFilterGroup.removeAllViews();

        // Each row is {label, status tag}; the first row's null tag means no status filter and
        // matches the null filterStatus.
        String[][] chips = {
                {"সব", null},
                {"⏳ পেন্ডিং", "pending"},
                {"✅ সক্রিয়", "active"},
                {"❌ প্রত্যাখ্যাত", "rejected"},
                {"✔ সম্পন্ন", "fulfilled"},
        };
        for (String[] c : chips) {
            Chip chip = new Chip(requireContext());
            int id = View.generateViewId();
            chip.setId(id);
            chip.setText(c[0]); chip.setCheckable(true); chip.setTag(c[1]);
            // If filterStatus matches no row, for example an argument of "expired", no chip starts
            // checked, yet applyFilter still filters by that value.
            boolean checked = (c[1] == null && filterStatus == null)
                    || (c[1] != null && c[1].equalsIgnoreCase(filterStatus));
            chipFilterGroup.addView(chip);
            if (checked) chipFilterGroup.check(id);
        }
        chipFilterGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // When every chip is unchecked, the first ("all") chip is checked again; that check
            // fires this listener once more with its null tag, which resets filterStatus to null.
            if (checkedIds.isEmpty()) {
                View first = group.getChildAt(0);
                if (first instanceof Chip) group.check(first.getId());
            } else {
                View sel = group.findViewById(checkedIds.get(0));
                // The chip's tag carries the status value, so the label text never has to be
                // parsed.
                if (sel instanceof Chip) { filterStatus = (String) sel.getTag(); applyFilter(); }
            }
        });
    }

    // ── Search ────────────────────────────────────────────────────────────
    private void setupSearch() {
        if (etSearch == null) return;
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable e) {
                // The query is trimmed here and lowercased in applyFilter, so "  O+ " searches for
                // "o+".
                searchQuery = e != null ? e.toString().trim() : "";
                applyFilter();
            }
        });
    }

    // ── SwipeRefresh ──────────────────────────────────────────────────────
    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(R.color.deep_crimson);
        swipeRefresh.setOnRefreshListener(() -> {
            // Clearing the field fires afterTextChanged, which already resets searchQuery; the
            // explicit reset on the next line also covers a layout with no search field.
            if (etSearch != null) etSearch.setText("");
            searchQuery = "";
            loadPosts();
        });
    }

    // ── Load ──────────────────────────────────────────────────────────────
    private void loadPosts() {
        // Guards calls that arrive from server callbacks after the fragment has been detached.
        if (!isAdded()) return;
        dataLoaded = false;
        // The shimmer stays until a response, an error or the timeout replaces it.
        showShimmer();

        // Fallback timer: if no response has arrived after 15 seconds, hide the shimmer and show
        // the empty view. A response arriving later still sets dataLoaded and fills the list. An
        // earlier load's timer is dropped first, so it can't fire during this load.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (!dataLoaded && isAdded()) showEmpty();
        }, 15000);

        apiService.getAdminPosts(
                response -> {
                    // Set before the isAdded check so the pending timer sees the response even if
                    // the fragment is leaving.
                    dataLoaded = true;
                    if (!isAdded()) return;
                    // Stops the swipe spinner; the timeout path doesn't do this, so after a
                    // timeout the spinner keeps running until a response arrives.
                    swipeRefresh.setRefreshing(false);
                    try {
                        // success, posts বা data কিছুই না থাকলে খালি দেখাও
                        if (!response.optBoolean("success", false) && !response.has("posts")
                                && !response.has("data")) {
                            Log.w(TAG, "success=false: " + response.optString("message"));
                            showEmpty(); return;
                        }
                        List<BloodPost> posts = BloodPost.listFromResponse(response);
                        allPosts.clear();
                        // ID dedupe — image আছে এমনটা কন্টেন্ট নেবে
                        java.util.Map<Integer, BloodPost> seen = new java.util.LinkedHashMap<>();
                        for (BloodPost p : posts) {
                            BloodPost existing = seen.get(p.getId());
                            // The first post seen for an ID is kept unless a later one has a
                            // poster image and the kept one doesn't. LinkedHashMap keeps the
                            // first-seen order even on replacement: IDs 5 (no image), 7, 5 (image)
                            // give 5 (image version), 7.
                            if (existing == null
                                    || ((existing.getPosterImage() == null || existing.getPosterImage().isEmpty())
                                    && p.getPosterImage() != null && !p.getPosterImage().isEmpty())) {
                                seen.put(p.getId(), p);
                            }
                        }
                        allPosts.addAll(seen.values());
                        // Applies the current chip and search to the fresh data, so a reload keeps
                        // the admin's chosen filter.
                        applyFilter();
                    } catch (Exception e) { Log.e(TAG, "Parse error", e); showEmpty(); }
                },
                error -> {
                    // Errors also count as a response, so the timer does not fire a second
                    // showEmpty.
                    dataLoaded = true;
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    Log.e(TAG, "API error: " + error.toString());
                    showEmpty();
                }
        );
    }

    // ── Filter + search ───────────────────────────────────────────────────
    private void applyFilter() {
        // Rebuilt from scratch each time. Before the first load finishes allPosts is empty, so a
        // chip or search change here replaces the shimmer with the empty view.
        shownPosts.clear();
        String q = searchQuery.toLowerCase();
        for (BloodPost p : allPosts) {
            // Status filter
            if (filterStatus != null && !filterStatus.equalsIgnoreCase(p.getStatus())) continue;
            // Search
            if (!q.isEmpty()
                    && !contains(p.getPatientName(), q)
                    && !contains(p.getHospital(), q)
                    && !contains(p.getDescription(), q)
                    && !contains(p.getLocation(), q)
                    && !contains(p.getContactNumber(), q)
                    && !contains(p.getBloodGroup(), q)
                    && !contains(p.getPosterName(), q)) continue;
            shownPosts.add(p);
        }
        adapter.updateList(shownPosts);
        if (shownPosts.isEmpty()) showEmpty();
        else showList();
    }

    private boolean contains(String str, String q) {
        // Lowercases the field with the default locale to match the query, which applyFilter
        // lowercased the same way.
        return str != null && str.toLowerCase().contains(q);
    }

    // ── Approve / Reject ──────────────────────────────────────────────────
    private void updatePostStatus(int postId, String status, String reason) {
        // Shared by approve and reject; the status string decides both the request and which
        // success toast appears.
        apiService.updatePostStatus(postId, status, reason,
                response -> {
                    if (!isAdded()) return;
                    if (response.optBoolean("success", false)) {
                        // Any status other than "active" gets the rejection message, since only
                        // those two values reach this method.
                        String msg = "active".equals(status)
                                ? "✅ অনুমোদিত হয়েছে" : "❌ প্রত্যাখ্যান করা হয়েছে";
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        // On success the whole list is reloaded so the post's new status and
                        // filter position come from the server.
                        loadPosts();
                    } else {
                        // The server's message is shown when present, otherwise a fixed fallback.
                        Toast.makeText(getContext(),
                                response.optString("message", "আপডেট ব্যর্থ"),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    Log.e(TAG, "updatePostStatus error: " + error);
                    Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show();
                }
        );
    }

    private void showRejectDialog(int postId) {
        android.widget.EditText et = new android.widget.EditText(requireContext());
        et.setHint("প্রত্যাখ্যানের কারণ লিখুন (ঐচ্ছিক)...");
        // Converts 20dp to pixels; at a density of 2.0 this gives 40px of padding on each side.
        int pad = (int)(20 * getResources().getDisplayMetrics().density);
        LinearLayout vl = new LinearLayout(requireContext());
        vl.setOrientation(LinearLayout.VERTICAL);
        vl.setPadding(pad, pad, pad, pad);
        // The EditText sits inside a padded LinearLayout because setView places the view edge to
        // edge.
        et.setLayoutParams(new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        vl.addView(et);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("অনুরোধ প্রত্যাখ্যান")
                .setMessage("আপনি কি নিশ্চিত যে এই পোস্টটি প্রত্যাখ্যান করবেন?")
                .setView(vl)
                .setPositiveButton("প্রত্যাখ্যান করুন", (d, w) -> {
                    // A blank field sends an empty string, not null, as the rejection reason.
                    String reason = et.getText().toString().trim();
                    updatePostStatus(postId, "rejected", reason);
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    // ── Delete ────────────────────────────────────────────────────────────
    private void confirmDelete(BloodPost post) {
        // The delete request is only sent from the positive button, so dismissing or cancelling
        // leaves the post untouched.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("পোস্ট ডিলিট")
                .setMessage("এই পোস্টটি কি ডিলিট করতে চান? এটি চিরতরে ডাটাবেজ থেকে মুছে যাবে।")
                .setPositiveButton("ডিলিট", (d, w) ->
                        apiService.deletePost(post.getId(),
                                response -> {
                                    if (!isAdded()) return;
                                    if (response.optBoolean("success", false)) {
                                        Toast.makeText(getContext(), "পোস্ট ডিলিট হয়েছে",
                                                Toast.LENGTH_SHORT).show();
                                        // Reloads instead of removing the post locally, so
                                        // allPosts and shownPosts stay in step with the server.
                                        loadPosts();
                                    } else {
                                        Toast.makeText(getContext(),
                                                response.optString("message", "ডিলিট ব্যর্থ"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                },
                                error -> {
                                    if (!isAdded()) return;
                                    Toast.makeText(getContext(), "সার্ভার ত্রুটি",
                                            Toast.LENGTH_SHORT).show();
                                }))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    // ── UI states ─────────────────────────────────────────────────────────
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

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending timeout so it can't run showEmpty against views that have been
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
