/*
 * Shows the signed-in donor's profile or, when there is no session, a login/register card, and
 * keeps the stored session in step with the server. onViewCreated wires the listeners and then
 * calls refreshUI, which picks the logged-in or logged-out layout from AuthManager and binds the
 * Donor it returns. Pull-to-refresh, the edit dialog's callback and the availability switch write
 * the updated Donor into the stored User through updateUserSession before calling refreshUI. A
 * RESULT_OK from the login or register screen only calls refreshUI. Update timestamps are kept in
 * seconds and turned into milliseconds only for display.
 */
package com.solrivo.blooddonors.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.auth.LoginActivity;
import com.solrivo.blooddonors.ui.auth.RegisterActivity;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;
import com.solrivo.blooddonors.ui.donors.UpdateDonorDetailsFragment;
import com.solrivo.blooddonors.utils.AuthManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private static final String TAG = "PROFILE_DEBUG";

    private AuthManager authManager;
    private ApiService apiService;
    /**
     * Registered in onCreate and launched by btnAuthAction; its callback redraws the screen after
     * a successful login or registration.
     */
    private ActivityResultLauncher<Intent> authLauncher;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ShimmerFrameLayout shimmerProfile;

    private View layoutHero;
    private View layoutNameRow;
    private LinearLayout userDetailsLay;

    private ImageView ivUserImage;

    private TextView tvName;
    private TextView tvBloodGroup;
    private MaterialSwitch switchAvailability;

    private TextView tvDonationStatusTitle;
    private TextView tvDonationStatusMessage;

    private TextView tvPhone;
    private TextView tvAge;
    private TextView tvGender;
    private TextView tvTotalDonate;
    private TextView tvLastDonateDate;
    private TextView tvPresentAddress;
    private TextView tvPermanentAddress;
    private TextView tvUpdatedTime;
    private TextView btnEditProfile;

    private MaterialCardView authCard;
    private TextView tvAuthTitle;
    private TextView tvAuthSubtitle;
    private TextView tvAuthFooter;
    private TextView tabLogin;
    private TextView tabRegister;
    private Button btnAuthAction;

    /**
     * Chooses which activity btnAuthAction opens; only setAuthMode writes it, so the tab highlight
     * and the launched screen stay in step.
     */
    private boolean isLoginMode = true;

    /**
     * Passing the layout lets Fragment inflate it itself; onViewCreated then finds every view by
     * id in that layout.
     */
    public ProfileFragment() {
        super(R.layout.fragment_profile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Activity Result API requires registration before the fragment is started, so this
        // cannot move into a click handler. Only RESULT_OK redraws; a cancelled login leaves the
        // auth card as it was.
        authLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        refreshUI();
                    }
                }
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both helpers must exist before the setup calls below, because the listeners and
        // refreshUI read them.
        authManager = new AuthManager(requireContext());
        apiService = ApiService.getInstance(requireContext());

        // Must run first: each setup method and refreshUI dereferences the view fields that
        // initViews fills.
        initViews(view);
        setupSwipeRefresh();
        setupAuthCard();
        setupEditProfileButton();
        setupAvatarClick();
        setupSwitchListener();

        // First draw; it decides between the profile and the auth card from the stored session,
        // with no network call.
        refreshUI();
    }

    private void initViews(@NonNull View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        shimmerProfile = view.findViewById(R.id.shimmerProfile);

        layoutHero = view.findViewById(R.id.layoutHero);
        layoutNameRow = view.findViewById(R.id.layoutNameRow);
        userDetailsLay = view.findViewById(R.id.userDetailsLay);

        ivUserImage = view.findViewById(R.id.ivUserImage);

        tvName = view.findViewById(R.id.tvName);
        tvBloodGroup = view.findViewById(R.id.tvBloodGroup);
        switchAvailability = view.findViewById(R.id.switchAvailability);

        tvDonationStatusTitle = view.findViewById(R.id.tvDonationStatusTitle);
        tvDonationStatusMessage = view.findViewById(R.id.tvDonationStatusMessage);

        tvPhone = view.findViewById(R.id.tvMobileNumber);
        tvAge = view.findViewById(R.id.tvAge);
        tvGender = view.findViewById(R.id.tvGender);
        tvTotalDonate = view.findViewById(R.id.tvTotalDonate);
        tvLastDonateDate = view.findViewById(R.id.tvLastDonateDate);
        tvPresentAddress = view.findViewById(R.id.tvPresentAddress);
        tvPermanentAddress = view.findViewById(R.id.tvPermanentAddress);
        tvUpdatedTime = view.findViewById(R.id.tvUpdatedTime);
        btnEditProfile = view.findViewById(R.id.btnEditProfile);

        authCard = view.findViewById(R.id.authCard);
        tvAuthTitle = view.findViewById(R.id.tvAuthTitle);
        tvAuthSubtitle = view.findViewById(R.id.tvAuthSubtitle);
        tvAuthFooter = view.findViewById(R.id.tvAuthFooter);
        tabLogin = view.findViewById(R.id.tabLogin);
        tabRegister = view.findViewById(R.id.tabRegister);
        btnAuthAction = view.findViewById(R.id.btnAuthAction);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.deep_crimson);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A logged-out user has nothing to fetch, so the spinner is stopped at once and no
            // request is sent.
            if (!authManager.isLoggedIn()) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            // The shimmer hides the content layouts until a callback calls refreshUI, which makes
            // them visible again.
            showShimmer(true);
            fetchLatestProfileData();
        });
    }

    /**
     * Resolves a donor id from the session, fetches that donor and merges the result into the
     * stored User. Every exit path stops the shimmer and the spinner and redraws.
     */
    private void fetchLatestProfileData() {
        Donor currentDonor = authManager.getDonor();

        // Prefers getUserId and falls back to getId. For example, userId 0 and id 42 requests
        // donor 42; a null donor leaves 0 and skips the request.
        int userId = 0;
        if (currentDonor != null && currentDonor.getUserId() > 0) {
            userId = currentDonor.getUserId();
        } else if (currentDonor != null) {
            userId = currentDonor.getId();
        }

        // Without a usable id the shimmer and spinner are undone and the screen is redrawn from
        // the session, so the content does not stay hidden.
        if (userId <= 0) {
            showShimmer(false);
            refreshUI();
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        apiService.getDonorById(userId, response -> {

            // The response can arrive after the fragment is detached, when its views and context
            // can no longer be used.
            if (!isAdded()) return;

            try {
                if (response.optBoolean("success", false)) {
                    JSONObject donorObj = response.optJSONObject("donor");

                    if (donorObj != null) {
                        // A nested donor_profile object is parsed when present; otherwise the
                        // top-level donor object is parsed directly.
                        JSONObject profileObj = donorObj.optJSONObject("donor_profile");

                        Donor updatedDonor;
                        if (profileObj != null) {
                            updatedDonor = Donor.fromJson(profileObj);
                        } else {
                            updatedDonor = Donor.fromJson(donorObj);
                        }

                        // Name and phone from the top-level object override the parsed profile's
                        // values. When a key is absent, optString returns the parsed value, so
                        // nothing is blanked.
                        updatedDonor.setName(donorObj.optString("name", updatedDonor.getName()));
                        updatedDonor.setMobileNumber(donorObj.optString("phone", updatedDonor.getMobileNumber()));

                        User user = authManager.getUser();
                        // With no stored User the fetched data is discarded, and the redraw below
                        // still shows the old session data.
                        if (user != null) {
                            user.setName(updatedDonor.getName());
                            user.setDonorProfile(updatedDonor);
                            authManager.updateUserSession(user);
                        }
                    }
                }
            } catch (Exception e) {
                // Parse failures are only logged. Control falls through to the same cleanup, so
                // the shimmer and spinner still stop.
                Log.e(TAG, "Profile refresh error", e);
            }

            // Runs whether or not success was true, so a rejected response redraws from the
            // unchanged session.
            showShimmer(false);
            refreshUI();
            swipeRefreshLayout.setRefreshing(false);

        }, error -> {
            if (!isAdded()) return;

            showShimmer(false);
            refreshUI();
            swipeRefreshLayout.setRefreshing(false);
            // On a network error the screen is redrawn from the stored session and a short toast
            // is shown.
            Toast.makeText(getContext(), "নেটওয়ার্ক সমস্যা", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Hiding the shimmer does not make the content layouts visible again; showLoggedInState does
     * that. This is why each call with false is followed by refreshUI.
     */
    private void showShimmer(boolean show) {
        if (shimmerProfile == null) return;

        if (show) {
            shimmerProfile.setVisibility(View.VISIBLE);
            shimmerProfile.startShimmer();

            layoutHero.setVisibility(View.GONE);
            layoutNameRow.setVisibility(View.GONE);
            userDetailsLay.setVisibility(View.GONE);
        } else {
            shimmerProfile.stopShimmer();
            shimmerProfile.setVisibility(View.GONE);
        }
    }

    /**
     * The card always starts in login mode; the tabs switch modes, and the action button opens the
     * matching screen through authLauncher.
     */
    private void setupAuthCard() {
        setAuthMode(true);

        tabLogin.setOnClickListener(v -> setAuthMode(true));
        tabRegister.setOnClickListener(v -> setAuthMode(false));

        btnAuthAction.setOnClickListener(v -> {
            Intent intent = isLoginMode
                    ? new Intent(requireContext(), LoginActivity.class)
                    : new Intent(requireContext(), RegisterActivity.class);

            authLauncher.launch(intent);
        });
    }

    /**
     * Swaps the highlighted tab and the four text views between login and register strings.
     * showLoggedOutState calls it with true, so the card is reset to login each time it appears.
     */
    private void setAuthMode(boolean loginMode) {
        isLoginMode = loginMode;

        if (loginMode) {
            tabLogin.setBackgroundResource(R.drawable.bg_auth_tab_active);
            tabLogin.setTextColor(0xFFB71C1C);

            // A resource id of 0 clears the tab's background, so only the active tab keeps the
            // highlight drawable.
            tabRegister.setBackgroundResource(0);
            tabRegister.setTextColor(0xFFFFFFFF);

            tvAuthTitle.setText(getString(R.string.profile_login_title));
            tvAuthSubtitle.setText(getString(R.string.profile_login_subtitle));
            tvAuthFooter.setText(getString(R.string.profile_login_footer));
            btnAuthAction.setText(getString(R.string.profile_login_button));

        } else {
            tabLogin.setBackgroundResource(0);
            tabLogin.setTextColor(0xFFFFFFFF);

            tabRegister.setBackgroundResource(R.drawable.bg_auth_tab_active);
            tabRegister.setTextColor(0xFFB71C1C);

            tvAuthTitle.setText(getString(R.string.profile_register_title));
            tvAuthSubtitle.setText(getString(R.string.profile_register_subtitle));
            tvAuthFooter.setText(getString(R.string.profile_register_footer));
            btnAuthAction.setText(getString(R.string.profile_register_button));
        }
    }

    private void setupEditProfileButton() {
        if (btnEditProfile == null) return;

        btnEditProfile.setOnClickListener(v -> {
            // Logged-out taps do nothing, since the editor works on the session's donor.
            if (!authManager.isLoggedIn()) return;

            // If a dialog with this tag is already attached to the child manager, the tap is
            // ignored.
            if (getChildFragmentManager().findFragmentByTag("UpdateDonor") != null) return;

            UpdateDonorDetailsFragment fragment = UpdateDonorDetailsFragment.newInstance();

            // After an edit, the donor is read back from AuthManager, stamped with the current
            // time, stored again and redrawn, so the last-update line reflects the edit.
            fragment.setOnDonorUpdatedListener(() -> {
                Donor freshDonor = authManager.getDonor();

                if (freshDonor != null) {
                    // Stored in seconds; formatUpdatedTime multiplies by 1000. For example,
                    // 1700000000123 ms becomes 1700000000.
                    freshDonor.setUpdatedTimestamp(System.currentTimeMillis() / 1000L);

                    User user = authManager.getUser();
                    if (user != null) {
                        user.setDonorProfile(freshDonor);
                        authManager.updateUserSession(user);
                    }
                }

                refreshUI();
            });

            fragment.show(getChildFragmentManager(), "UpdateDonor");
        });
    }

    private void setupAvatarClick() {
        if (ivUserImage == null) return;

        // The preview opens only for a logged-in user whose donor exists; it gets the image link
        // and the gender.
        ivUserImage.setOnClickListener(v -> {
            if (authManager.isLoggedIn()) {
                Donor donor = authManager.getDonor();
                if (donor != null) {
                    ImagePreviewDialog.show(
                            requireContext(),
                            donor.getImageLink(),
                            donor.getGender()
                    );
                }
            }
        });
    }

    /**
     * Sends id, user_id and is_available as "1" or "0" to updateDonor. On success the session and
     * switch are updated; on failure the switch is flipped back.
     */
    private void setupSwitchListener() {
        switchAvailability.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Ignores changes not made by a touch, such as the rollbacks below and the setChecked
            // calls in bindDonorData, so those never send a request.
            if (!buttonView.isPressed()) return;

            Donor donor = authManager.getDonor();
            if (donor == null) return;

            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(donor.getId()));
            params.put("user_id", String.valueOf(donor.getUserId()));
            params.put("is_available", isChecked ? "1" : "0");

            // Blocks another toggle while the request is pending; both callbacks enable it again.
            switchAvailability.setEnabled(false);

            apiService.updateDonor(donor.getId(), params, null,
                    response -> {
                        if (!isAdded()) return;

                        switchAvailability.setEnabled(true);

                        if (response.optBoolean("success", false)) {
                            // The local donor is changed only after the server confirms, then
                            // saved into the session with a timestamp in seconds.
                            donor.setAvailable(isChecked);
                            donor.setUpdatedTimestamp(System.currentTimeMillis() / 1000L);

                            User user = authManager.getUser();
                            user.setDonorProfile(donor);
                            authManager.updateUserSession(user);

                            switchAvailability.setText(getString(
                                    isChecked
                                            ? R.string.ready_to_donate_blood
                                            : R.string.not_ready_to_donate_blood
                            ));

                            switchAvailability.setTextColor(
                                    isChecked ? 0xFF2E7D32 : 0xFFC62828
                            );

                            Toast.makeText(getContext(), R.string.status_updated, Toast.LENGTH_SHORT).show();
                            // refreshUI rebinds from the session, which sets the switch text and
                            // colour again from the saved donor.
                            refreshUI();

                        } else {
                            // The server refused, so the switch goes back to its old state;
                            // because it is not pressed, the listener returns early and sends
                            // nothing.
                            switchAvailability.setChecked(!isChecked);
                            Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (!isAdded()) return;

                        switchAvailability.setEnabled(true);
                        // A network error rolls the switch back in the same way, without a second
                        // request.
                        switchAvailability.setChecked(!isChecked);
                        Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
            );
        });
    }

    private void refreshUI() {
        // Called from async callbacks and activity results, so it bails out when the fragment has
        // no attached view.
        if (!isAdded() || getView() == null) return;

        if (authManager.isLoggedIn()) {
            showLoggedInState();
        } else {
            showLoggedOutState();
        }
    }

    private void showLoggedInState() {
        authCard.setVisibility(View.GONE);
        shimmerProfile.setVisibility(View.GONE);

        layoutHero.setVisibility(View.VISIBLE);
        layoutNameRow.setVisibility(View.VISIBLE);
        userDetailsLay.setVisibility(View.VISIBLE);

        Donor donor = authManager.getDonor();
        // With no donor stored, the layouts are shown but keep whatever text they already had.
        if (donor != null) {
            donor.updateDonationStatus(requireContext(), true);
            bindDonorData(donor);
        }
    }

    private void showLoggedOutState() {
        layoutHero.setVisibility(View.GONE);
        layoutNameRow.setVisibility(View.GONE);
        userDetailsLay.setVisibility(View.GONE);
        shimmerProfile.setVisibility(View.GONE);

        authCard.setVisibility(View.VISIBLE);
        setAuthMode(true);
    }

    /**
     * Fills the text fields, image, update time, donation status and availability switch from one
     * Donor. Absent values are replaced by "N/A" through isValid.
     */
    private void bindDonorData(@NonNull Donor donor) {
        setText(tvName, donor.getName());
        setText(tvBloodGroup, donor.getBloodGroup());

        loadDonorImage(donor);

        // isValid treats "0" as missing, so a total donation count of "0" shows "N/A", not "0"
        // with the times suffix.
        setText(tvPhone, isValid(donor.getMobileNumber()) ? donor.getMobileNumber() : "N/A");
        setText(tvAge, isValid(donor.getAge()) ? donor.getAge() + " " + getString(R.string.year) : "N/A");
        setText(tvGender, isValid(donor.getGender()) ? donor.getGender() : "N/A");
        setText(tvTotalDonate, isValid(donor.getTotalDonate()) ? donor.getTotalDonate() + " " + getString(R.string.times) : "N/A");
        setText(tvLastDonateDate, isValid(donor.getLastDonateDate()) ? donor.getLastDonateDate() : "N/A");
        setText(tvPresentAddress, isValid(donor.getPresentAddress()) ? donor.getPresentAddress() : "N/A");
        setText(tvPermanentAddress, isValid(donor.getPermanentAddress()) ? donor.getPermanentAddress() : "N/A");

        // A timestamp of 0 or less leaves tvUpdatedTime's previous text unchanged.
        if (donor.getUpdatedTimestamp() > 0) {
            String formatted = formatUpdatedTime(donor.getUpdatedTimestamp());
            setText(tvUpdatedTime, getString(R.string.last_update_label) + " " + formatted);
        }

        setText(tvDonationStatusTitle, donor.getCalculatedDateTitle());
        setText(tvDonationStatusMessage, donor.getCalculatedDateMessage());

        // Eligibility is decided by text: the calculated title must contain the localized ready
        // title, so both must come from the same language's strings.
        boolean canDonate = donor.getCalculatedDateTitle().contains(getString(R.string.status_ready_title));

        if (canDonate) {
            switchAvailability.setEnabled(true);
            // The listener is detached around setChecked so the programmatic change cannot fire
            // it, then attached again.
            switchAvailability.setOnCheckedChangeListener(null);
            switchAvailability.setChecked(donor.isAvailable());
            setupSwitchListener();

            boolean isAvailable = donor.isAvailable();
            if (isAvailable) {
                switchAvailability.setText(getString(R.string.ready_to_donate_blood));
                switchAvailability.setTextColor(0xFF2E7D32);
            } else {
                switchAvailability.setText(getString(R.string.not_ready_to_donate_blood));
                switchAvailability.setTextColor(0xFFC62828);
            }
        } else {
            // Not eligible: the switch is forced off, disabled and given the not-yet message in
            // grey. The listener is still reattached for the next bind.
            switchAvailability.setOnCheckedChangeListener(null);
            switchAvailability.setChecked(false);
            switchAvailability.setEnabled(false);
            switchAvailability.setText(getString(R.string.its_not_time_to_donate_blood));
            switchAvailability.setTextColor(0xFF757575);
            setupSwitchListener();
        }
    }

    /**
     * A null or blank URL sets the fallback drawable directly without Glide. Otherwise Glide
     * caches the image on disk, cross-fades it, crops it to a circle, and shows the fallback while
     * loading and on error.
     */
    private void loadDonorImage(@NonNull Donor donor) {
        if (ivUserImage == null || !isAdded()) return;

        String url = donor.getImageLink();
        int fallback = R.drawable.bg_avatar_circle;

        if (url == null || url.trim().isEmpty()) {
            ivUserImage.setImageResource(fallback);
            return;
        }

        Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(fallback)
                .error(fallback)
                .circleCrop()
                .into(ivUserImage);
    }

    /**
     * Takes seconds, multiplies by 1000 for Date, and formats in the device time zone. Bengali
     * builds the string by hand; any other language uses an English pattern.
     */
    private String formatUpdatedTime(long timestamp) {
        if (timestamp <= 0) return "";

        Date date = new Date(timestamp * 1000);
        TimeZone timeZone = TimeZone.getDefault();

        // The language comes from the resources' configuration, so it follows what the app's
        // context was created with.
        boolean isBengali = "bn".equals(getResources().getConfiguration().locale.getLanguage());

        if (isBengali) {
            Calendar cal = Calendar.getInstance(timeZone);
            cal.setTime(date);

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            // Converts to 12-hour: hour 0 gives 12, hour 12 gives 12, hour 13 gives 1.
            int banglaHour = hour % 12;
            if (banglaHour == 0) banglaHour = 12;

            String minuteStr = String.format(Locale.US, "%02d", minute);

            String timePeriod;
            // The period word is chosen by hour ranges 5–11, 12–14, 15–17 and 18–20; any other
            // hour (21–4) takes the last word. For example, 13:07 takes the second word and prints
            // 1:07.
            if (hour >= 5 && hour < 12) timePeriod = "সকাল";
            else if (hour >= 12 && hour < 15) timePeriod = "দুপুর";
            else if (hour >= 15 && hour < 18) timePeriod = "বিকেল";
            else if (hour >= 18 && hour < 21) timePeriod = "সন্ধ্যা";
            else timePeriod = "রাত";

            // Locale.US yields English month names that the replacements below can match, and
            // Latin digits for toBanglaDigit.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
            sdf.setTimeZone(timeZone);
            String rawDate = sdf.format(date);

            String banglaMonthDate = rawDate
                    .replace("January", "জানুয়ারি")
                    .replace("February", "ফেব্রুয়ারি")
                    .replace("March", "মার্চ")
                    .replace("April", "এপ্রিল")
                    .replace("May", "মে")
                    .replace("June", "জুন")
                    .replace("July", "জুলাই")
                    .replace("August", "আগস্ট")
                    .replace("September", "সেপ্টেম্বর")
                    .replace("October", "অক্টোবর")
                    .replace("November", "নভেম্বর")
                    .replace("December", "ডিসেম্বর");

            String finalTimeStr = banglaMonthDate + ", " + timePeriod + " " + banglaHour + ":" + minuteStr;
            // Converts every digit in the assembled string, including the day, year, hour and
            // minute.
            return toBanglaDigit(finalTimeStr);

        } else {
            // Non-Bengali languages get a 12-hour time with an AM/PM marker, using English month
            // names.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, hh:mm a", Locale.ENGLISH);
            sdf.setTimeZone(timeZone);
            return sdf.format(date);
        }
    }

    /**
     * Each character that Character.isDigit accepts is replaced by the table entry at its numeric
     * value. For example, "2024" takes entries 2, 0, 2 and 4. Other characters are copied
     * unchanged.
     */
    private String toBanglaDigit(String text) {
        String[] banglaDigits = {"০", "১", "২", "৩", "৪", "৫", "৬", "৭", "৮", "৯"};
        StringBuilder sb = new StringBuilder();

        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                int index = Character.getNumericValue(c);
                sb.append(banglaDigits[index]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A null text leaves the view's current content in place rather than clearing it.
     */
    private void setText(@Nullable TextView view, @Nullable String text) {
        if (view != null && text != null) {
            view.setText(text);
        }
    }

    /**
     * Null, blank and the exact string "0" all count as missing; " 0" with a space is not an exact
     * "0".
     */
    private boolean isValid(@Nullable String value) {
        return value != null && !value.trim().isEmpty() && !"0".equals(value);
    }
}
