/*
 * Loads one donor's profile from the API and shows it in DonorDetailsBottomSheet, with a modal
 * loading dialog in between. fetchAndShowProfile debounces taps, skips when the sheet is already
 * attached, shows the dialog and calls getDonorById. If that response yields no donor with a blood
 * group and a positive id, fetchFromListFallback scans the full donor list for a matching id or
 * userId. Each path ends either in openSheetSafely, which hides the dialog and shows the sheet on
 * the main thread, or in hiding the dialog and showing a toast.
 */
package com.solrivo.blooddonors.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.donors.DonorDetailsBottomSheet;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * যেকোনো Fragment থেকে donor.id দিয়ে সম্পূর্ণ profile API fetch করে
 * DonorDetailsBottomSheet show করার reusable utility class।
 *
 * ব্যবহার (যেকোনো Fragment থেকে):
 *   DonorProfileLoader loader = new DonorProfileLoader(requireContext(), getChildFragmentManager());
 *   loader.fetchAndShowProfile(donor.getUserId());
 */
public class DonorProfileLoader {

    private static final String TAG = "DonorProfileLoader";
    /**
     * One tag serves both to detect a sheet that is already open and to remove a stale one before
     * showing a new sheet.
     */
    private static final String BOTTOM_SHEET_TAG = "DonorDetailsFromLoader";

    private final Context context;
    private final FragmentManager fragmentManager;
    /**
     * Built lazily on the first show and reused by every later show on this instance.
     */
    private Dialog loadingDialog;
    /**
     * Static, so the one-second debounce is shared by every loader instance: a tap in one fragment
     * also blocks a tap in another.
     */
    private static long lastClickTime = 0;

