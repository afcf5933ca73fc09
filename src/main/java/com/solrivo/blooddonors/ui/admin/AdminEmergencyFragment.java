/*
 * Admin screen for emergency service records: it lists them, searches and filters them on the
 * device, and adds, edits, switches on or off and deletes them through ApiService. loadServices
 * fills allServices from the server, and applyFilter copies the matching records into serviceList,
 * which the inner adapter reads by position. The add/edit bottom sheet collects its fields into a
 * string map and sends it to a create or update call. The image picker callback and the sheet
 * share pickedBitmap, existingImageUrl, imageRemoved and the sheet preview views, so the picker's
 * result reaches whichever sheet is open. Every successful save, toggle or delete calls
 * loadServices again, which rebuilds the list.
 */
package com.solrivo.blooddonors.ui.admin;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.EmergencyService;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminEmergencyFragment extends Fragment {

    private static final String TAG = "AdminEmergencyFragment";

    // ── Views ─────────────────────────────────────────────────────────────
    private RecyclerView rvServices;
    private TextView     tvEmpty;
    private FloatingActionButton fabAdd;
    private SwipeRefreshLayout   swipeRefreshLayout;
    private ShimmerFrameLayout   shimmerLayout;

    // ── Search & filter views ─────────────────────────────────────────────────────────
    private EditText etSearch;
    private Chip     chipAll, chipActive, chipInactive;

    // ── Search & filter state ──────────────────────────────────────
    private String currentQuery = "";
    /**
     * Full result of the last successful load; cleared and refilled each time. serviceList is the
     * subset that passes the status chip and the search text, and the adapter's positions index
     * serviceList, never allServices.
     */
    private final List<EmergencyService> allServices = new ArrayList<>();
    private final List<EmergencyService> serviceList = new ArrayList<>();
    /**
     * Compared by string in applyFilter; any value other than "active" or "inactive" lets every
     * record through, the same as "all".
     */
    private String currentFilter = "all"; // "all" | "active" | "inactive"

    // ── Day names ─────────────────────────────────────────────────────────
    private static final String[] DAYS_EN = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
    /**
     * Both arrays start at Sunday and share indexes. The off-day dialog uses the Bengali array
     * when the default locale's language is "bn". It restores ticks only by exact name match
     * against the array in use, so names saved in one language are not pre-ticked when the other
     * is shown.
     */
    private static final String[] DAYS_BN = {"রবিবার","সোমবার","মঙ্গলবার","বুধবার","বৃহস্পতিবার","শুক্রবার","শনিবার"};

    // ── Adapter ───────────────────────────────────────────────────────────
    private AdminEmergencyAdapter adapter;

    // English values sent to API
    private static final String[] CATEGORY_VALUES = {
            "hospital", "ambulance", "fire", "pharmacy", "doctor"
    };
    // Bengali display labels
    private static final String[] CATEGORY_LABELS = {
            "🏥 হাসপাতাল", "🚑 এম্বুলেন্স",
            "🚒 ফায়ার সার্ভিস", "💊 ফার্মেসি", "👨‍⚕️ ডাক্তার"
    };

    // ── Image picker state ────────────────────────────────────────────────
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    /**
     * Newest picked image after resizing and rotation; null means no new image. The picker
     * callback sets it, and showAddEditSheet and the remove button clear it. The save handler
     * passes it to create or update, which choose the upload variant when it is non-null.
     */
    private Bitmap pickedBitmap = null;
    /**
     * Image link of the record being edited, used only for the sheet preview. The remove button
     * nulls it so the preview falls back to the placeholder.
     */
    private String existingImageUrl = null;
    /**
     * True only after the remove button and before any later pick. It makes the save handler send
     * an empty imageLink.
     */
    private boolean imageRemoved = false;
    /**
     * Non-null only while a sheet is open; the dismiss listener nulls these three, so a late
     * picker result makes loadSheetImagePreview return without touching views.
     */
    private ImageView sheetIvImage;
    private TextView  sheetTvZoomHint;
    private MaterialButton sheetBtnRemove;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_emergency, container, false);
    }

    /**
     * registerForActivityResult has to be called while the fragment is being created, before it is
     * started, so the launcher is made here once and reused by every sheet's pick button.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick, or one that returns no URI, fails one of these checks and
                    // leaves the current image untouched.
                    if (result.getResultCode() == Activity.RESULT_OK
                            && result.getData() != null
                            && result.getData().getData() != null) {
                        Uri uri = result.getData().getData();
                        // The stream closes when the try ends. Any failure to open or decode, such
                        // as a missing or unreadable file, ends in the toast and keeps the
                        // previous image.
                        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                            Bitmap raw = BitmapFactory.decodeStream(in);
                            if (raw != null) {
                                // 800 is the maximum width; correctBitmapRotation opens its own
                                // second stream on the same uri to read the EXIF orientation.
                                pickedBitmap = correctBitmapRotation(requireContext(), uri, raw, 800);
                                // A fresh pick cancels an earlier remove, so saving uploads the
                                // new image instead of sending an empty imageLink.
                                imageRemoved = false;
                                // If the sheet was dismissed meanwhile, this does nothing visible,
                                // and the next showAddEditSheet discards pickedBitmap.
                                updateSheetImagePreview();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "ছবি লোড করতে ব্যর্থ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Binds views, wires search, chips, refresh and the add button, then starts the first load.
     * The list must exist before applyFilter can be called from the listeners.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvServices         = view.findViewById(R.id.rvAdminEmergency);
        tvEmpty            = view.findViewById(R.id.tvAdminEmptyEmergency);
        fabAdd             = view.findViewById(R.id.fabAddEmergency);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshAdmin);
        shimmerLayout      = view.findViewById(R.id.shimmerAdmin);

        // ── Search & filter bind ─────────────────────────────────────────
        etSearch = view.findViewById(R.id.etAdminSearch);
        // The search box is optional in the layout; without it currentQuery stays empty and only
        // the status chips filter.
        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void afterTextChanged(Editable s) {
                    // Each edit re-filters the records already loaded; no network call is made.
                    currentQuery = s.toString().trim();
                    applyFilter();
                }
            });
        }

        com.google.android.material.chip.ChipGroup chipGroup =
                view.findViewById(R.id.chipGroupFilter);
        // The chip group is optional, but when it is present the layout must also hold
        // chipFilterAll, because setChecked is called on it without a null check.
        if (chipGroup != null) {
            chipAll      = view.findViewById(R.id.chipFilterAll);
            chipActive   = view.findViewById(R.id.chipFilterActive);
            chipInactive = view.findViewById(R.id.chipFilterInactive);
            // The chip is checked before the listener is attached, so this does not trigger
            // applyFilter; currentFilter already starts as "all".
            chipAll.setChecked(true);

            chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
                // Active is tested first, so if both chips were ever checked together, "active"
                // wins. With none checked, the filter falls back to "all".
                if (checkedIds.contains(R.id.chipFilterActive))        currentFilter = "active";
                else if (checkedIds.contains(R.id.chipFilterInactive)) currentFilter = "inactive";
                else                                                   currentFilter = "all";
                applyFilter();
            });
        }

        adapter = new AdminEmergencyAdapter();
        rvServices.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvServices.setAdapter(adapter);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.deep_crimson);
            // Pull-to-refresh passes true, so the shimmer is skipped and the current list stays
            // visible under the refresh spinner.
            swipeRefreshLayout.setOnRefreshListener(() -> loadServices(true));
        }

        fabAdd.setOnClickListener(v -> showAddEditSheet(null));

        // First load uses false, so the shimmer placeholder covers the screen until the response
        // arrives.
        loadServices(false);
    }

    // ── Load ──────────────────────────────────────────────────────────────

    private void loadServices(boolean animate) {
        // With animate false the shimmer hides the swipe layout and the list. With true, as after
        // a save, toggle or delete, the current rows stay on screen until the new data arrives.
        if (!animate) startShimmer();
        tvEmpty.setVisibility(View.GONE);
        ApiService.getInstance(requireContext()).getAllEmergencyServices(
                response -> {
                    // Responses can arrive after the fragment is detached; returning early avoids
                    // requireContext and view access that would fail then.
                    if (!isAdded()) return;
                    stopShimmer();
                    stopRefreshing();
                    try {
                        if (response.getBoolean("success")) {
                            JSONArray arr = response.getJSONArray("services");
                            // Cleared only after a successful response; a failed load keeps the
                            // old records. If an element is not a JSON object, the loop stops
                            // partway and the empty text is shown.
                            allServices.clear();
                            for (int i = 0; i < arr.length(); i++)
                                allServices.add(parseService(arr.getJSONObject(i)));
                            // applyFilter rebuilds serviceList from the new records, notifies the
                            // adapter and picks list or empty view.
                            applyFilter();
                        } else {
                            // With success false, tvEmpty keeps whatever message it last had.
                            showEmpty();
                        }
                    } catch (Exception e) {
                        showEmpty();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    stopShimmer();
                    stopRefreshing();
                    // The old records stay in allServices, but the list is hidden until a later
                    // load or filter change shows it again.
                    showEmpty();
                    Toast.makeText(getContext(), "লোড করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Uses opt getters, so a missing key gives 0, "" or the stated default and never throws. A
     * JSON null arrives as the text "null", which is why the image checks also compare against
     * "null".
     */
    private EmergencyService parseService(JSONObject o) {
        EmergencyService svc = new EmergencyService();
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
        // A record without isActive counts as active; one without isOpen24Hours counts as having
        // opening times.
        svc.setIsActive(o.optBoolean("isActive", true));
        return svc;
    }

    // ── Search & filter ────────────────────────────────────────────
    private void applyFilter() {
        serviceList.clear();
        // Lower-cased once here. Names, labels and addresses are lower-cased before contains,
        // while phone numbers are compared as typed.
        String q = currentQuery.toLowerCase();

        for (EmergencyService svc : allServices) {

            // ── 1. Status filter ────────────────────────────────────────
            if ("active".equals(currentFilter)   && !svc.isActive()) continue;
            if ("inactive".equals(currentFilter)  &&  svc.isActive()) continue;

            // ── 2. Text search ────────────────────────────────────────
            if (!q.isEmpty()) {
                boolean matches =
                        (svc.getName() != null
                                && svc.getName().toLowerCase().contains(q))
                                || (svc.getPhone() != null
                                && svc.getPhone().contains(q))
                                || (svc.getPhone2() != null
                                && svc.getPhone2().contains(q))
                                || getCategoryLabel(svc.getCategory()).toLowerCase().contains(q)
                                || (svc.getAddress() != null
                                && svc.getAddress().toLowerCase().contains(q));
                if (!matches) continue;
            }

            serviceList.add(svc);
        }

        // The whole list is rebound because rows can be added, removed or reordered by any filter
        // change.
        adapter.notifyDataSetChanged();

        if (serviceList.isEmpty()) {
            // The original-case query is quoted back. With an empty query, including when the
            // status chip alone excludes everything, the "add with +" prompt shows instead.
            tvEmpty.setText(q.isEmpty()
                    ? "কোনো সেবা নেই।\n+ বাটনে চাপ দিয়ে যোগ করুন।"
                    : "\"" + currentQuery + "\" এর জন্য কোনো ফলাফল নেই।");
            showEmpty();
        } else {
            showList();
        }
    }

    /**
     * Hides the swipe layout itself, not just the list, so no pull-to-refresh can start while the
     * first load runs.
     */
    private void startShimmer() {
        if (shimmerLayout != null) {
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmer();
        }
        if (swipeRefreshLayout != null) swipeRefreshLayout.setVisibility(View.GONE);
        rvServices.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
    }

    /**
     * Does not make the list visible; applyFilter or showEmpty decides between list and empty text
     * afterwards.
     */
    private void stopShimmer() {
        if (shimmerLayout != null) {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
        }
        if (swipeRefreshLayout != null) swipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    // ── Add / Edit Bottom Sheet ────────────────────────────────────────────

    private void showAddEditSheet(@Nullable EmergencyService existing) {
        boolean isEdit = existing != null;
        pickedBitmap = null;
        imageRemoved = false;
        existingImageUrl = isEdit ? existing.getImageLink() : null;

        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        View sv = LayoutInflater.from(requireContext())
                .inflate(R.layout.bottom_sheet_add_emergency, null);
        sheet.setContentView(sv);

        // ── Image section ───────────────────────────────────────────
        FrameLayout flImagePreview = sv.findViewById(R.id.flImagePreview);
        sheetIvImage    = sv.findViewById(R.id.ivServiceImage);
        sheetTvZoomHint = sv.findViewById(R.id.tvImageZoomHint);
        sheetBtnRemove  = sv.findViewById(R.id.btnRemoveImage);
        MaterialButton btnPickImage = sv.findViewById(R.id.btnPickImage);

        // Shows the existing image in edit mode, or the placeholder with the zoom hint and remove
        // button hidden.
        loadSheetImagePreview();

        btnPickImage.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            imagePickerLauncher.launch(intent);
        });

        // Clears both image sources so the preview shows the placeholder. The save handler then
        // sends an empty imageLink.
        sheetBtnRemove.setOnClickListener(v -> {
            pickedBitmap    = null;
            existingImageUrl = null;
            imageRemoved    = true;
            loadSheetImagePreview();
        });

        // A newly picked bitmap takes priority over the saved link; with neither, tapping does
        // nothing.
        flImagePreview.setOnClickListener(v -> {
            if (pickedBitmap != null) {
                showBitmapPreviewDialog(pickedBitmap);
            } else if (existingImageUrl != null && !existingImageUrl.isEmpty()) {
                ImagePreviewDialog.show(requireContext(), existingImageUrl, null);
            }
        });

        // ── Form fields ──────────────────────────────────────────────
        Spinner spCat          = sv.findViewById(R.id.spCategory);
        EditText etName        = sv.findViewById(R.id.etServiceName);
        EditText etPhone       = sv.findViewById(R.id.etServicePhone);
        EditText etPhone2      = sv.findViewById(R.id.etServicePhone2);
        EditText etAddr        = sv.findViewById(R.id.etServiceAddress);
        EditText etMap         = sv.findViewById(R.id.etServiceMapLink);
        EditText etOpenTime    = sv.findViewById(R.id.etServiceOpenTime);
        EditText etCloseTime   = sv.findViewById(R.id.etServiceCloseTime);
        EditText etOffDay      = sv.findViewById(R.id.etServiceOffDay);
        EditText etDesc        = sv.findViewById(R.id.etServiceDesc);
        MaterialButton btnSave = sv.findViewById(R.id.btnSaveEmergency);
        Switch sw24            = sv.findViewById(R.id.sw24Hours);

        // ── Time pickers ─────────────────────────────────────────────
        etOpenTime.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            new TimePickerDialog(requireContext(), (picker, h, m) -> {
                // This Calendar exists only so SimpleDateFormat can format the chosen hour and
                // minute; its date part is not used.
                Calendar sel = Calendar.getInstance();
                sel.set(Calendar.HOUR_OF_DAY, h);
                sel.set(Calendar.MINUTE, m);
                String formatted = DateFormat.is24HourFormat(requireContext())
                        ? String.format(Locale.getDefault(), "%02d:%02d", h, m)
                        : new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(sel.getTime());
                etOpenTime.setText(formatted);
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show();
        });

        // Same flow as the open-time picker, writing into the close-time field.
        etCloseTime.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            new TimePickerDialog(requireContext(), (picker, h, m) -> {
                Calendar sel = Calendar.getInstance();
                sel.set(Calendar.HOUR_OF_DAY, h);
                sel.set(Calendar.MINUTE, m);
                String formatted = DateFormat.is24HourFormat(requireContext())
                        ? String.format(Locale.getDefault(), "%02d:%02d", h, m)
                        : new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(sel.getTime());
                etCloseTime.setText(formatted);
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show();
        });

        // ── Off-day multi-select ──────────────────────────────────────
        etOffDay.setOnClickListener(v -> {
            boolean bn = Locale.getDefault().getLanguage().equals("bn");
            String[] days = bn ? DAYS_BN : DAYS_EN;
            boolean[] selected = new boolean[days.length];

            // restore existing selection
            String cur = etOffDay.getText().toString().trim();
            if (!cur.isEmpty()) {
                // Splits on a comma and any following spaces, which matches the ", " join below.
                // Example: "Friday, Saturday" ticks indexes 5 and 6.
                List<String> curList = Arrays.asList(cur.split(",\\s*"));
                for (int i = 0; i < days.length; i++)
                    if (curList.contains(days[i])) selected[i] = true;
            }

            new AlertDialog.Builder(v.getContext())
                    .setTitle(bn ? "ছুটির দিনগুলো বেছে নিন" : "Select off days")
                    .setMultiChoiceItems(days, selected, (d, which, checked) -> selected[which] = checked)
                    .setPositiveButton(bn ? "ঠিক আছে" : "OK", (d, i) -> {
                        // Joins in week order (Sunday first), not in the order the boxes were
                        // ticked; no ticks clears the field.
                        StringBuilder offDays = new StringBuilder();
                        for (int j = 0; j < days.length; j++)
                            if (selected[j]) {
                                if (offDays.length() > 0) offDays.append(", ");
                                offDays.append(days[j]);
                            }
                        etOffDay.setText(offDays.toString());
                    })
                    .setNegativeButton(bn ? "বাতিল" : "Cancel", null)
                    .show();
        });

        // ── 24h toggle ───────────────────────────────────────────────
        Runnable syncTimeFields = () -> {
            if (sw24 == null) return;
            boolean is24 = sw24.isChecked();
            etOpenTime.setEnabled(!is24);
            etCloseTime.setEnabled(!is24);
            etOpenTime.setAlpha(is24 ? 0.4f : 1f);
            etCloseTime.setAlpha(is24 ? 0.4f : 1f);
        };
        if (sw24 != null) sw24.setOnCheckedChangeListener((b, c) -> syncTimeFields.run());

        // ── Spinner ──────────────────────────────────────────────────
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                CATEGORY_LABELS);
        // Spinner position i shows CATEGORY_LABELS[i] and is saved as CATEGORY_VALUES[i], so the
        // two arrays must keep the same order and length.
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCat.setAdapter(catAdapter);

        // ── Pre-fill for edit ────────────────────────────────────────
        if (isEdit) {
            etName.setText(existing.getName());
            etPhone.setText(existing.getPhone());
            if (existing.getPhone2() != null)    etPhone2.setText(existing.getPhone2());
            if (existing.getAddress() != null)   etAddr.setText(existing.getAddress());
            if (existing.getMapLink() != null)   etMap.setText(existing.getMapLink());
            if (existing.getOpenTime() != null)  etOpenTime.setText(existing.getOpenTime());
            if (existing.getCloseTime() != null) etCloseTime.setText(existing.getCloseTime());
            if (existing.getOffDay() != null)    etOffDay.setText(existing.getOffDay());
            if (existing.getDescription() != null) etDesc.setText(existing.getDescription());
            // setChecked fires the listener only when the state changes, so syncTimeFields runs
            // explicitly to cover a switch already in the right state.
            if (sw24 != null) { sw24.setChecked(existing.isOpen24Hours()); syncTimeFields.run(); }
            // A category that matches no CATEGORY_VALUES entry leaves the spinner at position 0,
            // which saves as "hospital".
            for (int i = 0; i < CATEGORY_VALUES.length; i++)
                if (CATEGORY_VALUES[i].equals(existing.getCategory())) {
                    spCat.setSelection(i); break;
                }
        } else {
            // In add mode the switch starts off, so this just enables the time fields at full
            // opacity.
            syncTimeFields.run();
        }

        btnSave.setText(isEdit ? "আপডেট করুন" : "সংরক্ষণ করুন");

        // ── Save handler ─────────────────────────────────────────────
        btnSave.setOnClickListener(v -> {
            String name  = etName.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();

            // Only name and phone are required; every other field may go out as an empty string.
            if (TextUtils.isEmpty(name))  { Toast.makeText(getContext(), "নাম প্রয়োজন", Toast.LENGTH_SHORT).show(); return; }
            if (TextUtils.isEmpty(phone)) { Toast.makeText(getContext(), "ফোন নাম্বার প্রয়োজন", Toast.LENGTH_SHORT).show(); return; }

            boolean is24h = sw24 != null && sw24.isChecked();

            Map<String, String> params = new HashMap<>();
            // The selected position indexes CATEGORY_VALUES, so the server receives the English
            // value, not the Bengali label.
            params.put("category",     CATEGORY_VALUES[spCat.getSelectedItemPosition()]);
            params.put("name",         name);
            params.put("phone",        phone);
            params.put("phone2",       etPhone2.getText().toString().trim());
            params.put("address",      etAddr.getText().toString().trim());
            params.put("mapLink",      etMap.getText().toString().trim());
            params.put("offDay",       etOffDay.getText().toString().trim());
            params.put("description",  etDesc.getText().toString().trim());
            // The map holds only strings, so the flag is sent as "1" or "0".
            params.put("isOpen24Hours", is24h ? "1" : "0");
            // Times are blanked when 24 hours is on, even if the disabled fields still show
            // earlier text.
            params.put("openTime",  is24h ? "" : etOpenTime.getText().toString().trim());
            params.put("closeTime", is24h ? "" : etCloseTime.getText().toString().trim());

            // imageLink is sent only after a remove; in every other case the key is left out of
            // the map.
            if (imageRemoved) params.put("imageLink", "");

            // The sheet closes before the request. The dismiss listener nulls only the preview
            // views, and pickedBitmap is read afterwards as the upload argument.
            sheet.dismiss();
            // The id is added only for an update; a create carries no id.
            if (isEdit) { params.put("id", String.valueOf(existing.getId())); updateService(params, pickedBitmap); }
            else        { createService(params, pickedBitmap); }
        });

        // Dropping these references makes a late picker result skip the preview update instead of
        // touching a closed sheet's views.
        sheet.setOnDismissListener(d -> {
            sheetIvImage    = null;
            sheetTvZoomHint = null;
            sheetBtnRemove  = null;
        });

        sheet.show();
    }

    // ── Image helpers ─────────────────────────────────────────────────────

    private void loadSheetImagePreview() {
        if (sheetIvImage == null) return;
        if (pickedBitmap != null) {
            sheetIvImage.setImageBitmap(pickedBitmap);
            if (sheetTvZoomHint != null) sheetTvZoomHint.setVisibility(View.VISIBLE);
            if (sheetBtnRemove  != null) sheetBtnRemove.setVisibility(View.VISIBLE);
        } else if (existingImageUrl != null && !existingImageUrl.isEmpty() && !existingImageUrl.equals("null")) {
            // Glide.with(this) ties the request to the fragment's lifecycle, so it is dropped if
            // the fragment stops.
            Glide.with(this)
                    .load(existingImageUrl)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(12)))
                    .placeholder(R.drawable.ic_image_placeholder)
                    .error(R.drawable.ic_image_placeholder)
                    .into(sheetIvImage);
            if (sheetTvZoomHint != null) sheetTvZoomHint.setVisibility(View.VISIBLE);
            if (sheetBtnRemove  != null) sheetBtnRemove.setVisibility(View.VISIBLE);
        } else {
            sheetIvImage.setImageResource(R.drawable.ic_image_placeholder);
            if (sheetTvZoomHint != null) sheetTvZoomHint.setVisibility(View.GONE);
            if (sheetBtnRemove  != null) sheetBtnRemove.setVisibility(View.GONE);
        }
    }

    private void updateSheetImagePreview() { loadSheetImagePreview(); }

    /**
     * Full-screen black preview used only for an unsaved picked bitmap; saved links open through
     * ImagePreviewDialog instead.
     */
    private void showBitmapPreviewDialog(Bitmap bitmap) {
        android.app.Dialog dialog = new android.app.Dialog(
                requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image_preview);
        android.view.Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF000000));
            w.setLayout(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
        }
        android.widget.ImageView iv = dialog.findViewById(R.id.ivPreviewImage);
        if (iv != null) {
            iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(bitmap);
        }
        View btnClose = dialog.findViewById(R.id.btnClose);
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Resizes first, then rotates, so the rotation works on the smaller bitmap. Example: a
     * 4000×3000 photo tagged ROTATE_90 becomes 800×600, then 600×800. maxWidth limits the width
     * before rotation, not after.
     */
    private Bitmap correctBitmapRotation(android.content.Context context, Uri uri, Bitmap bitmap, int maxWidth) {
        int rotationDegrees = 0;
        // decodeStream has already used up the caller's stream, so the EXIF data is read from a
        // second stream opened on the same uri; it closes when the try ends.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is != null) {
                ExifInterface exif = new ExifInterface(is);
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Orientation values outside these cases, including the default NORMAL, leave the
                // rotation at 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180: rotationDegrees = 180; break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                    case ExifInterface.ORIENTATION_ROTATE_90:  rotationDegrees = 90;  break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                    case ExifInterface.ORIENTATION_ROTATE_270: rotationDegrees = 270; break;
                }
            }
        } catch (Exception e) {
            // A failed EXIF read keeps rotationDegrees at 0, so the image is still used, only
            // unrotated.
            android.util.Log.w("AdminEmergencyFrag", "EXIF read failed, no rotation applied", e);
        }
        Bitmap scaled = resizeBitmap(bitmap, maxWidth);
        // With no rotation this may return the very bitmap that was passed in, when it was already
        // narrow enough.
        if (rotationDegrees == 0) return scaled;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
        // Recycles the intermediate only when createBitmap produced a new object, so the returned
        // bitmap is never recycled.
        if (rotated != scaled) scaled.recycle();
        return rotated;
    }

    /**
     * Scales by width only and keeps the aspect ratio. Example: 1600×1200 with maxWidth 800 gives
     * ratio 0.5 and a 800×600 result. Narrower images come back as the same object, and null gives
     * null.
     */
    private Bitmap resizeBitmap(Bitmap source, int maxWidth) {
        if (source == null) return null;
        if (source.getWidth() <= maxWidth) return source;
        float ratio = (float) maxWidth / source.getWidth();
        int newHeight = Math.round(source.getHeight() * ratio);
        return Bitmap.createScaledBitmap(source, maxWidth, newHeight, true);
    }

    // ── API calls ──────────────────────────────────────────────────────────

    private void createService(Map<String, String> params, Bitmap image) {
        if (image != null) {
            ApiService.getInstance(requireContext()).createEmergencyServiceWithImage(
                    params, image,
                    r -> handleSaveResponse(r, "সেবা যোগ হয়েছে ✅"),
                    e -> { if (isAdded()) Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show(); });
        } else {
            ApiService.getInstance(requireContext()).createEmergencyService(
                    params,
                    r -> handleSaveResponse(r, "সেবা যোগ হয়েছে ✅"),
                    e -> { if (isAdded()) Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show(); });
        }
    }

    /**
     * Same branching as createService, but the map already carries the record's id.
     */
    private void updateService(Map<String, String> params, Bitmap image) {
        if (image != null) {
            ApiService.getInstance(requireContext()).updateEmergencyServiceWithImage(
                    params, image,
                    r -> handleSaveResponse(r, "আপডেট হয়েছে ✅"),
                    e -> { if (isAdded()) Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show(); });
        } else {
            ApiService.getInstance(requireContext()).updateEmergencyService(
                    params,
                    r -> handleSaveResponse(r, "আপডেট হয়েছে ✅"),
                    e -> { if (isAdded()) Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show(); });
        }
    }

    /**
     * On success it reloads with animate true. On failure it shows the server's message, or a
     * default when none is given. A response without a boolean "success" throws and shows the
     * generic error toast.
     */
    private void handleSaveResponse(JSONObject response, String successMsg) {
        if (!isAdded()) return;
        try {
            if (response.getBoolean("success")) {
                Toast.makeText(getContext(), successMsg, Toast.LENGTH_SHORT).show();
                loadServices(true);
            } else {
                Toast.makeText(getContext(), response.optString("message", "ব্যর্থ হয়েছে"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "সমস্যা হয়েছে", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is deleted until the positive button is pressed; cancelling just closes the dialog.
     */
    private void confirmDelete(EmergencyService svc) {
        new AlertDialog.Builder(requireContext())
                .setTitle("মুছে ফেলুন")
                .setMessage("\"" + svc.getName() + "\" মুছে ফেলতে চান?")
                .setPositiveButton("মুছুন", (d, w) -> deleteService(svc.getId()))
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * A response with success false shows no message and does not reload; only a true success
     * refreshes the list.
     */
    private void deleteService(int id) {
        ApiService.getInstance(requireContext()).deleteEmergencyService(id,
                response -> {
                    if (!isAdded()) return;
                    try {
                        if (response.getBoolean("success")) {
                            Toast.makeText(getContext(), "মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                            loadServices(true);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "সমস্যা হয়েছে", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> { if (isAdded()) Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show(); }
        );
    }

    /**
     * The action word comes from the record's state when the dialog opens. The same word is used
     * in the success toast, and the refreshed list then shows the new state from the server.
     */
    private void toggleService(EmergencyService svc) {
        String action = svc.isActive() ? "নিষ্ক্রিয়" : "সক্রিয়";
        new AlertDialog.Builder(requireContext())
                .setTitle(action + " করবেন?")
                .setMessage("\"" + svc.getName() + "\" কে " + action + " করতে চান?")
                .setPositiveButton("হ্যাঁ", (d, w) ->
                        ApiService.getInstance(requireContext()).toggleEmergencyService(svc.getId(),
                                response -> {
                                    // Same detach guard as the other callbacks, needed because the
                                    // request outlives the dialog.
                                    if (!isAdded()) return;
                                    try {
                                        if (response.getBoolean("success")) {
                                            Toast.makeText(getContext(), svc.getName() + " " + action + " হয়েছে", Toast.LENGTH_SHORT).show();
                                            loadServices(true);
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getContext(), "সমস্যা হয়েছে", Toast.LENGTH_SHORT).show();
                                    }
                                },
                                error -> { if (isAdded()) Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show(); }
                        )
                )
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * showList and showEmpty set the list and empty text to opposite visibilities, so exactly one
     * of the two shows.
     */
    private void showList() { rvServices.setVisibility(View.VISIBLE); tvEmpty.setVisibility(View.GONE); }
    private void showEmpty() { rvServices.setVisibility(View.GONE); tvEmpty.setVisibility(View.VISIBLE); }

    /**
     * Maps an API value to its display label by shared index. An unknown value is returned as is,
     * and null becomes "", so search and binding never see null.
     */
    private String getCategoryLabel(@Nullable String category) {
        for (int i = 0; i < CATEGORY_VALUES.length; i++)
            if (CATEGORY_VALUES[i].equals(category)) return CATEGORY_LABELS[i];
        return category != null ? category : "";
    }

    // ── Adapter ────────────────────────────────────────────────────────────

    private class AdminEmergencyAdapter
            extends RecyclerView.Adapter<AdminEmergencyAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_admin_emergency, parent, false);
            return new VH(v);
        }

        /**
         * Rows are recycled, so every visual property and click listener is set again on each
         * bind, for both the active and inactive case.
         */
        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            EmergencyService svc = serviceList.get(pos);
            boolean active = svc.isActive();

            h.tvName.setText(svc.getName());
            h.tvCategory.setText(getCategoryLabel(svc.getCategory()));
            h.tvPhone.setText("📞 " + svc.getPhone());

            // Image / emoji toggle
            if (svc.getImageLink() != null && !svc.getImageLink().isEmpty() && !svc.getImageLink().equals("null")) {
                h.tvCategoryIcon.setText(getCategoryEmoji(svc.getCategory()));
                if (h.ivServiceImage != null) {
                    h.ivServiceImage.setVisibility(View.VISIBLE);
                    // Glide replaces any earlier request on the same recycled ImageView, so an old
                    // row's image does not stay in place.
                    Glide.with(requireContext())
                            .load(svc.getImageLink())
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                            .placeholder(R.drawable.ic_image_placeholder)
                            .into(h.ivServiceImage);
                    h.ivServiceImage.setOnClickListener(v ->
                            ImagePreviewDialog.show(requireContext(), svc.getImageLink(), null));
                }
            } else {
                h.tvCategoryIcon.setText(getCategoryEmoji(svc.getCategory()));
                // The view is hidden for rows without an image; its earlier click listener remains
                // but cannot be tapped while gone.
                if (h.ivServiceImage != null) h.ivServiceImage.setVisibility(View.GONE);
            }

            // Status badge
            if (active) {
                h.tvStatus.setText("● সক্রিয়");
                h.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.activated_green));
                h.tvStatus.setBackgroundResource(R.drawable.bg_status_available);
            } else {
                h.tvStatus.setText("● নিষ্ক্রিয়");
                h.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.deep_crimson));
                h.tvStatus.setBackgroundResource(R.drawable.bg_status_unavailable);
            }

            // Status bar
            View statusBar = h.itemView.findViewById(R.id.viewStatusBar);
            if (statusBar != null) {
                statusBar.setBackgroundColor(active
                        ? ContextCompat.getColor(requireContext(), R.color.activated_green)
                        : ContextCompat.getColor(requireContext(), R.color.bg_500));
            }

            // Dim inactive cards
            h.itemView.setAlpha(active ? 1f : 0.65f);

            // Toggle button label & color
            TextView tvToggle = h.itemView.findViewById(R.id.tvToggleLabel);
            ImageView ivToggle = h.itemView.findViewById(R.id.ivToggleIcon);
            if (tvToggle != null) {
                tvToggle.setText(active ? "নিষ্ক্রিয় করুন" : "সক্রিয় করুন");
                tvToggle.setTextColor(active
                        ? ContextCompat.getColor(requireContext(), R.color.deep_crimson)
                        : ContextCompat.getColor(requireContext(), R.color.activated_green));
            }
            if (ivToggle != null) {
                ivToggle.setColorFilter(active
                        ? ContextCompat.getColor(requireContext(), R.color.deep_crimson)
                        : ContextCompat.getColor(requireContext(), R.color.activated_green));
            }

            // Each listener captures this row's record, so edit, toggle and delete act on the
            // record bound here.
            h.btnEdit.setOnClickListener(v -> showAddEditSheet(svc));
            h.btnToggle.setOnClickListener(v -> toggleService(svc));
            h.btnDelete.setOnClickListener(v -> confirmDelete(svc));
        }

        @Override
        public int getItemCount() { return serviceList.size(); }

        /**
         * Keyed on the API category value, not the label; null and unknown values get the same
         * fallback emoji.
         */
        private String getCategoryEmoji(@Nullable String category) {
            if (category == null) return "🆘";
            switch (category) {
                case "hospital":  return "🏥";
                case "ambulance": return "🚑";
                case "fire":      return "🚒";
                case "pharmacy":  return "💊";
                case "doctor":    return "👨‍⚕️";
                default:          return "🆘";
            }
        }

        /**
         * Caches the fixed row views once per holder so onBindViewHolder does not look them up
         * again.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView    tvName, tvCategory, tvPhone, tvStatus, tvCategoryIcon;
            LinearLayout btnEdit, btnToggle, btnDelete;
            ImageView   ivServiceImage;

            VH(@NonNull View v) {
                super(v);
                tvName         = v.findViewById(R.id.tvAdminServiceName);
                tvCategory     = v.findViewById(R.id.tvAdminServiceCategory);
                tvPhone        = v.findViewById(R.id.tvAdminServicePhone);
                tvStatus       = v.findViewById(R.id.tvAdminServiceStatus);
                tvCategoryIcon = v.findViewById(R.id.tvAdminCategoryIcon);
                btnEdit        = v.findViewById(R.id.btnAdminEditService);
                btnToggle      = v.findViewById(R.id.btnAdminToggleService);
                btnDelete      = v.findViewById(R.id.btnAdminDeleteService);
                ivServiceImage = v.findViewById(R.id.ivAdminServiceImage);
            }
        }
    }
}
