/*
 * Completes a password reset by taking an OTP and a new password, checking them on the device, and
 * sending them with whichever of phone or e-mail the intent carried. reset sends the request and
 * closes the screen on success. resend asks for a fresh OTP through the phone route when a phone
 * extra exists, otherwise through the e-mail route. setLoading disables both actions while either
 * request is running. Replies appear as field errors or toasts.
 */
package com.solrivo.blooddonors.ui.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.data.network.ApiServiceUtils;
import com.solrivo.blooddonors.ui.BaseActivity;

import org.json.JSONObject;

/**
 * Second step of the password reset: the OTP sent to the "phone" or "email" that
 * ForgotPasswordActivity hands over, and the new password, go to user/reset-password.
 */
public class ResetPasswordActivity extends BaseActivity {

    private TextInputLayout tilOtp, tilNewPassword;
    private TextInputEditText etOtp, etNewPassword;
    private MaterialButton btnReset;
    private TextView tvResend;
    private ProgressBar progressBar;
    private String phone, email;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        apiService = ApiService.getInstance(this);

        // Only the extra of the mode ForgotPasswordActivity was in is set.
        phone = getIntent().getStringExtra("phone");
        email = getIntent().getStringExtra("email");

        tilOtp = findViewById(R.id.tilOtp);
        etOtp = findViewById(R.id.etOtp);
        tilNewPassword = findViewById(R.id.tilNewPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        btnReset = findViewById(R.id.btnReset);
        tvResend = findViewById(R.id.tvResend);
        progressBar = findViewById(R.id.progressBar);
        ((TextView) findViewById(R.id.tvHint)).setText("OTP পাঠানো হয়েছে: " + (phone != null ? phone : email));

        btnReset.setOnClickListener(v -> reset());
        tvResend.setOnClickListener(v -> resend());
    }

    private void reset() {
        tilOtp.setError(null);
        tilNewPassword.setError(null);
        // Trimmed, so a password made only of spaces counts as empty and surrounding spaces never
        // become part of the new password.
        String otp = etOtp.getText() != null ? etOtp.getText().toString().trim() : "";
        String password = etNewPassword.getText() != null ? etNewPassword.getText().toString().trim() : "";
        // The checks stop at the first failure and use the same four-character minimum as
        // registration: "abc" is refused and "abcd" passes.
        if (otp.isEmpty()) {
            tilOtp.setError("OTP দিন");
            return;
        }
        if (password.isEmpty()) {
            tilNewPassword.setError(getString(R.string.error_password_required));
            return;
        }
        if (password.length() < 4) {
            tilNewPassword.setError(getString(R.string.error_password_short));
            return;
        }
        setLoading(true);
        // Both identifiers are passed; the one the intent did not set is null.
        apiService.resetPassword(email, phone, otp, password, response -> {
            setLoading(false);
            if (response.optBoolean("success", false)) {
                Toast.makeText(this, "পাসওয়ার্ড পরিবর্তন হয়েছে, এখন লগইন করুন", Toast.LENGTH_LONG).show();
                // Closes the screen without setting a result.
                finish();
            } else {
                // Server refusals and network errors both land on the OTP field; the next reset
                // attempt clears them first.
                tilOtp.setError(response.optString("message", "OTP সঠিক নয়"));
            }
        }, error -> {
            setLoading(false);
            tilOtp.setError(ApiServiceUtils.getVolleyErrorMessage(error));
        });
    }

    private void resend() {
        setLoading(true);
        // One pair of callbacks serves both resend routes.
        com.android.volley.Response.Listener<JSONObject> listener = response -> {
            setLoading(false);
            Toast.makeText(this, response.optBoolean("success", false) ? "OTP পাঠানো হয়েছে!"
                    : response.optString("message", "নেটওয়ার্ক সমস্যা"), Toast.LENGTH_SHORT).show();
        };
        com.android.volley.Response.ErrorListener errorListener = error -> {
            setLoading(false);
            Toast.makeText(this, ApiServiceUtils.getVolleyErrorMessage(error), Toast.LENGTH_SHORT).show();
        };
        // The phone takes precedence, matching what the hint shows.
        if (phone != null) {
            apiService.requestPasswordResetByPhone(phone, listener, errorListener);
        } else {
            apiService.requestPasswordReset(email, listener, errorListener);
        }
    }

    /**
     * Disables reset and resend together so that only one request is in flight at a time.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnReset.setEnabled(!loading);
        tvResend.setEnabled(!loading);
    }
}