    public DonorProfileLoader(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    // ─────────────────────────────────────────────────────────────
    // LOADING DIALOG
    // ─────────────────────────────────────────────────────────────

    /** হালকা dim সহ card-style loading dialog */
    public void showLoadingDialog(String message) {
        if (context == null) return;
        // The layout is built only when no dialog exists yet, so a message passed on a later call
        // is ignored and the first call's text, or none, remains.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(context);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setCancelable(false);

            android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
            layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            // Padding, corner radius and margin are raw pixel values, not density-scaled.
            layout.setPadding(64, 48, 64, 48);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(32f);
            TypedValue surface = new TypedValue();
            // Colors are resolved from the Material theme's surface attributes, so the card
            // follows the active light or dark theme.
            context.getTheme().resolveAttribute(
                    com.google.android.material.R.attr.colorSurface, surface, true);
            bg.setColor(surface.data);
            layout.setBackground(bg);

            ProgressBar pb = new ProgressBar(context);
            // If the color or the drawable cannot be obtained, the bar keeps its default tint.
            try {
                int crimson = ContextCompat.getColor(context, R.color.deep_crimson);
                pb.getIndeterminateDrawable().setColorFilter(crimson,
                        android.graphics.PorterDuff.Mode.SRC_IN);
            } catch (Exception ignored) {}
            layout.addView(pb);

            // fetchAndShowProfile passes "", so on that path the dialog shows only the spinner.
            if (message != null && !message.isEmpty()) {
                TextView tvMessage = new TextView(context);
                tvMessage.setTextSize(15f);
                tvMessage.setText(message);
                tvMessage.setTypeface(null, Typeface.BOLD);
                android.widget.LinearLayout.LayoutParams lp =
                        new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(40, 0, 0, 0);
                tvMessage.setLayoutParams(lp);
                TypedValue onSurface = new TypedValue();
                context.getTheme().resolveAttribute(
                        com.google.android.material.R.attr.colorOnSurface, onSurface, true);
                tvMessage.setTextColor(onSurface.data);
                layout.addView(tvMessage);
            }

            loadingDialog.setContentView(layout);
            if (loadingDialog.getWindow() != null) {
                // A transparent window background leaves only the rounded card visible, while 0.40
                // dims the screen behind it.
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                loadingDialog.getWindow().setDimAmount(0.40f);
            }
        }
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        // Does nothing if the dialog was never created or is already dismissed.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    // ─────────────────────────────────────────────────────────────
    // MAIN API CALL + BOTTOM SHEET
    // ─────────────────────────────────────────────────────────────

    /**
     * donorId দিয়ে API call করে সম্পূর্ণ profile BottomSheet দেখায়।
     * ১ সেকেন্ডের double-click debounce আছে।
     */
    public void fetchAndShowProfile(int donorId) {
        if (context == null || fragmentManager == null) return;
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime ignores wall-clock changes; a second tap 400 ms after the first gives
        // 400 < 1000 and is dropped. The timestamp is recorded before the sheet check below, so a
        // tap rejected there still restarts the window.
        if (now - lastClickTime < 1000) return;
        lastClickTime = now;

        Fragment existing = fragmentManager.findFragmentByTag(BOTTOM_SHEET_TAG);
        if (existing != null && existing.isAdded()) return;

        showLoadingDialog("");

        ApiService.getInstance(context).getDonorById(donorId,
                response -> {
                    try {
                        // Three response shapes are accepted: a "donor" object, a "data" object,
                        // or a top-level object that itself has "name".
                        JSONObject json = response.optJSONObject("donor");
                        if (json == null) json = response.optJSONObject("data");
                        if (json == null && response.has("name")) json = response;

                        if (json != null) {
                            // When the payload is split into user and profile, the profile's keys
                            // are copied onto the user object and overwrite same-named keys; if
                            // both hold "id", the profile's value wins.
                            if (json.has("user") && json.has("profile")) {
                                JSONObject userObj = json.optJSONObject("user");
                                JSONObject profObj = json.optJSONObject("profile");
                                if (userObj != null && profObj != null) {
                                    Iterator<String> keys = profObj.keys();
                                    while (keys.hasNext()) {
                                        String k = keys.next();
                                        userObj.put(k, profObj.get(k));
                                    }
                                    json = userObj;
                                }
                            }
                            Donor donor = Donor.fromJson(json);

                            // Blood group missing হলে list fallback
                            if (donor.getBloodGroup() == null || donor.getBloodGroup().isEmpty()
                                    || donor.getBloodGroup().equalsIgnoreCase("N/A")) {
                                fetchFromListFallback(donorId);
                                return;
                            }

                            // Neither id nor userId positive means the donor cannot be identified,
                            // so control falls through to the fallback below.
                            if (donor.getId() > 0 || donor.getUserId() > 0) {
                                openSheetSafely(donor);
                                return;
                            }
                        }
                        fetchFromListFallback(donorId);
                    } catch (Exception e) {
                        // Parse failures also fall back, so one donor may cost two requests.
                        Log.e(TAG, "JSON Parse Error", e);
                        fetchFromListFallback(donorId);
                    }
                },
                error -> {
                    // Network or server errors take the same fallback path rather than ending the
                    // flow.
                    Log.e(TAG, "API Error", error);
                    fetchFromListFallback(donorId);
                }
        );
    }

    private void fetchFromListFallback(int donorId) {
        ApiService.getInstance(context).getAllDonors(
                response -> {
                    try {
                        // The list may sit under "donors" or "data"; the first entry whose id or
                        // userId equals donorId is shown.
                        JSONArray list = response.optJSONArray("donors");
                        if (list == null) list = response.optJSONArray("data");
                        if (list != null) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject dJson = list.optJSONObject(i);
                                if (dJson != null) {
                                    Donor donor = Donor.fromJson(dJson);
                                    if (donor.getId() == donorId || donor.getUserId() == donorId) {
                                        openSheetSafely(donor);
                                        return;
                                    }
                                }
                            }
                        }
                        // No list or no match: the dialog is hidden and a short toast shown, so
                        // the spinner never stays up.
                        hideLoadingDialog();
                        Toast.makeText(context, "\u09aa\u09cd\u09b0\u09cb\u09ab\u09be\u0987\u09b2\u099f\u09bf \u0996\u09c1\u0981\u099c\u09c7 \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // The error paths also hide the dialog before their toast.
                        hideLoadingDialog();
                        Toast.makeText(context, "\u09aa\u09cd\u09b0\u09cb\u09ab\u09be\u0987\u09b2 \u09b2\u09cb\u09a1 \u0995\u09b0\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    hideLoadingDialog();
                    Toast.makeText(context, "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 \u09b8\u0982\u09af\u09cb\u0997\u09c7 \u09a4\u09cd\u09b0\u09c1\u099f\u09bf", Toast.LENGTH_SHORT).show();
                }
        );
    }

    private void openSheetSafely(Donor donor) {
        // Runs on the main looper whatever thread delivered the callback, after a 300 ms delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            hideLoadingDialog();
            // The dialog is already hidden at this point, so returning here shows nothing; showing
            // a DialogFragment after state is saved would throw.
            if (fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) return;
            Fragment existing = fragmentManager.findFragmentByTag(BOTTOM_SHEET_TAG);
            // Removing any sheet under the tag keeps at most one attached before the new one is
            // shown.
            if (existing != null) fragmentManager.beginTransaction().remove(existing).commitAllowingStateLoss();
            DonorDetailsBottomSheet.newInstance(donor).show(fragmentManager, BOTTOM_SHEET_TAG);
        }, 300);
    }
}
