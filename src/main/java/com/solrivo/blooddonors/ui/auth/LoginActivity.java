/*
 * Runs the donor sign-in screen: if the stored session is already valid it finishes at once with
 * RESULT_OK, otherwise it shows a phone/password form filled from any remembered credentials. On
 * submit it checks the input locally, gets a Firebase Cloud Messaging token, and sends everything
 * through ApiService.loginUser. A successful reply is turned into a User with a Donor profile,
 * stored through AuthManager, and the activity finishes with RESULT_OK. Failures appear in
 * tvError. A 403 reply flagged as needing verification opens a dialog that resends the email code
 * and moves on to VerifyOtpActivity. A DonorProfileLoader dialog is shown while each network call
 * runs.
 */
package com.solrivo.blooddonors.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.BaseActivity;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.DonorProfileLoader;
import com.solrivo.blooddonors.utils.ThemeHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * LoginActivity
 *
 * Handles donor login using phone number and password.
 * On successful login:
 *   - Saves user session via AuthManager
 *   - Finishes with RESULT_OK
 *
 * If already logged in (session valid), finishes with RESULT_OK immediately.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Log tag used by every Log.e call in this class.
     */
    private static final String TAG = "LoginActivity";

    // UI
    private TextInputLayout tilPhone;
    private TextInputLayout tilPassword;
    private TextInputEditText etPhone;
    private TextInputEditText etPassword;
    private MaterialButton btnLogin;
    private MaterialButton btnGoRegister;
    private ProgressBar progressBar;
    private TextView tvError;
    private MaterialCheckBox cbRememberMe;
    private TextView tvForgotPassword;

    /**
     * Holds the session, the remembered phone/password, the Remember Me flag and the cached FCM
     * token; it is created in onCreate before the session check and before initViews, both of
     * which read from it.
     */
    private AuthManager authManager;
    private ApiService apiService;
    /**
     * Used here only for its loading dialog; created before any listener is attached, so button
     * actions can rely on it.
     */
    private DonorProfileLoader profileLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved theme is applied before super.onCreate and setContentView so the layout is
        // inflated with it.
        ThemeHelper.applyTheme(ThemeHelper.getSavedTheme(this));
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this, SystemBarStyle.dark(
                ContextCompat.getColor(this, android.R.color.transparent)));
        setContentView(R.layout.activity_login);

        authManager = new AuthManager(this);
        apiService = ApiService.getInstance(this);
        profileLoader = new DonorProfileLoader(this, getSupportFragmentManager());

        // The early return keeps a finishing activity from binding views, attaching listeners or
        // requesting a token.
        if (authManager.isSessionFullyValid()) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        initViews();
        setupListeners();

        // Handle system insets
        android.view.View root = findViewById(R.id.login_root);
        android.view.View header = findViewById(R.id.login_header);
        
        if (root != null && header != null) {
            // Base paddings are captured once, outside the listener, because insets can be
            // dispatched many times; adding to the current padding would grow it on every pass.
            final int initialTopPadding = header.getPaddingTop();
            final int initialBottomPadding = header.getPaddingBottom();

            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                
                // Add status bar padding to top
                header.setPadding(0, initialTopPadding + systemBars.top, 0, initialBottomPadding);
                
                // Shift if keyboard is up
                int bottomPadding = Math.max(systemBars.bottom, ime.bottom);
                v.setPadding(systemBars.left, 0, systemBars.right, bottomPadding);
                
                // Marking the insets consumed stops child views from applying the same insets
                // again.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Get and save FCM token
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                // The token is cached so attemptLogin can fall back to it if its own token request
                // fails.
                if (task.isSuccessful() && task.getResult() != null) {
                    authManager.saveFirebaseToken(task.getResult());
                }
            });
    }

    private void initViews() {
        tilPhone       = findViewById(R.id.tilPhone);
        tilPassword    = findViewById(R.id.tilPassword);
        etPhone        = findViewById(R.id.etPhone);
        etPassword     = findViewById(R.id.etPassword);
        btnLogin       = findViewById(R.id.btnLogin);
        btnGoRegister  = findViewById(R.id.btnGoRegister);
        progressBar    = findViewById(R.id.progressBar);
        tvError        = findViewById(R.id.tvError);
        cbRememberMe   = findViewById(R.id.cbRememberMe);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);

        // Load saved credentials if rememberMe is enabled
        boolean isRemembered = authManager.isRememberMeEnabled();
        // Both getters are used without a null check, so AuthManager must return empty strings
        // rather than null when nothing is saved.
        String savedPhone = authManager.getSavedPhone();
        String savedPassword = authManager.getSavedPassword();

        // The checkbox reflects the stored flag even when no credentials are stored.
        cbRememberMe.setChecked(isRemembered);
        if (!savedPhone.isEmpty()) etPhone.setText(savedPhone);
        if (!savedPassword.isEmpty()) etPassword.setText(savedPassword);
    }

    private void setupListeners() {
        btnLogin.setOnClickListener(v -> attemptLogin());

        btnGoRegister.setOnClickListener(v -> {
            startActivity(new Intent(this, RegisterActivity.class));
            // Finishing here means Back from registration does not return to this screen, and no
            // result is set, so the caller receives the default RESULT_CANCELED.
            finish();
        });

        tvForgotPassword.setOnClickListener(v -> {
            // Unlike registration, this screen stays open underneath so the user can come back to
            // it.
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        });
    }

    private void attemptLogin() {
        // Errors from the previous attempt are cleared first, so only the current failure is
        // shown.
        tilPhone.setError(null);
        tilPassword.setError(null);
        tvError.setVisibility(android.view.View.GONE);

        String phone    = getText(etPhone);
        String password = getText(etPassword);

        // Checks run in order and the first failure stops the attempt; input is already trimmed,
        // so "  0171234567 " (10 characters) fails the 11-character minimum.
        if (phone.isEmpty()) {
            tilPhone.setError(getString(R.string.error_phone_required));
            etPhone.requestFocus();
            return;
        }
        if (phone.length() < 11) {
            tilPhone.setError(getString(R.string.error_phone_invalid));
            etPhone.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            tilPassword.setError(getString(R.string.error_password_required));
            etPassword.requestFocus();
            return;
        }
        if (password.length() < 4) {
            tilPassword.setError(getString(R.string.error_password_short));
            etPassword.requestFocus();
            return;
        }

        // The dialog opens before the asynchronous token request, and every callback branch below
        // calls hideLoading before reporting a result.
        setLoading(getString(R.string.logging_in));

        // Get FCM token before login and pass it to the server
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                // A fresh token is preferred, then the cached one, then an empty string, so
                // loginUser never receives null.
                String currentFirebaseToken = task.isSuccessful() && task.getResult() != null 
                    ? task.getResult() 
                    : authManager.getFirebaseToken();
                
                if (currentFirebaseToken == null) {
                    currentFirebaseToken = "";
                }

                apiService.loginUser(phone, password, currentFirebaseToken,
                    response -> {
                        hideLoading();
                        try {
                            // A reply with no "success" key counts as a failure.
                            boolean success = response.optBoolean("success", false);
                            if (success) {
                                // The account object is accepted under either "user" or "donor".
                                JSONObject userJson = response.optJSONObject("user");
                                if (userJson == null) {
                                    userJson = response.optJSONObject("donor");
                                }
                                if (userJson != null) {
                                    User user = parseUserFromJson(userJson);
                                    // A top-level "token" replaces whatever token
                                    // parseUserFromJson read from the nested object.
                                    if (response.has("token")) {
                                        user.setToken(response.optString("token"));
                                    }
                                    authManager.saveSession(user);

                                    // Save credentials if Remember Me is checked
                                    if (cbRememberMe != null && cbRememberMe.isChecked()) {
                                        authManager.saveCredentials(phone, password);
                                    } else {
                                        authManager.clearCredentials();
                                    }

                                    Toast.makeText(this, getString(R.string.login_success),
                                            Toast.LENGTH_SHORT).show();
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    showError(getString(R.string.login_failed));
                                }
                            } else {
                                String msg = response.optString("message", getString(R.string.login_failed));
                                showError(msg);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Login response parse error", e);
                            showError(getString(R.string.login_failed));
                        }
                    },
                    error -> {
                        hideLoading();
                        Log.e(TAG, "Login failed: " + error.toString());

                        // Parse error response body
                        if (error.networkResponse != null) {
                            try {
                                // If the body is not JSON or the data is null, the exception is
                                // caught and handling falls through to the type-based messages
                                // below.
                                String errBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                                JSONObject errJson = new JSONObject(errBody);
                                String msg = errJson.optString("message", "");
                                JSONObject errors = errJson.optJSONObject("errors");

                                // 403: email not verified
                                if (error.networkResponse.statusCode == 403 && errors != null
                                        && errors.optBoolean("needsVerification", false)) {
                                    String email = errors.optString("email", "");
                                    showVerificationDialog(email);
                                    return;
                                }
                                // A server message is shown verbatim. An empty one falls through
                                // to the generic messages.
                                if (!msg.isEmpty()) {
                                    showError(msg);
                                    return;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing error response", e);
                            }
                        }

                        // Volley's AuthFailureError gets the login-failed text, and every other
                        // error type gets the network text.
                        if (error instanceof com.android.volley.AuthFailureError) {
                            showError(getString(R.string.login_failed));
                        } else {
                            showError(getString(R.string.error_network));
                        }
                    }
                );
            });
    }

    private void showVerificationDialog(String email) {
        // The dialog cannot be dismissed by tapping outside or pressing Back, so the user must
        // choose verify or cancel.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.verify_email_title))
            .setMessage(getString(R.string.verify_email_required_message))
            .setPositiveButton(getString(R.string.verify_now), (dialog, which) -> resendEmailVerification(email))
            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
            .setCancelable(false)
            .show();
    }

    private void resendEmailVerification(String email) {
        // With no email from the server nothing is sent and no feedback is shown, because the
        // dialog has already closed.
        if (email.isEmpty()) return;
        setLoading("Sending OTP...");
        apiService.resendVerification(email,
            response -> {
                hideLoading();
                // On success the OTP screen opens on top of this one with the email under
                // "extra_email", so returning leads back to login.
                Toast.makeText(this, "OTP sent to your email!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, VerifyOtpActivity.class);
                intent.putExtra("extra_email", email);
                startActivity(intent);
            },
            error -> {
                hideLoading();
                // Starts with the generic network text and replaces it only if the error body
                // parses and has a "message".
                String errorMsg = getString(R.string.error_network);
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String errStr = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        errorMsg = new JSONObject(errStr).optString("message", errorMsg);
                    } catch (Exception e) {
                        Log.e(TAG, "Parse error", e);
                    }
                }
                // The error is shown both in tvError and in a long toast.
                tvError.setText(errorMsg);
                tvError.setVisibility(android.view.View.VISIBLE);
                Log.e(TAG, "Error resendEmailVerification: " + errorMsg);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        );
    }

    /**
     * Parses donor JSON object into a User model.
     */
    private User parseUserFromJson(JSONObject obj) {
        // Keys are read in camelCase first, then snake_case, then a default, so both reply styles
        // fill the same User.
        User user = new User();
        user.setId(obj.optInt("id", 0));
        user.setUid(obj.optString("uid", ""));
        user.setName(obj.optString("name", ""));
        String phone = obj.optString("phone", "");
        // An empty or missing "phone" falls back to "mobileNumber".
        user.setPhone(phone.isEmpty() ? obj.optString("mobileNumber", "") : phone);
        user.setEmail(obj.optString("email", ""));
        // An explicit "role" wins; otherwise "isAdmin": true maps to "admin" and anything else to
        // "donor".
        if (obj.has("role")) {
            user.setRole(obj.optString("role", "donor"));
        } else {
            user.setRole(obj.optBoolean("isAdmin", false) ? "admin" : "donor");
        }
        user.setPhoneVerified(obj.optBoolean("phoneVerified", obj.optBoolean("is_phone_verified", false)));
        user.setEmailVerified(obj.optBoolean("emailVerified", obj.optBoolean("is_email_verified", false)));
        // Nested defaults chain, e.g. {"is_active": false} gives false and a reply with neither
        // key gives true.
        user.setActive(obj.optBoolean("isActive", obj.optBoolean("is_active", true)));
        user.setToken(obj.optString("token", ""));
        user.setFirebaseToken(obj.optString("firebaseToken", ""));

        // Parse nested donor profile (or parse top-level fields if nested missing)
        Donor donor = new Donor();
        // If a nested "donor_profile" is present, this Donor is replaced by Donor.fromJson below,
        // so the result carries only what fromJson sets.
        donor.setUserId(user.getId());
        
        JSONObject donorObj = obj.optJSONObject("donor_profile");
        if (donorObj != null) {
            donor = Donor.fromJson(donorObj);
        } else {
            // With no "donor_id", the donor id falls back to the user's "id".
            donor.setId(obj.optInt("donor_id", obj.optInt("id", 0)));
            donor.setBloodGroup(obj.optString("bloodGroup", obj.optString("blood_group", "")));
            donor.setDateOfBirth(obj.optString("age", obj.optString("date_of_birth", "")));
            donor.setGender(obj.optString("gender", ""));
            donor.setPresentAddress(obj.optString("presentAddress", obj.optString("present_address", "")));
            donor.setPermanentAddress(obj.optString("permanentAddress", obj.optString("permanent_address", "")));
            // Total donations stay a string and default to "0", while status defaults to "pending"
            // below.
            donor.setTotalDonate(obj.optString("totalDonate", obj.optString("total_donations", "0")));
            donor.setLastDonateDate(obj.optString("lastDonateDate", obj.optString("last_donation_date", "")));
            donor.setImageLink(obj.optString("imageLink", obj.optString("image_link", "")));
            donor.setStatus(obj.optString("status", "pending"));
            donor.setUpdatedTime(obj.optString("updatedTime", ""));
        }
        user.setDonorProfile(donor);

        return user;
    }

    private void setLoading(String msg) {
        // The null check covers a call made before profileLoader is assigned in onCreate.
        if (profileLoader != null) {
            profileLoader.showLoadingDialog(msg);
        }
    }

    private void hideLoading() {
        if (profileLoader != null) {
            profileLoader.hideLoadingDialog();
        }
    }

    private void showError(String msg) {
        tvError.setText(msg);
        tvError.setVisibility(android.view.View.VISIBLE);
    }

    private String getText(TextInputEditText et) {
        // Returns trimmed text, or an empty string when the field has no Editable, so callers can
        // call isEmpty and length directly.
        return et.getText() != null ? et.getText().toString().trim() : "";
    }
}
