/*
 * Shows every donor fetched from ApiService in an admin list that can be narrowed by status chips
 * and a text search, and lets the admin approve, reject, edit or delete a donor. loadDonors fills
 * allDonors from the server, and applyFilter rebuilds the adapter's list from allDonors,
 * currentFilter and searchQuery, choosing between the list and the empty view. Approve, reject,
 * delete and a finished edit each call the API and then run loadDonors again. A main-thread
 * handler and the dataLoaded flag together limit how long the loading shimmer stays up.
 */
package com.solrivo.blooddonors.ui.admin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.donors.DonorAdapter;
import com.solrivo.blooddonors.ui.donors.DonorDetailsBottomSheet;
import com.solrivo.blooddonors.ui.donors.UpdateDonorDetailsFragment;
import com.solrivo.blooddonors.utils.AuthManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * AdminDonorsFragment — Shows all donors with search, filter, approve, reject, edit and delete.
 */
public class AdminDonorsFragment extends Fragment {

    private static final String TAG = "AdminDonorsFragment";

    private ApiService apiService;
    private AuthManager authManager;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout shimmerLayout;
    private LinearLayout emptyView;
    private ChipGroup chipGroup;
    private TextInputEditText etSearch;
    private DonorAdapter adapter;
    /**
     * Unfiltered donors from the last successful load, kept so that chip and search changes can
     * refilter without another request.
     */
    private final List<Donor> allDonors = new ArrayList<>();
    /**
     * Always one of "all", "pending", "approved" or "rejected"; "all" skips the status check in
     * applyFilter.
     */
    private String currentFilter = "all";
    private String searchQuery = "";
    /**
     * Runs only the loading timeout; it is cleared before each load and in onDestroyView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to false when a load starts and to true by either API callback, so the timeout shows the
     * empty view only while no reply has come.
     */
    private boolean dataLoaded = false;

    public AdminDonorsFragment() {
        // Passing the layout to the superclass lets Fragment inflate it, so onViewCreated can look
        // up the views.
        super(R.layout.fragment_admin_donors);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        recyclerView = view.findViewById(R.id.recyclerView);
        shimmerLayout = view.findViewById(R.id.shimmerLayout);
        emptyView = view.findViewById(R.id.emptyView);
        chipGroup = view.findViewById(R.id.chipGroup);
        etSearch = view.findViewById(R.id.etSearch);

        adapter = new DonorAdapter(new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        adapter.setOnApproveClickListener(this::approveDonor);
        adapter.setOnRejectClickListener(this::showRejectDialog);
        adapter.setOnDeleteClickListener(this::confirmDelete);
        adapter.setOnEditClickListener(donor -> {
            UpdateDonorDetailsFragment editFragment = UpdateDonorDetailsFragment.newInstanceForDonor(donor);
            // After a successful edit the whole list is fetched again rather than patched in
            // place.
            editFragment.setOnDonorUpdatedListener(this::loadDonors);
            editFragment.show(getChildFragmentManager(), "EditDonor");
        });
        adapter.setOnSeeMoreClickListener(donor -> {
            DonorDetailsBottomSheet sheet = DonorDetailsBottomSheet.newInstance(donor);
            sheet.show(getChildFragmentManager(), "DonorDetails");
        });

        chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // The chip is mapped back to a status string, and anything other than the three status
            // chips counts as "all".
            if (checkedIds.contains(R.id.chipPending))
                currentFilter = "pending";
            else if (checkedIds.contains(R.id.chipApproved))
                currentFilter = "approved";
            else if (checkedIds.contains(R.id.chipRejected))
                currentFilter = "rejected";
            else
                currentFilter = "all";
            applyFilter();
        });

