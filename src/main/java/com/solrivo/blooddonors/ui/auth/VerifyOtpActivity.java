/*
 * Verifies a new account's e-mail with an OTP. verify checks that a code was typed, sends only
 * that code to verifyEmail, and closes the screen on success. resend asks resendVerification for a
 * new code for the e-mail from the intent. Both requests share setLoading, which disables both
 * actions while either one is in flight.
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

/**
 * E-mail verification: the OTP that was sent to "extra_email" goes to user/verify-email; "resend"
 * asks for a new one. Once verified the screen closes and the donor logs in.
 */
public class VerifyOtpActivity extends BaseActivity {

    private TextInputLayout tilOtp;
    private TextInputEditText etOtp;
    private MaterialButton btnVerify;
    private TextView tvResend;
    private ProgressBar progressBar;
    private String email;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        apiService = ApiService.getInstance(this);

        email = getIntent().getStringExtra("extra_email");
        // Defaults to "" so that the hint and resend never receive null.
        if (email == null) email = "";

        tilOtp = findViewById(R.id.tilOtp);
        etOtp = findViewById(R.id.etOtp);
        btnVerify = findViewById(R.id.btnVerify);
        tvResend = findViewById(R.id.tvResend);
        progressBar = findViewById(R.id.progressBar);
        ((TextView) findViewById(R.id.tvEmailHint)).setText(getString(R.string.verify_email_message, email));

        btnVerify.setOnClickListener(v -> verify());
        tvResend.setOnClickListener(v -> resend());
    }

    private void verify() {
        String otp = etOtp.getText() != null ? etOtp.getText().toString().trim() : "";
        // Only emptiness is checked here; the code's length and format are left to the server.
        if (otp.isEmpty()) {
            tilOtp.setError("OTP দিন");
            return;
        }
        tilOtp.setError(null);
        setLoading(true);
        // Only the code goes out here; the e-mail serves the hint and resend.
        apiService.verifyEmail(otp, response -> {
            setLoading(false);
            if (response.optBoolean("success", false)) {
                Toast.makeText(this, response.optString("message", "ইমেইল যাচাই সম্পন্ন হয়েছে"),
                        Toast.LENGTH_LONG).show();
                // Closes without setting a result.
                finish();
            } else {
                // A refusal puts the server's message on the field, with a local fallback when the
                // reply has none.
                tilOtp.setError(response.optString("message", "OTP সঠিক নয়"));
            }
        }, error -> {
            setLoading(false);
            tilOtp.setError(ApiServiceUtils.getVolleyErrorMessage(error));
        });
    }

    private void resend() {
        setLoading(true);
        // Unlike verify, resend leaves any existing OTP error on the field and reports its outcome
        // only in a toast.
        apiService.resendVerification(email, response -> {
            setLoading(false);
            Toast.makeText(this, response.optBoolean("success", false)
                    ? getString(R.string.verify_email_sent)
                    : response.optString("message", getString(R.string.error_network)), Toast.LENGTH_SHORT).show();
        }, error -> {
            setLoading(false);
            Toast.makeText(this, ApiServiceUtils.getVolleyErrorMessage(error), Toast.LENGTH_SHORT).show();
        });
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnVerify.setEnabled(!loading);
        tvResend.setEnabled(!loading);
    }
}
