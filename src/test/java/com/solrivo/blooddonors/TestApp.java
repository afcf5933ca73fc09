package com.solrivo.blooddonors;

import android.app.Application;
import android.content.pm.ProviderInfo;

import com.google.firebase.provider.FirebaseInitProvider;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.utils.DonorProfileLoader;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test Application (robolectric.properties): Robolectric installs no manifest content providers, so this
 * attaches FirebaseInitProvider as ActivityThread.installProvider would, before onCreate. Frames wait for the
 * clock (a paused Choreographer), so that endless animations (shimmer, marquee) don't keep the looper busy. Each
 * test is a fresh start of the app, so the statics of an earlier test go (the ApiService singleton with its queue and session,
 * the profile loader's last tap).
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        ShadowChoreographer.setPaused(true);
        ReflectionHelpers.setStaticField(ApiService.class, "instance", null);
        ReflectionHelpers.setStaticField(DonorProfileLoader.class, "lastClickTime", 0L);
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".firebaseinitprovider";
        info.name = FirebaseInitProvider.class.getName();
        new FirebaseInitProvider().attachInfo(this, info);
        super.onCreate();
    }
}
