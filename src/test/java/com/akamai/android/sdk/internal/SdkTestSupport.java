package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.net.VocAccelerator;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test setup: a fresh SDK start per test, and feed rows loaded the way a manifest
 * download loads them.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Drops the singletons an earlier test left behind and starts the SDK on this test's app. */
    public static VocService start() throws Exception {
        setStatic(VocService.class, "instance", null);
        setStatic(AnaDownloadManager.class, "instance", null);
        Field initialized = VocAccelerator.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(VocAccelerator.getInstance(), false);
        return VocService.createVocService(RuntimeEnvironment.getApplication());
    }

    /** Writes the manifest entries into the data folder and lets VocFeedContentParser load them. */
    public static void loadManifest(String... entries) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try (FileWriter w = new FileWriter(context.getApplicationInfo().dataDir + "/downloadmanifest.json")) {
            w.write(String.join("\n", entries));
        }
        new VocFeedContentParser(context).onLoad();
    }

    /** Waits until the accelerator's executor has run what was queued before. */
    public static void drainAccelerator() throws Exception {
        VocAccelerator.getInstance().getHandler().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
