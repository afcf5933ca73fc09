/*
 * Contact screen whose buttons each hand off to another app through an implicit intent. Email goes
 * through a chooser for a mailto send, WhatsApp through a web link built from the phone number,
 * and the website and social buttons through plain view intents. Every launch swallows exceptions,
 * so a device with no handler leaves the tap with no visible effect.
 */
package com.solrivo.blooddonors.ui.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solrivo.blooddonors.R;

public class DeveloperFragment extends Fragment {

    // --- Contact & Social Info ---
    private static final String EMAIL        = "contact@developer.example";
    private static final String PHONE        = "+15550100000";

    // --- URLs ---
    private static final String URL_WEBSITE   = "https://developer.example";
    private static final String URL_FACEBOOK  = "https://www.facebook.com/exampledev";
    private static final String URL_YOUTUBE   = "https://www.youtube.com/@exampledev";
    private static final String URL_GITHUB    = "https://github.com/exampledev";
    private static final String URL_INSTAGRAM = "https://www.instagram.com/exampledev";
    private static final String URL_LINKEDIN  = "https://www.linkedin.com/in/exampledev";

    public DeveloperFragment() { super(R.layout.fragment_developer); }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        super.onViewCreated(v, s);

        // Setup Click Listeners for all buttons
        v.findViewById(R.id.btn_email).setOnClickListener(vv -> sendEmail());
        v.findViewById(R.id.btn_whatsapp).setOnClickListener(vv -> openWhatsApp());
        
        v.findViewById(R.id.btn_website).setOnClickListener(vv -> openUrl(URL_WEBSITE));
        v.findViewById(R.id.btn_facebook).setOnClickListener(vv -> openUrl(URL_FACEBOOK));
        v.findViewById(R.id.btn_youtube).setOnClickListener(vv -> openUrl(URL_YOUTUBE));
        v.findViewById(R.id.btn_github).setOnClickListener(vv -> openUrl(URL_GITHUB));
        v.findViewById(R.id.btn_instagram).setOnClickListener(vv -> openUrl(URL_INSTAGRAM));
        v.findViewById(R.id.btn_linkedin).setOnClickListener(vv -> openUrl(URL_LINKEDIN));
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto URI narrows the choices to apps that handle that scheme; the
        // subject is the app name followed by " - Query".
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - Query");
        try {
            // The chooser lets the user pick a mail app each time; if the launch fails, the catch
            // keeps the fragment from crashing.
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        } catch (Exception e) {
            // Ignored: no email app installed
        }
    }

    private void openWhatsApp() {
        // Clean the number (remove spaces and plus for wa.me link)
        String cleanPhone = PHONE.replace("+", "").replace(" ", "");
        String url = "https://wa.me/" + cleanPhone;
        openUrl(url);
    }

    /**
     * All link buttons, including WhatsApp, share this path; a malformed URL or a missing browser
     * is caught and silently ignored.
     */
    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            // Ignored: no app can open the URL
        }
    }
}
