/*
 * Robolectric tests of the session store. Each test builds an AuthManager on the application
 * context and checks what is kept across saving, reading back, updating and logging out. A second
 * instance that reads the first one's session shows the data is persisted, not only held in the
 * object.
 */
package com.solrivo.blooddonors.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a user with a fixed id, name and phone, the given role and token, and a donor profile
     * carrying only id 11 and blood group A+.
     */
    private static User user(String role, String token) {
        User user = new User();
        user.setId(3);
        user.setName("Rahim");
        user.setPhone("01711111111");
        user.setRole(role);
        user.setToken(token);
        Donor donor = new Donor();
        donor.setId(11);
        donor.setBloodGroup("A+");
        user.setDonorProfile(donor);
        return user;
    }

    @Test
    public void aSavedSessionComesBackWithItsDonorAndRole() {
        AuthManager auth = new AuthManager(context);
        assertFalse(auth.isLoggedIn());
        auth.saveSession(user("admin", "tok-1"));

        AuthManager again = new AuthManager(context);
        assertTrue(again.isSessionFullyValid());
        assertTrue(again.getUser().isAdmin());
        assertEquals("tok-1", again.getToken());
        Donor donor = again.getDonor();
        assertEquals(11, donor.getId());
        assertEquals("A+", donor.getBloodGroup());
        // Name and phone were set only on the user, so the donor read back is expected to take
        // them from it.
        assertEquals("Rahim|01711111111", donor.getName() + "|" + donor.getMobileNumber());
    }

    @Test
    public void aSessionWithoutTokenIsNotFullyValidAndAnUpdateKeepsTheOldToken() {
        AuthManager auth = new AuthManager(context);
        // An empty token still counts as logged in, but not as a fully valid session.
        auth.saveSession(user("donor", ""));
        assertTrue(auth.isLoggedIn());
        assertFalse(auth.isSessionFullyValid());
        assertFalse(auth.getUser().isAdmin());

        auth.saveSession(user("donor", "tok-2"));
        // An update whose user has a null token must keep the token saved before, tok-2.
        auth.updateUserSession(user("donor", null));
        assertEquals("tok-2", auth.getUser().getToken());
    }

    @Test
    public void logoutKeepsRememberedCredentialsAndTheFirebaseToken() {
        AuthManager auth = new AuthManager(context);
        auth.saveSession(user("donor", "tok-3"));
        auth.saveCredentials("01711111111", "secret");
        auth.saveFirebaseToken("fcm-1");

        // Logging out drops the user, the donor and the token, which then reads back as an empty
        // string, while the remembered credentials and the push token stay.
        auth.clearSession();
        assertFalse(auth.isLoggedIn());
        assertNull(auth.getUser());
        assertNull(auth.getDonor());
        assertEquals("", auth.getToken());
        assertTrue(auth.isRememberMeEnabled());
        assertEquals("01711111111|secret", auth.getSavedPhone() + "|" + auth.getSavedPassword());
        assertEquals("fcm-1", auth.getFirebaseToken());

        // Only clearing the credentials turns remember-me off and empties the saved phone.
        auth.clearCredentials();
        assertFalse(auth.isRememberMeEnabled());
        assertEquals("", auth.getSavedPhone());
    }
}