        // Read optional filter argument, e.g. filter = "pending"
        Bundle args = getArguments();
        if (args != null) {
            // A value is accepted in any case and stored in lower case, so "Pending" becomes
            // "pending". An unknown value leaves the filter at "all".
            String argFilter = args.getString("filter", "all");
            if ("pending".equalsIgnoreCase(argFilter)
                    || "approved".equalsIgnoreCase(argFilter)
                    || "rejected".equalsIgnoreCase(argFilter)
                    || "all".equalsIgnoreCase(argFilter)) {
                currentFilter = argFilter.toLowerCase();
            }
        }
        // Highlight the correct chip based on the starting filter
        if ("pending".equals(currentFilter)) {
            // The chip is set before loadDonors runs, so the shimmer that loadDonors shows is the
            // last visibility change in this method.
            chipGroup.check(R.id.chipPending);
        } else if ("approved".equals(currentFilter)) {
            chipGroup.check(R.id.chipApproved);
        } else if ("rejected".equals(currentFilter)) {
            chipGroup.check(R.id.chipRejected);
        } else {
            chipGroup.check(R.id.chipAll);
        }

        swipeRefresh.setColorSchemeResources(R.color.deep_crimson);
        swipeRefresh.setOnRefreshListener(() -> {
            // Clearing the field also fires the text watcher, which refilters with an empty query
            // before the new load starts.
            if (etSearch != null)
                etSearch.setText("");
            searchQuery = "";
            loadDonors();
        });

