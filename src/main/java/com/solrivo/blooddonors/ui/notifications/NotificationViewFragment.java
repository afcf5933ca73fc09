/*
 * Shows one notification that arrives as JSON in the "notification_json" argument, records a view
 * of it on the server, and re-fetches it on every resume. onViewCreated parses the argument into
 * the shared notification field and fills the views through displayNotification. recordView
 * updates only the view-count label, while refreshNotification swaps in the server copy with the
 * same id and redraws everything. For admins, edit sends a subset of the fields on under the same
 * argument key, and delete asks for confirmation before calling the server and navigating up on
 * success.
 */
package com.solrivo.blooddonors.ui.notifications;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.AppNotification;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.DonorProfileLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class NotificationViewFragment extends Fragment {
    private static final String TAG = "NotificationView";

    private ImageView btnBack, btnEdit, btnDelete;
    private TextView tvTitle, tvMessage, tvSender, tvTime, tvBadge, tvViewCount;
    private ImageView ivImage;
    
    private ApiService apiService;
    private AuthManager authManager;
    /**
     * Null until the argument parses, and every click handler and callback checks it first;
     * refreshNotification replaces it with the server copy whose id matches.
     */
    private AppNotification notification;
    private DonorProfileLoader profileLoader;

    public NotificationViewFragment() { super(R.layout.fragment_notification_view); }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        apiService = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());
        profileLoader = new DonorProfileLoader(requireContext(), getChildFragmentManager());

        btnBack    = view.findViewById(R.id.btnBack);
        btnEdit    = view.findViewById(R.id.btnEdit);
        btnDelete  = view.findViewById(R.id.btnDelete);
        tvTitle    = view.findViewById(R.id.tvTitle);
        tvMessage  = view.findViewById(R.id.tvMessage);
        tvSender   = view.findViewById(R.id.tvSender);
        tvTime     = view.findViewById(R.id.tvTime);
        tvBadge    = view.findViewById(R.id.tvBadge);
        tvViewCount = view.findViewById(R.id.tvViewCount);
        ivImage    = view.findViewById(R.id.ivImage);

        // Only the three buttons are null-checked; tvSender, ivImage and the text views are used
        // directly further down.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> Navigation.findNavController(v).navigateUp());
        }

        // If the argument is missing or fails to parse, notification stays null: the views keep
        // their inflated content, no view is recorded, and onResume skips the refresh.
        if (getArguments() != null) {
            String notifJson = getArguments().getString("notification_json");
            if (notifJson != null) {
                try {
                    notification = AppNotification.fromJson(new JSONObject(notifJson));
                    displayNotification();
                    // Record view automatically when opened
                    recordView();
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing notification JSON", e);
                }
            }
        }

        // Runs whether or not parsing succeeded, so button visibility depends only on the
        // logged-in user.
        checkAdminPermissions();

        // ইউজারের প্রোফাইল ভিউ
        tvSender.setOnClickListener(v -> {
            // A sender id of zero or below opens no profile.
            if (notification != null && notification.getSenderId() > 0) {
                profileLoader.fetchAndShowProfile(notification.getSenderId());
            }
        });

        // ছবি প্রিভিউ
        ivImage.setOnClickListener(v -> {
            if (notification != null && !notification.getImageLink().isEmpty()) {
                ImagePreviewDialog.show(requireContext(), notification.getImageLink(), "male");
            }
        });

        if (btnEdit != null) {
            btnEdit.setOnClickListener(v -> {
                // Only id, title, message, target type, target donor id and image link go to the
                // edit screen; sender, time and view count are not sent.
                if (notification != null) {
                    Bundle args = new Bundle();
                    try {
                        JSONObject json = new JSONObject();
                        json.put("id", notification.getId());
                        json.put("title", notification.getTitle());
                        json.put("message", notification.getMessage());
                        json.put("targetType", notification.getTargetType());
                        json.put("targetDonorId", notification.getTargetDonorId());
                        json.put("imageLink", notification.getImageLink());
                        // Reuses the "notification_json" key so the edit screen reads the same
                        // argument name this fragment reads.
                        args.putString("notification_json", json.toString());
                        Navigation.findNavController(v).navigate(R.id.adminSendNotifFragment, args);
                    } catch (Exception e) { Log.e(TAG, "Error passing notif to edit", e); }
                }
            });
        }

        if (btnDelete != null) {
            btnDelete.setOnClickListener(v -> {
                new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    .setTitle("ডিলিট নিশ্চিত করুন")
                    .setMessage("আপনি কি নিশ্চিতভাবে এই নোটিফিকেশনটি ডিলিট করতে চান?")
                    .setPositiveButton("হ্যাঁ, ডিলিট করুন", (dialog, which) -> deleteNotification())
                    .setNegativeButton("না", null)
                    .show();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after the first onViewCreated, so a fresh open triggers a
        // refresh as well as recordView.
        if (notification != null) refreshNotification();
    }

    /**
     * Fetches every notification visible to the current donor and looks for the one with this id;
     * if none matches, the current copy and display stay as they are.
     */
    private void refreshNotification() {
        Donor donor = authManager.getDonor();
        // Without a logged-in donor there is no id to query with, so nothing is refreshed.
        if (donor == null) return;
        apiService.getAllNotifications(donor.getId(), 
            response -> {
                try {
                    List<AppNotification> list = AppNotification.listFromResponse(response);
                    for (AppNotification n : list) {
                        if (n.getId() == notification.getId()) {
                            this.notification = n;
                            displayNotification();
                            break;
                        }
                    }
                } catch (Exception e) { Log.e(TAG, "Refresh error", e); }
            }, 
            error -> Log.e(TAG, "Refresh failed", error));
    }

    private void checkAdminPermissions() {
        User user = authManager.getUser();
        // A missing user counts as non-admin, which hides both edit and delete.
        boolean isAdmin = (user != null && user.isAdmin());
        if (btnEdit != null) btnEdit.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        if (btnDelete != null) btnDelete.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
    }

    private void deleteNotification() {
        if (notification == null) return;
        apiService.deleteNotification(notification.getId(), 
            response -> {
                // The response can arrive after the fragment is detached, and requireView and
                // navigation would then fail, so such late replies are dropped.
                if (!isAdded()) return;
                // optBoolean returns false when the key is absent, so a reply without "success"
                // counts as a failure.
                if (response.optBoolean("success")) {
                    Toast.makeText(getContext(), "ডিলিট করা হয়েছে", Toast.LENGTH_SHORT).show();
                    Navigation.findNavController(requireView()).navigateUp();
                } else {
                    Toast.makeText(getContext(), "ডিলিট করা সম্ভব হয়নি", Toast.LENGTH_SHORT).show();
                }
            }, error -> { if (isAdded()) Toast.makeText(getContext(), "সার্ভার ত্রুটি", Toast.LENGTH_SHORT).show(); });
    }

    private void displayNotification() {
        if (notification == null) return;
        tvTitle.setText(notification.getTitle());
        tvMessage.setText(notification.getMessage());
        // An empty sender name is shown as "Admin".
        tvSender.setText(notification.getSenderName().isEmpty() ? "Admin" : notification.getSenderName());
        tvTime.setText(formatDateTime(notification.getCreatedAt()));
        tvViewCount.setText(String.valueOf(notification.getViewCount()));

        // The badge appears only when the target type is exactly "specific"; any other value,
        // including null, hides it.
        boolean isSpecific = "specific".equals(notification.getTargetType());
        tvBadge.setVisibility(isSpecific ? View.VISIBLE : View.GONE);

        if (!notification.getImageLink().isEmpty()) {
            ivImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(notification.getImageLink()).placeholder(R.drawable.bg_shimmer_rect).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }
    }

    /**
     * Parses and formats in the same Asia/Dhaka zone, so only the layout changes, not the clock
     * time: a stored time of 14:30:00 shows as 02:30 PM. Null or empty input gives "", and input
     * that fails to parse is returned unchanged.
     */
    private String formatDateTime(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
            Date d = sdf.parse(dateStr);
            SimpleDateFormat out = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
            out.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
            return out.format(d);
        } catch (Exception e) { return dateStr; }
    }

    private void recordView() {
        if (notification == null) return;
        Donor donor = authManager.getDonor();
        // With no logged-in donor the view is still sent, using donor id 0.
        int donorId = (donor != null) ? donor.getId() : 0;

        apiService.recordNotificationView(notification.getId(), donorId, 
            response -> {
                try {
                    if (response.optBoolean("success")) {
                        // Falls back to the locally known count if the reply has no viewCount.
                        // Only the label changes, not notification, so a later displayNotification
                        // shows whatever count the refreshed copy carries.
                        int count = response.optInt("viewCount", notification.getViewCount());
                        tvViewCount.setText(String.valueOf(count));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error updating view count UI", e);
                }
            }, 
            error -> Log.w(TAG, "View recording failed: " + error));
    }
}
