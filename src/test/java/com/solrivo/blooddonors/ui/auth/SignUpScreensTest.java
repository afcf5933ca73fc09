/*
 * Checks the form validation on the sign-up, admin add-donor, OTP and reset screens. The class
 * does not extend StandInTest and starts no server, so each refusal has to appear straight after
 * the click with no waiting. A progress bar that stays GONE shows that no request was started. The
 * two helpers set text directly and read a TextInputLayout's error.
 */
package com.solrivo.blooddonors.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.ui.admin.AdminAddDonorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-up, verification and reset screens open with their forms and refuse empty fields. */
@RunWith(RobolectricTestRunner.class)
public class SignUpScreensTest {

    /**
     * Sets the text on the view with no typing simulation, which is enough for validation that
     * reads the field's current text.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the layout shows no error, so assertNull can check that an error was
     * cleared after the field was fixed.
     */
    private static String error(android.app.Activity a, int tilId) {
        CharSequence e = ((TextInputLayout) a.findViewById(tilId)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Each submit reports one problem at a time in form order; filling a field clears its error
     * and moves the refusal on to the next field.
     */
    @Test
    public void registerRefusesEachMissingFieldInTurnWithoutSending() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(a.getString(R.string.error_name_required), error(a, R.id.tilName));

        type(a, R.id.etName, "Rahim");
        // "0171" is too short for a phone number, so the name passes and the phone is refused as
        // invalid.
        type(a, R.id.etPhone, "0171");
        a.findViewById(R.id.btnSubmit).performClick();
        assertNull(error(a, R.id.tilName));
        assertEquals(a.getString(R.string.error_phone_invalid), error(a, R.id.tilPhone));

        type(a, R.id.etPhone, "01711111111");
        // "rahim@example" has no domain suffix, which the form counts as an invalid e-mail.
        type(a, R.id.etEmail, "rahim@example");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(a.getString(R.string.error_email_invalid), error(a, R.id.tilEmail));

        type(a, R.id.etEmail, "rahim@example.com");
        // A six-letter password passes here, so the next refusal is the empty blood group.
        type(a, R.id.etPassword, "secret");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(a.getString(R.string.error_blood_required), error(a, R.id.tilBloodGroup));

        type(a, R.id.actvBloodGroup, "O+");
        type(a, R.id.etGender, a.getString(R.string.register_gender_male));
        type(a, R.id.etPresentAddress, "Sherpur");
        // Every field is valid but the privacy box is unticked; that refusal goes to the shared
        // tvError text rather than a field, and nothing is sent.
        a.findViewById(R.id.btnSubmit).performClick();
        TextView tvError = a.findViewById(R.id.tvError);
        assertEquals(View.VISIBLE, tvError.getVisibility());
        assertEquals(a.getString(R.string.error_privacy_required), tvError.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void adminAddDonorOpensTheSameFormWithAPhotoPicker() {
        // The admin form reuses the sign-up layout: its photo picker is shown, it has no privacy
        // checkbox, and it refuses an empty name in the same way.
        AdminAddDonorActivity a = Robolectric.buildActivity(AdminAddDonorActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardImagePicker).getVisibility());
        assertNull(a.findViewById(R.id.cbPrivacy));
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(a.getString(R.string.error_name_required), error(a, R.id.tilName));
    }

    @Test
    public void verifyShowsTheEmailAndRefusesAnEmptyOtp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyOtpActivity.class)
                .putExtra("extra_email", "rahim@example.com");
        VerifyOtpActivity a = Robolectric.buildActivity(VerifyOtpActivity.class, intent).setup().get();
        // The hint is the verify_email_message string filled with the address from the
        // "extra_email" extra.
        assertEquals(a.getString(R.string.verify_email_message, "rahim@example.com"),
                ((TextView) a.findViewById(R.id.tvEmailHint)).getText().toString());
        a.findViewById(R.id.btnVerify).performClick();
        // The empty-code message is compared as a literal string, not a resource.
        assertEquals("OTP দিন", error(a, R.id.tilOtp));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void resetRefusesAShortPassword() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class)
                .putExtra("phone", "01711111111");
        // The six-digit code is filled, so only the three-letter password is left to refuse.
        ResetPasswordActivity a = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        ((TextInputEditText) a.findViewById(R.id.etOtp)).setText("123456");
        ((TextInputEditText) a.findViewById(R.id.etNewPassword)).setText("abc");
        a.findViewById(R.id.btnReset).performClick();
        assertEquals(a.getString(R.string.error_password_short), error(a, R.id.tilNewPassword));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }
}
