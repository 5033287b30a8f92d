package com.akamai.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.internal.VocGCMTokenListenerService;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

/** Registration, unregistration and sign-out against the SDK server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VocServiceAccountTest {

    /**
     * Extra keys looked for in broadcast intents; findBroadcast matches by extra, not by action.
     */
    private static final String STATUS_BUNDLE = "com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE";
    private static final String UNREGISTER = "com.akamai.android.sdk.ACTION_VOC_UNREGISTER";

    private SdkServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Static fields are reset so a value from another test, such as rooted set to true below,
        // does not reach the next service start.
        setField(VocService.class, "rooted", false);
        setField(AnaGooglePlaySdkWrapper.class, "instance", null);
        // Port 0 lets the server pick a free port, read back with getPort for the preference
        // below.
        server = new SdkServer(0, new File("stubs/sdkserver/data"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = AnaUtils.getSDKSharedPreferences(app);
        // Committed in setUp, so it is in place before any test starts a service.
        prefs.edit().putString("server_ip_address", "127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerIsRefusedWithTheServersMessage() throws Exception {
        VocService service = SdkTestSupport.start();
        // A refusal releases the registration guard, so a second attempt reaches the server again.
        for (int i = 0; i < 2; i++) {
            Result result = new Result();
            service.register(new VocRegistrationInfo("test-licence"), result);
            // Both attempts must fail with the server's own refusal text.
            assertEquals("Licence key not valid", result.await().failure);
        }
        assertFalse(service.getRegistrationStatus().isActive());
        // The licence key is stored as publicKey even though the server refused it.
        assertEquals("test-licence", prefs.getString("publicKey", ""));
    }

    @Test
    @Config(qualifiers = "mcc999") // picks the test xml that holds a licence key
    public void registerIfNeededBroadcastsTheRefusal() throws Exception {
        VocService service = SdkTestSupport.start();
        // No register call is made here: starting the service registers by itself with the
        // configured licence, and the refusal arrives as a bundle inside a broadcast.
        Bundle status = awaitBroadcast(STATUS_BUNDLE).getBundleExtra(STATUS_BUNDLE);
        // The default true makes the assertion fail if the status key is absent.
        assertFalse(status.getBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", true));
        assertEquals("Licence key not valid", status.getString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE"));
        // A refused automatic registration also sets re_register_on_cache_fill.
        assertTrue(prefs.getBoolean("re_register_on_cache_fill", false));
        assertFalse(service.getRegistrationStatus().isActive());
    }

    @Test
    public void registerOnARootedOrKilledSdkFailsBeforeAnyRequest() throws Exception {
        VocService service = SdkTestSupport.start();
        // rooted is true only around the first call and is cleared before the second, so the
        // second call fails on the kill switch alone.
        setField(VocService.class, "rooted", true);
        Result rooted = new Result();
        service.register(new VocRegistrationInfo("test-licence"), rooted);
        setField(VocService.class, "rooted", false);
        prefs.edit().putBoolean("kill_switch", true).commit();
        Result killed = new Result();
        service.register(new VocRegistrationInfo("test-licence"), killed);

        // Both failures are checked only after both calls were made.
        assertEquals("Rooted device, SDK is not supported on rooted devices", rooted.await().failure);
        assertEquals("Service disabled, SDK not available", killed.await().failure);
        // publicKey stays absent here, unlike the server refusal in the first test, where it is
        // stored.
        assertFalse(prefs.contains("publicKey"));
    }

    @Test
    public void unregisterClearsTheRegistrationAndBroadcasts() throws Exception {
        VocService service = seedRegistration();
        Result result = new Result();
        // Unregistering the seeded registration must succeed with no failure message.
        service.unregister(result);
        assertNull(result.await().failure);
        assertSignedOut(service);
    }

    @Test
    public void signOutWithoutHandlerClearsTheRegistrationAndBroadcasts() throws Exception {
        VocService service = seedRegistration();
        // A null handler is accepted; the outcome is checked only through stored state and the
        // broadcast.
        service.signOut(null);
        assertSignedOut(service);
    }

    @Test
    public void unregisterRefusedByTheServerFailsWithItsMessageAndBroadcastsNothing() throws Exception {
        // With no seeded registration, the server answers Not registered.
        VocService service = SdkTestSupport.start();
        Result result = new Result();
        service.unregister(result);
        assertEquals("Not registered", result.await().failure);
        // The looper is drained first, so a broadcast waiting on it would be found.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findBroadcast(UNREGISTER));
    }

    @Test
    public void tokenRefreshCopiesTheVocIdOnlyWhileRegistered() throws Exception {
        prefs.edit().putString("voc_id", "voc-1").commit();
        SdkTestSupport.start();
        VocGCMTokenListenerService listener = Robolectric.setupService(VocGCMTokenListenerService.class);
        // voc_id alone is not enough: without a registration_id the refresh writes nothing.
        listener.onTokenRefresh();
        assertFalse(prefs.contains("registration_id"));

        prefs.edit().putString("registration_id", "push-token").commit();
        // Once registration_id exists, the refresh overwrites it with voc_id.
        listener.onTokenRefresh();
        assertEquals("voc-1", prefs.getString("registration_id", ""));
    }

    /** The state a successful registration stores, which the stand-in never gives. */
    private VocService seedRegistration() throws Exception {
        // voc_id and registration_id share one value, and the three paths and token_expiry are
        // among the keys that assertSignedOut expects to be removed.
        prefs.edit().putString("voc_id", "voc-1").putString("registration_id", "voc-1")
                .putString("config_path", "config").putString("policy_path", "policies")
                .putString("manifest_path", "manifest").putLong("token_expiry", 4102444800L).commit();
        VocService service = SdkTestSupport.start();
        // The access token lives in VocAccelerator's secure preferences, apart from the SDK
        // preferences above, and the active check that follows needs it.
        VocAccelerator.getInstance().setSecurePreferenceString("access_token", "token-1");
        assertTrue(service.getRegistrationStatus().isActive());
        return service;
    }

    private void assertSignedOut(VocService service) throws Exception {
        assertFalse(service.getRegistrationStatus().isActive());
        // voc_id, the three paths and the expiry must all be gone; registration_id is not checked.
        for (String key : new String[]{"voc_id", "config_path", "policy_path", "manifest_path", "token_expiry"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals("", VocAccelerator.getInstance().getSecurePreferenceString("access_token", ""));
        assertTrue(awaitBroadcast(UNREGISTER).getBooleanExtra(UNREGISTER, false));
        // Started services are taken off the queue one at a time, skipping others, until a
        // CLEAR_CACHE intent turns up; an empty queue means the cache clear was never requested.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !"com.akamai.anaina.CLEAR_CACHE".equals(started.getAction()));
        assertTrue("cache clear queued", started != null);
    }

    private Intent awaitBroadcast(String extra) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds, idling the main looper each round so work
        // posted to it can run and send the broadcast.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = findBroadcast(extra);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no broadcast with " + extra);
    }

    private Intent findBroadcast(String extra) {
        // Returns the first sent intent carrying the extra, in the order sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra(extra)) {
                return intent;
            }
        }
        return null;
    }

    private static void setField(Class<?> type, String name, Object value) throws Exception {
        // Reaches the field whatever its visibility; the null target passed to set means it must
        // be static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Handler without a looper: the result arrives on the thread that sends it. */
    private static class Result extends VocService.VocAysncResponseHandler {
        /**
         * Counted down once by whichever callback fires.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because the callback may run on the thread that answers rather than the test
         * thread; it stays null on success.
         */
        private volatile String failure;

        Result() {
            super(null);
        }

        @Override
        public void onSuccess() {
            done.countDown();
        }

        @Override
        public void onFailure(String errorMessage) {
            failure = errorMessage;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Waits at most 30 seconds and fails with no answer if neither callback ran.
            assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }
}