        setupSearch();
        loadDonors();
    }

    private void setupSearch() {
        if (etSearch == null)
            return;
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed, so "  a+ " searches for "a+". A null Editable is treated
                // as an empty search.
                searchQuery = s != null ? s.toString().trim() : "";
                applyFilter();
            }
        });
    }

    private void loadDonors() {
        // Replies and retries can arrive after the fragment is detached, so nothing is loaded or
        // shown then.
        if (!isAdded())
            return;
        dataLoaded = false;
        showShimmer();

        // 15-second timeout → show empty; an earlier load's timeout is dropped first
        handler.removeCallbacksAndMessages(null);
        // The timeout shows the empty view after 15000 ms if no reply has come. A reply that
        // arrives later still sets the list through applyFilter.
        handler.postDelayed(() -> {
            if (!dataLoaded && isAdded())
                showEmpty();
        }, 15000);

        apiService.getAllDonors(
                response -> {
                    // This is set before the isAdded check, so a late reply still stops the
                    // timeout from acting.
                    dataLoaded = true;
                    if (!isAdded())
                        return;
                    swipeRefresh.setRefreshing(false);
                    try {
                        if (response.optBoolean("success", false)) {
                            JSONArray donors = response.optJSONArray("donors");
                            // The list is cleared only when the server reports success. On a
                            // failed reply the old donors stay in allDonors while the empty view
                            // is shown.
                            allDonors.clear();
                            if (donors != null) {
                                for (int i = 0; i < donors.length(); i++) {
                                    // getJSONObject can throw, which jumps to the catch block and
                                    // leaves allDonors holding only the donors parsed before the
                                    // bad entry.
                                    Donor donor = Donor.fromJson(donors.getJSONObject(i));
                                    // Skip donors without a valid id
                                    if (donor.getId() > 0) {
                                        allDonors.add(donor);
                                    }
                                }
                            }
                            applyFilter();
                        } else {
                            // If "success" is missing it counts as false, so the reply is treated
                            // as a failure.
                            showEmpty();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Parse error", e);
                        showEmpty();
                    }
                },
                error -> {
                    dataLoaded = true;
                    if (!isAdded())
                        return;
                    swipeRefresh.setRefreshing(false);
                    // Any network error is shown the same way as an empty result, with no message
                    // to the admin.
                    showEmpty();
                });
    }

    private void applyFilter() {
        // A new list is built on each call, so the adapter never holds the allDonors instance
        // itself.
        List<Donor> filtered = new ArrayList<>();
        String q = searchQuery.toLowerCase();
        for (Donor d : allDonors) {
            // The status check ignores case, so a donor whose status is "Approved" passes the
            // "approved" chip.
            boolean statusMatch = "all".equals(currentFilter)
                    || currentFilter.equalsIgnoreCase(d.getStatus());
            // A donor matches if the query is a substring of the name, mobile number or blood
            // group. For example, "a+" matches the blood group "A+" because both sides are
            // lower-cased.
            boolean searchMatch = q.isEmpty()
                    || contains(d.getName(), q)
                    || contains(d.getMobileNumber(), q)
                    || contains(d.getBloodGroup(), q);
            if (statusMatch && searchMatch)
                filtered.add(d);
        }
        adapter.updateList(filtered);

        // requireContext throws if the fragment is detached. This method is called from the UI
        // listeners and from the load callback only after its isAdded check.
        adapter.updateDonationStatuses(requireContext());

        if (filtered.isEmpty())
            showEmpty();
        else
            showList();
    }

    /**
     * A null field never matches, but with an empty query the search check is skipped before this
     * method is reached.
     */
    private boolean contains(String val, String q) {
        return val != null && val.toLowerCase().contains(q);
    }

    private void approveDonor(Donor donor) {
        apiService.updateDonorStatus(donor.getId(), "approved",
                response -> {
                    if (!isAdded())
                        return;
                    Toast.makeText(getContext(), "অনুমোদিত!", Toast.LENGTH_SHORT).show();
                    // The notification is sent with the logged-in admin's own donor record as the
                    // sender, and it is skipped when there is none.
                    Donor myDonor = authManager.getDonor();
                    if (myDonor != null) {
                        // Its reply and error are ignored, and loadDonors does not wait for it.
                        apiService.sendNotification(
                                "আপনার অ্যাকাউন্ট অনুমোদিত!",
                                "অভিনন্দন " + donor.getName()
                                        + "! আপনার রক্তদাতা অ্যাকাউন্ট অনুমোদিত হয়েছে।",
                                "specific",
                                donor.getId(), myDonor.getId(), myDonor.getName(),
                                resp -> {
                                }, err -> {
                                });
                    }
                    loadDonors();
                },
                error -> { if (isAdded()) Toast.makeText(getContext(), "ত্রুটি!", Toast.LENGTH_SHORT).show(); });
    }

    private void showRejectDialog(Donor donor) {
        EditText etReason = new EditText(requireContext());
        etReason.setHint("প্রত্যাখ্যানের কারণ লিখুন");
        // These padding values are raw pixels, not dp.
        etReason.setPadding(48, 24, 48, 24);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("প্রত্যাখ্যান — " + donor.getName())
                .setView(etReason)
                .setPositiveButton("প্রত্যাখ্যান করুন", (d, w) -> {
                    String reason = etReason.getText().toString().trim();
                    // A blank reason is replaced with a default message, so the donor's
                    // notification body is never empty.
                    rejectDonor(donor,
                            reason.isEmpty() ? "আপনার আবেদন প্রত্যাখ্যাত হয়েছে।" : reason);
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * This follows the same steps as approveDonor: the status is changed, the admin's typed or
     * default reason is sent as the notification body, and the list is reloaded.
     */
    private void rejectDonor(Donor donor, String reason) {
        apiService.updateDonorStatus(donor.getId(), "rejected",
                response -> {
                    if (!isAdded())
                        return;
                    Toast.makeText(getContext(), "প্রত্যাখ্যাত!", Toast.LENGTH_SHORT).show();
                    Donor myDonor = authManager.getDonor();
                    if (myDonor != null) {
                        apiService.sendNotification("আপনার আবেদন প্রত্যাখ্যাত",
                                reason, "specific",
                                donor.getId(), myDonor.getId(), myDonor.getName(),
                                resp -> {
                                }, err -> {
                                });
                    }
                    loadDonors();
                },
                error -> { if (isAdded()) Toast.makeText(getContext(), "ত্রুটি!", Toast.LENGTH_SHORT).show(); });
    }

    private void confirmDelete(Donor donor) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("ডিলিট")
                .setMessage(donor.getName() + " কে ডিলিট করবেন?")
                .setPositiveButton("ডিলিট", (d, w) -> apiService.deleteDonor(donor.getId(),
                        response -> {
                            if (isAdded())
                                loadDonors();
                        },
                        error -> { if (isAdded()) Toast.makeText(getContext(), "ত্রুটি!", Toast.LENGTH_SHORT).show(); }))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * Each of the three show methods leaves exactly one of the shimmer, list and empty view
     * visible.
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
        // This drops a pending timeout so it cannot change the views of a destroyed layout.
        handler.removeCallbacksAndMessages(null);
    }
}
