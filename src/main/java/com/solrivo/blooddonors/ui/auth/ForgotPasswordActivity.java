/*
 * Screen that starts a password reset by phone number or by email. A two-way toggle sets
 * isPhoneMode, swaps which input field is visible with a fade, and changes the hint text. The send
 * button clears old errors, validates the active field and calls the matching ApiService reset
 * method. On a success flag it opens ResetPasswordActivity with the phone or email as an extra and
 * closes itself. Server or network failures are shown as an error on the active input layout.
 */
package com.solrivo.blooddonors.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

import com.android.volley.VolleyError;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.BaseActivity;

public class ForgotPasswordActivity extends BaseActivity {

    private static final String TAG = "ForgotPasswordAct";

    private MaterialToolbar topAppBar;
    private LinearLayout togglePhone;
    private LinearLayout toggleEmail;
    private android.widget.ImageView ivPhoneIcon;
    private android.widget.ImageView ivEmailIcon;
    private TextView tvPhoneToggle;
    private TextView tvEmailToggle;
    private TextInputLayout tilPhone;
    private TextInputLayout tilEmail;
    private TextInputEditText etPhone;
    private TextInputEditText etEmail;
    private TextView tvHint;
    private TextView tvBackToLogin;
    private MaterialButton btnSend;
    private ProgressBar progressBar;

