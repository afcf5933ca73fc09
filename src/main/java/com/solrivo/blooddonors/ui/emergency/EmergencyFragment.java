/*
 * Shows emergency services fetched from the server as a filterable list, and opens a bottom sheet
 * with one service's details. onViewCreated binds the views, builds the adapter, the category
 * chips and the search watcher, then starts the load. A successful load refills allServices. A
 * chip tap, a text change or a finished load each narrow that list into the adapter by category
 * and by a name, address or phone substring. Tapping a row opens the details sheet, whose optional
 * rows hide when their value is absent and whose phone and map rows hand off to the dialer or
 * another app; isDialogShowing keeps it to one sheet at a time.
 */
package com.solrivo.blooddonors.ui.emergency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.EmergencyService;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EmergencyFragment — list of emergency services with category chips and search.
 *
 * <ul>
 *   <li>Bottom-sheet shows image + full details + Menu rows</li>
 *   <li>SwipeRefreshLayout, ShimmerFrameLayout</li>
 * </ul>
 */
public class EmergencyFragment extends Fragment {

    private RecyclerView       rvEmergency;

    private EditText           etSearch;
    /**
     * A plain LinearLayout filled only by setupChips; getSelectedCategory and selectChip cast
     * every child to Chip, so nothing but chips may be added to it.
     */
    private LinearLayout       chipGroup;
    private TextView           tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private ShimmerFrameLayout shimmerLayout;
    private EmergencyAdapter   adapter;
    /**
     * Full result of the last successful load; the filters never change it, they build a fresh
     * list for the adapter each time.
     */
    private final List<EmergencyService> allServices = new ArrayList<>();
    // Prevents opening a second details sheet while one is visible
    private boolean isDialogShowing = false;

