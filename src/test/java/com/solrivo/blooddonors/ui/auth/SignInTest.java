/*
 * Drives the sign-in screens end to end under Robolectric, with StubServer answering the requests.
 * The static helpers register a donor through RegisterActivity, verify the e-mail with the code
 * StubServer last sent to that address, and fill and submit LoginActivity. The tests chain these
 * helpers for four flows: a first login that is sent to verification, a wrong password, a password
 * reset, and an admin login. State carries between steps through StubServer's stored messages and
 * through the session that LoginActivity saves. A fresh AuthManager built on the application
 * context reads that saved session back, so a call to verify must follow the register call that
 * sent its code.
 */
package com.solrivo.blooddonors.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.solrivo.blooddonors.Flows;
import com.solrivo.blooddonors.Idle;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.StandInTest;
import com.solrivo.blooddonors.stub.StubServer;
import com.solrivo.blooddonors.ui.main.MainActivity;
import com.solrivo.blooddonors.utils.AuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Sign-up, e-mail verification, login, password reset and logout against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInTest {

    /**
     * Strips every non-digit from the last message StubServer holds for this recipient, so the
     * code is whatever digits that message contains; a message reading "code 482913" gives
     * "482913".
     */
    static String otpSentTo(String to) {
        return StubServer.lastMessageTo(to).replaceAll("\\D", "");
    }

    /** Registers a donor through the sign-up screen. */
    static void register(String name, String phone, String email, String password) {
        // setup() runs create, start and resume, so the form's views exist before any text is
        // typed into them.
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Flows.type(a, R.id.etName, name);
        Flows.type(a, R.id.etPhone, phone);
        Flows.type(a, R.id.etEmail, email);
        Flows.type(a, R.id.etPassword, password);
        Flows.type(a, R.id.actvBloodGroup, "B+");
        Flows.type(a, R.id.etGender, "Male");
        Flows.type(a, R.id.etPresentAddress, "Sherpur");
        // The privacy box has to be ticked; SignUpScreensTest shows that without it the submit
        // stops locally with error_privacy_required.
        a.findViewById(R.id.cbPrivacy).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        // Submitting is asynchronous, so this waits for the activity to finish; a RESULT_OK result
        // code is the only sign of success checked.
        Idle.until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /**
     * Reads the most recent message to this address, so it must run after whatever sent the code
     * (registration or the "verify now" button). The address goes in "extra_email", the key
     * VerifyOtpActivity is opened with here.
     */
    static void verify(String email) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyOtpActivity.class).putExtra("extra_email", email);
        VerifyOtpActivity v = Robolectric.buildActivity(VerifyOtpActivity.class, intent).setup().get();
        Flows.type(v, R.id.etOtp, otpSentTo(email));
        v.findViewById(R.id.btnVerify).performClick();
        Idle.until(v::isFinishing);
    }

    /**
     * Returns right after the click without waiting, so each caller waits for the outcome it
     * expects: finishing, an error text or a dialog. A null intent is passed when the login is not
     * opened from another screen.
     */
    static LoginActivity login(Intent intent, String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        Flows.type(login, R.id.etPhone, phone);
        Flows.type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void registerVerifyLogInAndLogOut() {
        register("Rahim", "01711111111", "rahim@example.com", "secret1");

        // Not verified yet: the login asks to verify and "verify now" sends a new code.
        LoginActivity first = login(null, "01711111111", "secret1");
        // The unverified account gets a dialog instead of a session; its positive button is the
        // "verify now" choice.
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity is used for the wait because it leaves the intent queued;
        // getNextStartedActivity then takes it.
        Idle.until(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent verifyIntent = shadowOf(first).getNextStartedActivity();
        assertEquals("rahim@example.com", verifyIntent.getStringExtra("extra_email"));
        // "Verify now" sent a fresh code, and otpSentTo reads the latest message, so this uses
        // that new code rather than the one sent at sign-up.
        verify("rahim@example.com");

        LoginActivity done = login(null, "01711111111", "secret1");
        Idle.until(done::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        // A new AuthManager reads the session the login saved, which shows the session was stored
        // and not only held by the activity.
        AuthManager auth = new AuthManager(RuntimeEnvironment.getApplication());
        assertTrue(auth.isSessionFullyValid());
        // Every captured log line is checked so the session token is never written to the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(auth.getToken()));
        // The three fields are joined into one string so a single failure shows all of them; a
        // newly registered donor comes back with status "pending".
        assertEquals("Rahim|B+|pending", auth.getDonor().getName() + "|" + auth.getDonor().getBloodGroup() + "|" + auth.getDonor().getStatus());
        assertFalse(auth.getUser().isAdmin());

        // As a non-admin, the drawer hides the admin section and its auth row offers logging out.
        MainActivity main = Flows.openMain();
        assertEquals(View.GONE, main.findViewById(R.id.drawerSectionAdmin).getVisibility());
        View authRow = main.findViewById(R.id.drawerItemAuth);
        assertEquals("Log out", ((TextView) authRow.findViewById(R.id.tvDrawerLabel)).getText().toString());
        authRow.performClick();
        // Logging out needs the confirm button in the dialog; the same drawer row then switches
        // its label to "Log in".
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogoutConfirm).performClick();
        assertFalse(auth.isLoggedIn());
        assertEquals("Log in", ((TextView) authRow.findViewById(R.id.tvDrawerLabel)).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyPhoneIsRefused() {
        // An empty phone is refused before any request is made, so the error can be checked
        // straight after the click without waiting.
        LoginActivity empty = login(null, "", "whatever");
        assertEquals(empty.getString(R.string.error_phone_required),
                ((TextInputLayout) empty.findViewById(R.id.tilPhone)).getError().toString());

        // 01700000000 is the admin number that logs in with "admin1234" below; with a wrong
        // password the server's message appears in tvError and the screen stays open.
        LoginActivity login = login(null, "01700000000", "not-the-password");
        TextView tvError = login.findViewById(R.id.tvError);
        Idle.until(() -> tvError.getVisibility() == View.VISIBLE);
        assertEquals("Wrong phone number or password", tvError.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotThenResetThenLogInWithTheNewPassword() {
        register("Karim", "01722222222", "karim@example.com", "oldpass");
        verify("karim@example.com");

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // An unknown number gets the server's refusal on the phone field, and the screen stays
        // open so the number can be changed.
        Flows.type(forgot, R.id.etPhone, "01799999999");
        forgot.findViewById(R.id.btnSend).performClick();
        TextInputLayout tilPhone = forgot.findViewById(R.id.tilPhone);
        Idle.until(() -> tilPhone.getError() != null);
        assertEquals("No account uses this phone number", tilPhone.getError().toString());

        // With a known number the screen finishes and starts the reset screen, passing the number
        // in the "phone" extra.
        Flows.type(forgot, R.id.etPhone, "01722222222");
        forgot.findViewById(R.id.btnSend).performClick();
        Idle.until(forgot::isFinishing);
        Intent resetIntent = shadowOf(forgot).getNextStartedActivity();
        assertEquals("01722222222", resetIntent.getStringExtra("phone"));

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetIntent).setup().get();
        // Picks a code sure to differ from the one sent: if the sent code is "000000" it types
        // "111111", otherwise "000000".
        Flows.type(reset, R.id.etOtp, otpSentTo("01722222222").equals("000000") ? "111111" : "000000");
        Flows.type(reset, R.id.etNewPassword, "newpass");
        reset.findViewById(R.id.btnReset).performClick();
        TextInputLayout tilOtp = reset.findViewById(R.id.tilOtp);
        Idle.until(() -> tilOtp.getError() != null);
        assertEquals("This code is wrong or has expired", tilOtp.getError().toString());

        // Retypes the real code on the same screen, which checks that a refused code leaves the
        // reset form usable.
        Flows.type(reset, R.id.etOtp, otpSentTo("01722222222"));
        reset.findViewById(R.id.btnReset).performClick();
        Idle.until(reset::isFinishing);

        // The old password must now fail. This waits for the error text before trying the new one.
        LoginActivity old = login(null, "01722222222", "oldpass");
        Idle.until(() -> old.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
        LoginActivity login = login(null, "01722222222", "newpass");
        Idle.until(login::isFinishing);
        assertTrue(new AuthManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void theAdminLogsInFromTheDrawerAndSeesTheAdminSection() {
        // Main starts the login for a result; receiveResult passes the login's result code back to
        // it, which is what makes the drawer show the admin section.
        MainActivity main = Flows.openMain();
        assertEquals(View.GONE, main.findViewById(R.id.drawerSectionAdmin).getVisibility());
        main.findViewById(R.id.drawerItemAuth).performClick();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        LoginActivity login = login(loginIntent, "01700000000", "admin1234");
        Idle.until(login::isFinishing);
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawerSectionAdmin).getVisibility());
        assertTrue(new AuthManager(RuntimeEnvironment.getApplication()).getUser().isAdmin());
    }
}