    /**
     * Decides which field sendResetRequest validates and which endpoint it calls; the screen
     * starts in phone mode.
     */
    private boolean isPhoneMode = true;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        apiService = ApiService.getInstance(this);
        setupStatusBar();
        initViews();
        setupListeners();
    }

    private void initViews() {
        topAppBar = findViewById(R.id.topAppBar);
        togglePhone = findViewById(R.id.togglePhone);
        toggleEmail = findViewById(R.id.toggleEmail);
        ivPhoneIcon = findViewById(R.id.ivPhoneIcon);
        ivEmailIcon = findViewById(R.id.ivEmailIcon);
        tvPhoneToggle = findViewById(R.id.tvPhoneToggle);
        tvEmailToggle = findViewById(R.id.tvEmailToggle);
        tilPhone = findViewById(R.id.tilPhone);
        tilEmail = findViewById(R.id.tilEmail);
        etPhone = findViewById(R.id.etPhone);
        etEmail = findViewById(R.id.etEmail);
        tvHint = findViewById(R.id.tvHint);
        tvBackToLogin = findViewById(R.id.tvBackToLogin);
        btnSend = findViewById(R.id.btnSend);
        progressBar = findViewById(R.id.progressBar);
    }

    private void setupListeners() {
        topAppBar.setNavigationOnClickListener(v -> finish());

        // The mode guards stop a tap on the already-active toggle from replaying the swap
        // animation and resetting its colors.
        togglePhone.setOnClickListener(v -> {
            if (!isPhoneMode) switchToPhone();
        });

        toggleEmail.setOnClickListener(v -> {
            if (isPhoneMode) switchToEmail();
        });

        btnSend.setOnClickListener(v -> sendResetRequest());

        tvBackToLogin.setOnClickListener(v -> finish());
    }

    private void switchToPhone() {
        isPhoneMode = true;
        // The active toggle gets the highlight background with white text and icon. The inactive
        // one goes transparent and uses the theme's on-surface-variant color.
        int onSurfaceVariant = resolveAttrColor(com.google.android.material.R.attr.colorOnSurfaceVariant);
        togglePhone.setBackgroundResource(R.drawable.bg_toggle_active);
        tvPhoneToggle.setTextColor(0xFFFFFFFF);
        ivPhoneIcon.setColorFilter(0xFFFFFFFF);
        toggleEmail.setBackgroundColor(0x00000000);
        tvEmailToggle.setTextColor(onSurfaceVariant);
        ivEmailIcon.setColorFilter(onSurfaceVariant);

        // The argument order is hide first, then show, so the email field fades out before the
        // phone field fades in.
        animateSwap(tilEmail, tilPhone);
        clearErrors();
        tvHint.setText("নিবন্ধনের সময় দেওয়া ফোন নম্বর লিখুন");
    }

    private void switchToEmail() {
        isPhoneMode = false;
        int onSurfaceVariant = resolveAttrColor(com.google.android.material.R.attr.colorOnSurfaceVariant);
        toggleEmail.setBackgroundResource(R.drawable.bg_toggle_active);
        tvEmailToggle.setTextColor(0xFFFFFFFF);
        ivEmailIcon.setColorFilter(0xFFFFFFFF);
        togglePhone.setBackgroundColor(0x00000000);
        tvPhoneToggle.setTextColor(onSurfaceVariant);
        ivPhoneIcon.setColorFilter(onSurfaceVariant);

        animateSwap(tilPhone, tilEmail);
        clearErrors();
        tvHint.setText("নিবন্ধনের সময় দেওয়া ইমেইল ঠিকানা লিখুন");
    }

    /**
     * Resolve a Material color attribute to a concrete ARGB color int.
     * Handles both inline colors and color resource references.
     */
    private int resolveAttrColor(int attr) {
        // With resolveRefs true, an inline color comes back in data and is returned directly. Any
        // other type is treated as a color resource reference, and a failed lookup returns a fixed
        // grey.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        try {
            return getResources().getColor(tv.resourceId, getTheme());
        } catch (Exception e) {
            return 0xFF666666; // safe fallback
        }
    }

    private void animateSwap(View hideView, View showView) {
        // The hidden view fades out over 150 ms. The end action then removes it from layout and
        // fades the other view in over 200 ms, so the two fields never take space at the same
        // time.
        hideView.animate()
                .alpha(0f)
                .setDuration(150)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    hideView.setVisibility(View.GONE);
                    // Alpha is zeroed before the view becomes visible so it does not flash at full
                    // opacity before the fade-in starts.
                    showView.setAlpha(0f);
                    showView.setVisibility(View.VISIBLE);
                    showView.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                }).start();
    }

    private void sendResetRequest() {
        // Clears any error left by an earlier attempt or by the other mode before validating
        // again.
        clearErrors();
        if (isPhoneMode) {
            sendByPhone();
        } else {
            sendByEmail();
        }
    }

    private void sendByPhone() {
        // Guards against getText returning null and trims spaces, so input made only of spaces
        // counts as empty.
        String phone = etPhone.getText() != null ? etPhone.getText().toString().trim() : "";
        if (phone.isEmpty()) {
            tilPhone.setError("ফোন নম্বর দিন");
            etPhone.requestFocus();
            return;
        }
        // At least 11 characters with a leading "01" are required. For example, "0171234567" has
        // 10 characters and is rejected; anything longer than 11 still passes.
        if (phone.length() < 11 || !phone.startsWith("01")) {
            tilPhone.setError("সঠিক ফোন নম্বর দিন (যেমন: 01XXXXXXXXX)");
            etPhone.requestFocus();
            return;
        }

        // Disables the inputs and toggles until the callback runs, so the mode or text cannot
        // change while a request is in flight.
        setLoading(true);
        apiService.requestPasswordResetByPhone(phone, response -> {
            setLoading(false);
            // The call counts as successful only when the response has "success" set to true; a
            // missing flag counts as failure.
            if (response.optBoolean("success", false)) {
                Toast.makeText(this, "OTP পাঠানো হয়েছে!", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class);
                intent.putExtra("phone", phone);
                startActivity(intent);
                // Finishing here means Back from the reset screen skips this screen.
                finish();
            } else {
                // Shows the server's "message", or a local not-found text when the response has no
                // message.
                tilPhone.setError(response.optString("message", "ফোন নম্বর খুঁজে পাওয়া যায়নি"));
            }
        }, error -> {
            setLoading(false);
            tilPhone.setError(parseVolleyError(error));
        });
    }

    private void sendByEmail() {
        String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : "";
        if (email.isEmpty()) {
            tilEmail.setError("ইমেইল দিন");
            etEmail.requestFocus();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.setError("সঠিক ইমেইল ঠিকানা দিন");
            etEmail.requestFocus();
            return;
        }

        setLoading(true);
        // Same flow as the phone path, except it calls the email endpoint and passes the address
        // under the "email" extra.
        apiService.requestPasswordReset(email, response -> {
            setLoading(false);
            if (response.optBoolean("success", false)) {
                Toast.makeText(this, "OTP পাঠানো হয়েছে!", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class);
                intent.putExtra("email", email);
                startActivity(intent);
                finish();
            } else {
                tilEmail.setError(response.optString("message", "ইমেইল খুঁজে পাওয়া যায়নি"));
            }
        }, error -> {
            setLoading(false);
            tilEmail.setError(parseVolleyError(error));
        });
    }

    private void setupStatusBar() {
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
    }

    private void setLoading(boolean loading) {
        // Also dims the send button to 70% opacity while loading.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSend.setEnabled(!loading);
        btnSend.setAlpha(loading ? 0.7f : 1f);
        etPhone.setEnabled(!loading);
        etEmail.setEnabled(!loading);
        togglePhone.setEnabled(!loading);
        toggleEmail.setEnabled(!loading);
    }

    private void clearErrors() {
        // Setting null removes the error text from both layouts, whichever mode is active.
        tilPhone.setError(null);
        tilEmail.setError(null);
    }

    private String parseVolleyError(VolleyError error) {
        // Reads an error body as UTF-8 JSON and returns its "message", or a short network text
        // when the key is absent.
        try {
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                String body = new String(error.networkResponse.data, java.nio.charset.StandardCharsets.UTF_8);
                org.json.JSONObject json = new org.json.JSONObject(body);
                return json.optString("message", "নেটওয়ার্ক সমস্যা");
            }
        } catch (Exception ignored) { }
        return "নেটওয়ার্ক সমস্যা, পরে চেষ্টা করুন";
    }
}
