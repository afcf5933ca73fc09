/*
 * Persists the signed-in user's session in one private SharedPreferences file: the User as Gson
 * JSON, a logged-in flag and an auth token, with a push token and remember-me credentials kept
 * alongside. saveSession writes the session, and updateUserSession reads the stored token first so
 * that a user object without one keeps it. getUser and getDonor deserialize the JSON afresh on
 * every call. clearSession removes only the three session keys, so the push token and saved
 * credentials outlive a logout.
 */
package com.solrivo.blooddonors.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;

public class AuthManager {
    private static final String PREF_NAME = "auth_prefs";
    private static final String KEY_USER_JSON = "user_session";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_FIREBASE_TOKEN = "firebase_token"; // FCM টোকেন কি
    private static final String KEY_TOKEN = "auth_token";

    // Remember Me / saved login credentials
    private static final String KEY_REMEMBER_ME    = "remember_me";
    private static final String KEY_SAVED_PHONE    = "saved_phone";
    private static final String KEY_SAVED_PASSWORD = "saved_password";

    private final SharedPreferences prefs;
    private final Gson gson;
    private final Context context;

    public AuthManager(Context context) {
        // Keeps the application context, so the manager holds no reference to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    public void saveSession(User user) {
        String token = user.getToken();

        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_USER_JSON, gson.toJson(user))
                .putBoolean(KEY_IS_LOGGED_IN, true);

        // A null or blank token is not written, so any previously stored auth_token stays in
        // place; saving a user whose token is "  " leaves the old token untouched.
        if (token != null && !token.trim().isEmpty()) {
            editor.putString(KEY_TOKEN, token);
        }

        // apply() persists in the background, but reads through the same prefs object see the new
        // values at once.
        editor.apply();
    }

    public User getUser() {
        String json = prefs.getString(KEY_USER_JSON, null);
        // Missing JSON means no session; unparseable JSON is also reported as null instead of
        // throwing, which isLoggedIn then treats as logged out.
        if (json == null || json.isEmpty()) return null;
        try {
            return gson.fromJson(json, User.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * User-এর donorProfile রিটার্ন করে; না থাকলে null।
     */
    public Donor getDonor() {
        // Each call works on a newly deserialized User, so the name and phone filled in below
        // change only the returned object, not the stored JSON.
        User user = getUser();
        if (user != null && user.getDonorProfile() != null) {
            Donor donor = user.getDonorProfile();

            // ব্যাকআপ ফিল্ড মিস থাকলে User থেকে ম্যাপ করা
            if (donor.getName() == null || donor.getName().isEmpty()) {
                donor.setName(user.getName());
            }
            if (donor.getMobileNumber() == null || donor.getMobileNumber().isEmpty()) {
                donor.setMobileNumber(user.getPhone());
            }

            return donor;
        }
        return null;
    }

    /**
     * Existing token preserve করে update করা হয়; নতুন user-এ token না থাকলে আগেরটা রাখা হয়।
     */
    public void updateUserSession(User user) {
        String existingToken = getToken();
        String newToken = user.getToken();

        // getToken defaults to "" and so is never null here; if both tokens are empty, the user is
        // saved without one and auth_token stays absent.
        if ((newToken == null || newToken.trim().isEmpty()) && !existingToken.isEmpty()) {
            user.setToken(existingToken);
        }

        saveSession(user);
    }

    public boolean isLoggedIn() {
        // Requires both the flag and a User that can be read, so a true flag beside corrupt JSON
        // still counts as logged out.
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false) && getUser() != null;
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, "");
    }

    public boolean isTokenValid() {
        String token = getToken();
        return token != null && !token.trim().isEmpty();
    }

    public boolean isSessionFullyValid() {
        return isLoggedIn() && isTokenValid();
    }

    /**
     * Leaves the push token and the remember-me keys in place.
     */
    public void clearSession() {
        prefs.edit()
                .remove(KEY_USER_JSON)
                .remove(KEY_IS_LOGGED_IN)
                .remove(KEY_TOKEN)
                .apply();
    }

    // ==========================================
    // 🔥 FCM TOKEN MANAGEMENT
    // ==========================================

    /**
     * Firebase টোকেন সেভ করে রাখে।
     */
    public void saveFirebaseToken(String token) {
        prefs.edit().putString(KEY_FIREBASE_TOKEN, token).apply();
    }

    /**
     * সেভ করা Firebase টোকেন; না থাকলে খালি স্ট্রিং।
     */
    public String getFirebaseToken() {
        return prefs.getString(KEY_FIREBASE_TOKEN, "");
    }

    // ==========================================
    // 🔐 REMEMBER ME — credentials save / restore
    // ==========================================

    /**
     * remember_me true করে credentials save করো।
     * clearSession() করলেও এই data থাকবে।
     */
    public void saveCredentials(String phone, String password) {
        prefs.edit()
                .putBoolean(KEY_REMEMBER_ME, true)
                .putString(KEY_SAVED_PHONE, phone)
                .putString(KEY_SAVED_PASSWORD, password)
                .commit();   // commit() → তৎক্ষণাৎ persist, async process-death এড়ায়
    }

    /**
     * remember_me বন্ধ করে সেভ করা credentials মুছে ফেলে।
     */
    public void clearCredentials() {
        // Sets the flag to false rather than removing it; isRememberMeEnabled reports false in
        // either case.
        prefs.edit()
                .putBoolean(KEY_REMEMBER_ME, false)
                .remove(KEY_SAVED_PHONE)
                .remove(KEY_SAVED_PASSWORD)
                .apply();
    }

    public boolean isRememberMeEnabled() {
        return prefs.getBoolean(KEY_REMEMBER_ME, false);
    }

    /**
     * Returns "" when nothing has been saved, as getSavedPassword does.
     */
    public String getSavedPhone() {
        return prefs.getString(KEY_SAVED_PHONE, "");
    }

    public String getSavedPassword() {
        return prefs.getString(KEY_SAVED_PASSWORD, "");
    }
}
