/*
 * Collects a donor's sign-up form, checks it on the device and hands it to submit. The screen
 * closes with RESULT_OK once the server's JSON reply has success set to true. onCreate inflates
 * getLayoutId, binds the views in initViews, fills the blood-group and gender drop-downs, and
 * wires up the date picker and the submit button. attemptSubmit clears old errors and checks the
 * fields in a fixed order, stopping at the first failure. It then builds a flat string map keyed
 * by the server's field names. lastDonationDate is the only form state outside the views: the date
 * picker writes it and attemptSubmit reads it.
 */
package com.solrivo.blooddonors.ui.auth;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.data.network.ApiServiceUtils;
import com.solrivo.blooddonors.ui.BaseActivity;
import com.solrivo.blooddonors.utils.BloodGroupCatalog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Donor sign-up. The form holds what the server keeps for a donor, plus a password; empty required
 * fields are refused on the spot. After the server accepts, the screen closes with RESULT_OK and
 * the donor logs in (verifying the e-mail first when the server asks for it).
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Protected so that code overriding getLayoutId or submit can reach the form views.
     */
    protected TextInputLayout tilName, tilPhone, tilEmail, tilPassword, tilBloodGroup, tilGender;
    protected TextInputEditText etName, etPhone, etEmail, etPassword, etDob, etTotalDonate,
            etLastDonation, etPresentAddress, etPermanentAddress;
    protected AutoCompleteTextView actvBloodGroup, etGender;
    protected MaterialCheckBox cbPrivacy;
    protected MaterialButton btnSubmit;
    protected ProgressBar progressBar;
    protected TextView tvError;

    /** The last donation as the server stores it, yyyy-MM-dd; "" when none was picked. */
    private String lastDonationDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId is called before initViews, so an overriding layout decides what every id
        // lookup resolves to.
        setContentView(getLayoutId());
        initViews();

        actvBloodGroup.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, BloodGroupCatalog.getGroups()));
        // The gender options come from string resources, so the value sent is the localized label
        // the user picked.
        etGender.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                new String[]{getString(R.string.register_gender_male), getString(R.string.register_gender_female)}));
        etLastDonation.setOnClickListener(v -> pickLastDonation());
        btnSubmit.setOnClickListener(v -> attemptSubmit());

        View goLogin = findViewById(R.id.btnGoLogin);
        // The login link is optional in the layout; when present it closes this screen without
        // setting a result.
        if (goLogin != null) goLogin.setOnClickListener(v -> finish());
    }

    /**
     * An overriding layout must provide every id initViews looks up, since only btnGoLogin and
     * cbPrivacy are checked for null before use.
     */
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    private void initViews() {
        tilName = findViewById(R.id.tilName);
        tilPhone = findViewById(R.id.tilPhone);
        tilEmail = findViewById(R.id.tilEmail);
        tilPassword = findViewById(R.id.tilPassword);
        tilBloodGroup = findViewById(R.id.tilBloodGroup);
        tilGender = findViewById(R.id.tilGender);
        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhone);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        actvBloodGroup = findViewById(R.id.actvBloodGroup);
        etGender = findViewById(R.id.etGender);
        etDob = findViewById(R.id.etDob);
        etTotalDonate = findViewById(R.id.etTotalDonate);
        etLastDonation = findViewById(R.id.etLastDonation);
        etPresentAddress = findViewById(R.id.etPresentAddress);
        etPermanentAddress = findViewById(R.id.etPermanentAddress);
        cbPrivacy = findViewById(R.id.cbPrivacy);
        btnSubmit = findViewById(R.id.btnSubmit);
        progressBar = findViewById(R.id.progressBar);
        tvError = findViewById(R.id.tvError);
    }

    /**
     * The picker opens on today. The listener gets a zero-based month, the same convention
     * Calendar.set uses, so the month is passed through unchanged. Calendar.getInstance keeps the
     * current time of day, which the date-only patterns then drop.
     */
    private void pickLastDonation() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            // Locale.US keeps ASCII digits and a fixed pattern for the server whatever the device
            // language. The field shows a localized day, short month name and year instead.
            lastDonationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(picked.getTime());
            etLastDonation.setText(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(picked.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // A donation can't lie in the future.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    private void attemptSubmit() {
        // Clears every layout error first, so only the field that fails this attempt ends up
        // marked.
        for (TextInputLayout til : new TextInputLayout[]{tilName, tilPhone, tilEmail, tilPassword, tilBloodGroup, tilGender}) {
            til.setError(null);
        }
        tvError.setVisibility(View.GONE);

        // Values are trimmed, so a field holding only spaces counts as empty, and the length
        // checks see the trimmed text.
        String name = text(etName);
        String phone = text(etPhone);
        String email = text(etEmail);
        String password = text(etPassword);
        String bloodGroup = actvBloodGroup.getText().toString().trim();
        String gender = etGender.getText().toString().trim();
        String presentAddress = text(etPresentAddress);

        // The checks run in order and stop at the first failure, marking only that field. For
        // example, an empty name hides a too-short phone until the name is filled in.
        if (name.isEmpty()) {
            refuse(tilName, R.string.error_name_required);
        } else if (phone.isEmpty()) {
            refuse(tilPhone, R.string.error_phone_required);
        } else if (phone.length() < 11) {
            refuse(tilPhone, R.string.error_phone_invalid);
        } else if (email.isEmpty()) {
            refuse(tilEmail, R.string.error_email_required);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            refuse(tilEmail, R.string.error_email_invalid);
        } else if (password.isEmpty()) {
            refuse(tilPassword, R.string.error_password_required);
        } else if (password.length() < 4) {
            refuse(tilPassword, R.string.error_password_short);
        } else if (bloodGroup.isEmpty()) {
            refuse(tilBloodGroup, R.string.error_blood_required);
        } else if (gender.isEmpty()) {
            refuse(tilGender, R.string.error_gender_required);
        } else if (presentAddress.isEmpty()) {
            // The present address has no TextInputLayout among the fields, so its error goes on
            // the EditText itself.
            etPresentAddress.setError(getString(R.string.error_address_required));
        } else if (cbPrivacy != null && !cbPrivacy.isChecked()) {
            showError(getString(R.string.error_privacy_required));
        } else {
            // Optional fields go out as they are: an empty date of birth or permanent address is
            // sent as "", and lastDonationDate stays "" unless a date was picked.
            Map<String, String> params = new HashMap<>();
            params.put("name", name);
            params.put("phone", phone);
            params.put("email", email);
            params.put("password", password);
            params.put("blood_group", bloodGroup);
            params.put("gender", gender);
            params.put("date_of_birth", text(etDob));
            String total = text(etTotalDonate);
            // An empty donation count is sent as "0" rather than "".
            params.put("total_donations", total.isEmpty() ? "0" : total);
            params.put("last_donation_date", lastDonationDate);
            params.put("present_address", presentAddress);
            params.put("permanent_address", text(etPermanentAddress));

            // Disables submit until one of the two callbacks runs, so the form can't be sent twice
            // at once.
            setLoading(true);
            submit(params, response -> {
                setLoading(false);
                // A reply without a success field counts as failure. The server's message is shown
                // when present, otherwise a local fallback string.
                if (response.optBoolean("success", false)) {
                    Toast.makeText(this, response.optString("message", getString(R.string.register_success)),
                            Toast.LENGTH_LONG).show();
                    // RESULT_OK tells whatever opened this screen that registration went through.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showError(response.optString("message", getString(R.string.register_failed)));
                }
            }, error -> {
                setLoading(false);
                // Network and HTTP errors are turned into text by ApiServiceUtils and appear in
                // the same error line as server refusals.
                showError(ApiServiceUtils.getVolleyErrorMessage(error));
            });
        }
    }

    /** Sends the filled form; the admin's add-donor screen sends it elsewhere, with a photo. */
    protected void submit(Map<String, String> params, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        ApiService.getInstance(this).registerUser(params, listener, errorListener);
    }

    /**
     * Focusing the failing field takes the user straight to it.
     */
    private void refuse(TextInputLayout til, int message) {
        til.setError(getString(message));
        til.requestFocus();
    }

    private void showError(String message) {
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSubmit.setEnabled(!loading);
    }

    /**
     * Returns the trimmed text of a field, or "" when its Editable is null.
     */
    private static String text(TextInputEditText et) {
        return et.getText() != null ? et.getText().toString().trim() : "";
    }
}