    /**
     * Category values stored as chip tags and compared with each service's category, where "all"
     * matches every category; index i pairs with CATEGORY_LABELS[i], so both arrays must keep the
     * same length and order.
     */
    private static final String[] CATEGORIES = {
            "all", "hospital", "ambulance", "fire", "pharmacy", "doctor"
    };
    private static final String[] CATEGORY_LABELS = {
            "সব", "🏥 হাসপাতাল", "🚑 এম্বুলেন্স", "🚒 ফায়ার", "💊 ফার্মেসি", "👨‍⚕️ ডাক্তার"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emergency, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvEmergency   = view.findViewById(R.id.rvEmergency);
        chipGroup     = view.findViewById(R.id.chipGroup);
        tvEmpty       = view.findViewById(R.id.tvEmpty);
        etSearch      = view.findViewById(R.id.etSearch);
        swipeRefresh  = view.findViewById(R.id.swipeRefreshEmergency);
        shimmerLayout = view.findViewById(R.id.shimmerEmergency);
        // Only the swipe container and shimmer are null-checked; the list, empty text, search box
        // and chip container are used without checks and must exist in the layout.
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.deep_crimson);
            swipeRefresh.setOnRefreshListener(() -> loadServices(true));
        }
        // The adapter must exist before chips and search can filter into it, and the load goes
        // last because its callback reads the checked chip and the adapter.
        setupRecyclerView();
        setupChips();
        setupSearch();
        loadServices(false);
    }

    // ─── Load ─────────────────────────────────────────────────
    private void loadServices(boolean fromRefresh) {
        // A pull-to-refresh already shows its own spinner, so the shimmer placeholder only covers
        // the first load.
        if (!fromRefresh) startShimmer();
        tvEmpty.setVisibility(View.GONE);

        ApiService.getInstance(requireContext())
                .getEmergencyServices(null,
                        response -> {
                            // The response can arrive after the fragment has been detached, so the
                            // view updates below run only while it is still added.
                            if (!isAdded()) return;
                            stopShimmer(); stopRefreshing();
                            try {
                                // A missing "success" key makes getBoolean throw, which the catch
                                // below turns into the empty text.
                                if (response.getBoolean("success")) {
                                    JSONArray arr = response.getJSONArray("services");
                                    allServices.clear();
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject o = arr.getJSONObject(i);
                                        EmergencyService svc = new EmergencyService();
                                        // The opt getters fill missing keys with defaults: 0 for
                                        // the id, an empty string for text fields, false for
                                        // isOpen24Hours and true for isActive, so a sparse entry
                                        // still becomes a service.
                                        svc.setId(o.optInt("id"));
                                        svc.setCategory(o.optString("category"));
                                        svc.setName(o.optString("name"));
                                        svc.setPhone(o.optString("phone"));
                                        svc.setPhone2(o.optString("phone2"));
                                        svc.setAddress(o.optString("address"));
                                        svc.setMapLink(o.optString("mapLink"));
                                        svc.setOpenTime(o.optString("openTime"));
                                        svc.setCloseTime(o.optString("closeTime"));
                                        svc.setOffDay(o.optString("offDay"));
                                        svc.setDescription(o.optString("description"));
                                        svc.setImageLink(o.optString("imageLink"));
                                        svc.setOpen24Hours(o.optBoolean("isOpen24Hours", false));
                                        svc.setIsActive(o.optBoolean("isActive", true));
                                        allServices.add(svc);
                                    }
                                    // Reapplies the checked chip and the current search text, so a
                                    // refresh keeps the user's filter; it also shows the list or the
                                    // empty text.
                                    filterList(getSelectedCategory());
                                } else { showEmpty(); }
                            } catch (Exception ignored) { showEmpty(); }
                        },
                        error -> {
                            // Same lifecycle guard as the success path; a failed load also ends
                            // both the shimmer and the refresh spinner.
                            if (!isAdded()) return;
                            stopShimmer(); stopRefreshing();
                            // This hides the list even when allServices still holds entries from
                            // an earlier load.
                            showEmpty();
                            Toast.makeText(getContext(), "লোড করতে ব্যর্থ হয়েছে",
                                    Toast.LENGTH_SHORT).show();
                        });
    }

    // ─── Shimmer ──────────────────────────────────────────────
    private void startShimmer() {
        // Hides everything else, so only the placeholder shows during the first load.
        if (shimmerLayout != null) { shimmerLayout.setVisibility(View.VISIBLE); shimmerLayout.startShimmer(); }
        if (swipeRefresh  != null) swipeRefresh.setVisibility(View.GONE);
        rvEmergency.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
    }

    private void stopShimmer() {
        if (shimmerLayout != null) { shimmerLayout.stopShimmer(); shimmerLayout.setVisibility(View.GONE); }
        // Brings back the swipe container but not the list itself; filterList or showEmpty decides
        // which of the list and the empty text shows next.
        if (swipeRefresh  != null) swipeRefresh.setVisibility(View.VISIBLE);
    }

    private void stopRefreshing() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    private void showEmpty() {
        rvEmergency.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    // ─── Search ───────────────────────────────────────────────
    private void setupSearch() {
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            public void onTextChanged(CharSequence s,int start,int before,int count){
                // Every keystroke re-filters the whole list synchronously, using whichever chip is
                // checked.
                filterBySearch(s.toString());
            }
            public void afterTextChanged(Editable e){}
        });
    }

    /**
     * Keeps a service when it passes the chip's category and the query is a substring of its name
     * or address (ignoring case) or of its phone (as typed); an empty query matches all. Example:
     * query "017" keeps a service with phone "01711…" even when neither its name nor its address
     * contains "017".
     */
    private void filterBySearch(String q) {
        String cat = getSelectedCategory();
        List<EmergencyService> filtered = new ArrayList<>();
        for (EmergencyService svc : allServices) {
            boolean catOk  = cat.equals("all") || cat.equals(svc.getCategory());
            boolean nameOk = svc.getName().toLowerCase().contains(q.toLowerCase())
                    || (svc.getAddress()!=null && svc.getAddress().toLowerCase().contains(q.toLowerCase()))
                    || (svc.getPhone()!=null && svc.getPhone().contains(q));
            if (catOk && nameOk) filtered.add(svc);
        }
        adapter.updateList(filtered);
        // Both visibilities come from the same count, so the list and the empty text never show
        // together.
        tvEmpty.setVisibility(adapter.getItemCount()==0 ? View.VISIBLE : View.GONE);
        rvEmergency.setVisibility(adapter.getItemCount()==0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the tag of the first checked chip, or "all" when none is checked, for example before
     * setupChips has added any.
     */
    private String getSelectedCategory() {
        for (int i=0;i<chipGroup.getChildCount();i++) {
            Chip c=(Chip)chipGroup.getChildAt(i);
            if (c.isChecked()) return (String)c.getTag();
        }
        return "all";
    }

    // ─── RecyclerView Setup ───────────────────────────────────
    private void setupRecyclerView() {
        // Starts empty; filterList fills it once a load succeeds.
        adapter = new EmergencyAdapter(requireContext(), new ArrayList<>());
        rvEmergency.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvEmergency.setAdapter(adapter);
        adapter.setOnItemClickListener(this::showDetailsBottomSheet);
    }

    /** Bottom sheet: rows with icon + label + value. */
    private void showDetailsBottomSheet(EmergencyService svc) {
        // Taps while a sheet is open are ignored; the flag is cleared only by the dismiss listener
        // set at the end of this method.
        if (isDialogShowing) return;
        isDialogShowing = true;
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View root = LayoutInflater.from(requireContext())
                .inflate(R.layout.bottom_sheet_emergency_details, null);
        dialog.setContentView(root);

        // Title + chip
        ((TextView) root.findViewById(R.id.tvServiceName)).setText(svc.getName());
        ((TextView) root.findViewById(R.id.tvServiceCategory))
                .setText(getCategoryLabel(svc.getCategory()));
        TextView tvCatEmoji = root.findViewById(R.id.tvCategoryEmoji);
        tvCatEmoji.setText(getCategoryEmoji(svc.getCategory()));

        // Image (load into sheet detail image view)
        ImageView ivSheet   = root.findViewById(R.id.ivServiceImageSheet);
        TextView  tvEmoji   = root.findViewById(R.id.tvCategoryEmoji);
        FrameLayout flIcon  = root.findViewById(R.id.flCategoryIcon);
        // The image replaces the emoji only when the link is non-empty, is not the literal text
        // "null", and the layout has the image view; otherwise the emoji stays.
        if (svc.getImageLink() != null && !svc.getImageLink().isEmpty()
                && !svc.getImageLink().equals("null") && ivSheet != null) {
            ivSheet.setVisibility(View.VISIBLE);
            if (tvEmoji != null) tvEmoji.setVisibility(View.GONE);
            // Glide.with(this) ties the request to the fragment's lifecycle; the placeholder shows
            // while loading and again if loading fails, and corners are rounded with a 99-pixel
            // radius.
            Glide.with(this).load(svc.getImageLink())
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(99)))
                    .placeholder(R.drawable.ic_image_placeholder)
                    .error(R.drawable.ic_image_placeholder)
                    .into(ivSheet);
            // Tap image → enlarge
            if (flIcon != null)
                flIcon.setOnClickListener(v -> ImagePreviewDialog.show(
                        requireContext(), svc.getImageLink(), null));
        } else {
            if (ivSheet != null) ivSheet.setVisibility(View.GONE);
            if (tvEmoji != null) tvEmoji.setVisibility(View.VISIBLE);
            // Without an image there is nothing to enlarge, so a tap on the icon frame does
            // nothing.
            if (flIcon  != null) flIcon.setOnClickListener(null);
        }

        // Phone 1
        View rowPhone = root.findViewById(R.id.rowPhone);
        // The primary phone row is always visible, even with an empty number; its tap goes through
        // dialPhone, which ignores invalid numbers.
        bindRow(rowPhone, R.drawable.ic_phone, "#FF6F00", "ফোন নাম্বার", svc.getPhone());
        rowPhone.setOnClickListener(v -> dialPhone(svc.getPhone()));

        // Phone 2 (optional)
        View rowPhone2 = root.findViewById(R.id.rowPhone2);
        // Each optional row shows only when isValid accepts its value; otherwise it is removed
        // from the layout with GONE.
        if (isValid(svc.getPhone2())) {
            bindRow(rowPhone2, R.drawable.ic_phone, "#FF6F00", "ফোন নাম্বার ২", svc.getPhone2());
            rowPhone2.setVisibility(View.VISIBLE);
            rowPhone2.setOnClickListener(v -> dialPhone(svc.getPhone2()));
        } else {
            rowPhone2.setVisibility(View.GONE);
        }

        // Address (optional)
        View rowAddr = root.findViewById(R.id.rowAddress);
        if (isValid(svc.getAddress())) {
            bindRow(rowAddr, R.drawable.ic_location, "#1565C0", "ঠিকানা", svc.getAddress());
            rowAddr.setVisibility(View.VISIBLE);
            // Rows with no tap action hide their chevron.
            hideChevron(rowAddr);   // just informational
        } else {
            rowAddr.setVisibility(View.GONE);
        }

        // Map link (optional, clickable)
        View rowMap = root.findViewById(R.id.rowMapLink);
        if (isValid(svc.getMapLink())) {
            // The row shows fixed link text rather than the raw map URL.
            bindRow(rowMap, R.drawable.ic_map, "#0277BD", "গুগল ম্যাপ", "ম্যাপে দেখুন →");
            rowMap.setVisibility(View.VISIBLE);
            rowMap.setOnClickListener(v -> {
                // ACTION_VIEW lets the system choose an app for the URL; if none can open it, or
                // the intent fails, a toast replaces the crash.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(svc.getMapLink()))); }
                catch (Exception e) { Toast.makeText(requireContext(), "লিঙ্কটি খোলা যাচ্ছে না", Toast.LENGTH_SHORT).show(); }
            });
        } else {
            rowMap.setVisibility(View.GONE);
        }

        // Opening hours (optional)
        View rowTime = root.findViewById(R.id.rowOpenTime);
        // The 24-hour flag wins over any stored times. Otherwise an open time is required: open
        // "08:00" with close "22:00" shows "08:00 — 22:00", a missing close shows "08:00 — ?", and
        // a close time alone shows no row.
        if (svc.isOpen24Hours()) {
            bindRow(rowTime, R.drawable.ic_time, "#F9A825", "খোলার সময়", "২৪ ঘণ্টা খোলা 🟢");
            rowTime.setVisibility(View.VISIBLE);
            hideChevron(rowTime);
        } else if (isValid(svc.getOpenTime())) {
            String timeText = svc.getOpenTime() + " — " + (isValid(svc.getCloseTime()) ? svc.getCloseTime() : "?");
            bindRow(rowTime, R.drawable.ic_time, "#F9A825", "খোলার সময়", timeText);
            rowTime.setVisibility(View.VISIBLE);
            hideChevron(rowTime);
        } else {
            rowTime.setVisibility(View.GONE);
        }

        // Off day (optional)
        View rowOff = root.findViewById(R.id.rowOffDay);
        if (isValid(svc.getOffDay())) {
            bindRow(rowOff, R.drawable.ic_off, "#7B1FA2", "সাপ্তাহিক বন্ধ", svc.getOffDay());
            rowOff.setVisibility(View.VISIBLE);
            hideChevron(rowOff);
        } else {
            rowOff.setVisibility(View.GONE);
        }

        // Description (optional)
        View rowDesc = root.findViewById(R.id.rowDesc);
        if (isValid(svc.getDescription())) {
            bindRow(rowDesc, R.drawable.ic_info, "#BF360C", "বিবরণ", svc.getDescription());
            rowDesc.setVisibility(View.VISIBLE);
            hideChevron(rowDesc);
        } else {
            rowDesc.setVisibility(View.GONE);
        }

        // Call Now button
        MaterialButton btnCall = root.findViewById(R.id.btnCallNow);
        // Call Now dials only the primary number, never phone2.
        btnCall.setOnClickListener(v -> dialPhone(svc.getPhone()));

        // Cancel
        root.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        // Fires on every dismissal, whether from the cancel button, back or a tap outside, so the
        // next row tap can open a new sheet.
        dialog.setOnDismissListener(d -> isDialogShowing = false);
        dialog.show();
    }

    // ─── Row binding helpers ──────────────────────────────────

    /**
     * Show a menu row with icon foreground tinted and background tinted at 10% alpha.
     */
    private void bindRow(View row, int iconRes, String hexColor, String label, String value) {
        ImageView iv = row.findViewById(R.id.ivRowIcon);
        View     fl = row.findViewById(R.id.flRowIcon);
        TextView tvL = row.findViewById(R.id.tvRowLabel);
        TextView tvV = row.findViewById(R.id.tvRowValue);

        // Color.parseColor throws on a malformed colour string; every caller passes a "#RRGGBB"
        // literal.
        if (iv != null) { iv.setImageResource(iconRes); iv.setColorFilter(android.graphics.Color.parseColor(hexColor)); }
        if (fl != null) {
            // 10% alpha background
            int base = android.graphics.Color.parseColor(hexColor);
            // Alpha 26 of 255 is about 10%. For example "#FF6F00" becomes argb(26, 255, 111, 0), a
            // faint version of the icon colour behind it.
            int alpha26 = android.graphics.Color.argb(26,
                    android.graphics.Color.red(base),
                    android.graphics.Color.green(base),
                    android.graphics.Color.blue(base));
            // Assumes the icon frame has a background drawable; tinting it gives the frame the
            // faint colour.
            fl.getBackground().setTint(alpha26);
        }
        if (tvL != null) tvL.setText(label);
        if (tvV != null) tvV.setText(value);
    }

    private void hideChevron(View row) {
        ImageView chevron = row.findViewById(R.id.ivRowAction);
        // INVISIBLE keeps the chevron's space, so informational rows line up with tappable ones.
        if (chevron != null) chevron.setVisibility(View.INVISIBLE);
    }

    // ─── Chips ────────────────────────────────────────────────
    private void setupChips() {
        // Starts from an empty container, so its only children are the chips built below.
        chipGroup.removeAllViews();
        // 8dp converted to pixels; at density 2.0 this is 16 px.
        int margin = (int)(8 * getResources().getDisplayMetrics().density);

        for (int i=0;i<CATEGORIES.length;i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(CATEGORY_LABELS[i]);
            chip.setCheckable(true);
            chip.setCheckedIconVisible(false);
            chip.setChipBackgroundColorResource(R.color.chip_bg_selector);
            chip.setTextColor(getResources().getColorStateList(R.color.chip_text_selector, null));
            chip.setChipCornerRadius(99f);
            chip.setTag(CATEGORIES[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every chip but the last gets an end margin, so there is no trailing gap.
            if (i < CATEGORIES.length-1) lp.setMarginEnd(margin);
            chip.setLayoutParams(lp);
            final int pos = i;
            // Whatever state the tap left, selectChip checks only the tapped chip, then the list
            // is filtered by its category and the current search text.
            chip.setOnClickListener(v -> { selectChip(chip); filterList(CATEGORIES[pos]); });
            chipGroup.addView(chip);
            // setChecked does not run the click listener, so no filter runs here; the list stays
            // empty until the first load finishes.
            if (i==0) chip.setChecked(true);
        }
    }

    /**
     * Gives single selection inside a plain LinearLayout by setting checked only on the chip that
     * matches by reference.
     */
    private void selectChip(Chip selected) {
        for (int i=0;i<chipGroup.getChildCount();i++)
            ((Chip)chipGroup.getChildAt(i)).setChecked(chipGroup.getChildAt(i)==selected);
    }

    /**
     * Same match rules as filterBySearch, but takes the category explicitly and reads the query
     * from the search box.
     */
    private void filterList(String category) {
        String q = etSearch.getText().toString();
        List<EmergencyService> filtered = new ArrayList<>();
        for (EmergencyService svc : allServices) {
            boolean catOk  = category.equals("all") || category.equals(svc.getCategory());
            boolean nameOk = svc.getName().toLowerCase().contains(q.toLowerCase())
                    || (svc.getAddress()!=null && svc.getAddress().toLowerCase().contains(q.toLowerCase()))
                    || (svc.getPhone()!=null && svc.getPhone().contains(q));
            if (catOk && nameOk) filtered.add(svc);
        }
        adapter.updateList(filtered);
        tvEmpty.setVisibility(adapter.getItemCount()==0 ? View.VISIBLE : View.GONE);
        rvEmergency.setVisibility(adapter.getItemCount()==0 ? View.GONE : View.VISIBLE);
    }

    // ─── Phone dialer ─────────────────────────────────────────
    private void dialPhone(String phone) {
        // Null, blank or "null" numbers do nothing, with no message.
        if (!isValid(phone)) return;
        // ACTION_DIAL only opens the dialer with the number filled in and places no call, so no
        // call permission is needed; a device with no dialer ends in the toast.
        try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
        catch (Exception e) { Toast.makeText(requireContext(), "কল করা যাচ্ছে না", Toast.LENGTH_SHORT).show(); }
    }

    // ─── Helpers ──────────────────────────────────────────────
    private boolean isValid(String s) {
        // Treats null, whitespace-only text and the literal "null" as absent; "null" is what a
        // JSON null becomes when read with optString. Example: "  " and "null" both give false.
        return s != null && !s.trim().isEmpty() && !s.equals("null");
    }

    /**
     * Null gives an empty label; an unknown category is shown as its raw value.
     */
    private String getCategoryLabel(String cat) {
        if (cat == null) return "";
        switch (cat) {
            case "ambulance": return "এম্বুলেন্স";
            case "fire":      return "ফায়ার সার্ভিস";
            case "hospital":  return "হাসপাতাল";
            case "pharmacy":  return "ফার্মেসি";
            case "doctor":    return "ডাক্তার";
            default:          return cat;
        }
    }

    /**
     * Null and unknown categories both fall back to the same generic emoji.
     */
    private String getCategoryEmoji(String cat) {
        if (cat == null) return "🆘";
        switch (cat) {
            case "ambulance": return "🚑";
            case "fire":      return "🚒";
            case "hospital":  return "🏥";
            case "pharmacy":  return "💊";
            case "doctor":    return "👨‍⚕️";
            default:          return "🆘";
        }
    }
}
