package com.solrivo.blooddonors;

import android.app.Application;
import android.content.pm.ProviderInfo;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.shadows.ShadowChoreographer;

/**
 * Test Application (robolectric.properties): Robolectric installs no manifest content providers, so this
 * attaches FirebaseInitProvider as ActivityThread.installProvider would, before onCreate. Frames wait for the
 * clock (a paused Choreographer), so that endless animations (shimmer, marquee) don't keep the looper busy.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        ShadowChoreographer.setPaused(true);
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".firebaseinitprovider";
        info.name = FirebaseInitProvider.class.getName();
        new FirebaseInitProvider().attachInfo(this, info);
        super.onCreate();
    }
}
