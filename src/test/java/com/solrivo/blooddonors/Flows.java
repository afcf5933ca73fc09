package com.solrivo.blooddonors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.solrivo.blooddonors.ui.admin.AdminAddDonorActivity;
import com.solrivo.blooddonors.ui.auth.LoginActivity;
import com.solrivo.blooddonors.ui.main.MainActivity;
import com.solrivo.blooddonors.utils.AuthManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** What a user does again and again in the tests, through the app's own screens. */
public final class Flows {
    public static final String ADMIN_PHONE = "01700000000";
    public static final String ADMIN_PASSWORD = "admin1234";

    private Flows() {
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Logs out whoever is logged in, logs in through the login screen and waits for it to close. */
    public static void logIn(String phone, String password) {
        new AuthManager(RuntimeEnvironment.getApplication()).clearSession();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etPhone, phone);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        Idle.until(login::isFinishing);
    }

    public static void logInAsAdmin() {
        logIn(ADMIN_PHONE, ADMIN_PASSWORD);
    }

    /**
     * The admin adds an approved donor through the add-donor screen (password "pass1234"); a last donation
     * daysAgo days back is picked in the date picker when daysAgo > 0.
     */
    public static void addDonor(String name, String phone, String group, String gender, int daysAgo) {
        AdminAddDonorActivity a = Robolectric.buildActivity(AdminAddDonorActivity.class).setup().get();
        type(a, R.id.etName, name);
        type(a, R.id.etPhone, phone);
        type(a, R.id.etEmail, phone + "@example.com");
        type(a, R.id.etPassword, "pass1234");
        type(a, R.id.actvBloodGroup, group);
        type(a, R.id.etGender, gender);
        type(a, R.id.etPresentAddress, "Sherpur");
        if (daysAgo > 0) {
            a.findViewById(R.id.etLastDonation).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -daysAgo);
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        }
        a.findViewById(R.id.btnSubmit).performClick();
        Idle.until(a::isFinishing);
    }

    public static NavController nav(MainActivity main) {
        return ((NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
    }

    /** Goes back from the current page at once, before any reply to it comes in. */
    public static void leave(MainActivity main) {
        nav(main).popBackStack();
        main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().executePendingTransactions();
    }

    /** Confirms the dialog on top, then leaves (by going back or closing the app) before the reply to what it started. */
    public static void confirmThenLeave(Runnable leave) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands the click on through the looper; leaving is queued right behind it.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(leave);
        Idle.settle();
    }

    /** The server no longer knows the stored session token, so it refuses the next request. */
    public static void expireSession() {
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_prefs", 0).edit().putString("auth_token", "expired").commit();
    }

    /** Opens a page from the bottom bar and waits until it shows the view pageView. */
    public static void bottomBar(MainActivity main, int destination, int pageView) {
        main.findViewById(R.id.bottom_navigation).findViewById(destination).performClick();
        Idle.until(() -> main.findViewById(pageView) != null);
    }

    /** Waits for the row of a list under root whose text view textId reads text. */
    public static View row(View root, int listId, int textId, String text) {
        View[] found = new View[1];
        Idle.until(() -> {
            RecyclerView list = root.findViewById(listId);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(textId);
                if (t != null && t.getText().toString().equals(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The dialog on top once it shows the view viewId. */
    public static android.app.Dialog dialogWith(int viewId) {
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the item at index of the list dialog on top. */
    public static void pickItem(int index) {
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        Idle.until(() -> true);
    }

    /** Answers the gallery picker that the activity just started with a small PNG. */
    public static void pickPhoto(Activity activity) throws java.io.IOException {
        android.content.Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        java.io.File photo = new java.io.File(activity.getCacheDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
    }

    /** The first text field under v (a dialog's own field that has no id). */
    public static android.widget.EditText findEditText(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Presses the positive button of the alert dialog on top. */
    public static void confirm() {
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> true);
    }

    /** The main screen of a returning user (language chosen, English unless one was, onboarding seen). */
    public static MainActivity openMain() {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);
        prefs.edit().putString("language", prefs.getString("language", "en")).putBoolean("onboarding_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }
}
