package com.akamai.android.sdk.net;

import static com.akamai.android.sdk.internal.SdkTestSupport.await;
import static com.akamai.android.sdk.internal.SdkTestSupport.count;
import static com.akamai.android.sdk.net.TestOrigin.open;
import static com.akamai.android.sdk.net.TestOrigin.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** Requests through AkaURLConnection and AkaSURLConnection to origins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AkaURLConnectionTest {
    private SharedPreferences prefs;
    private TestOrigin origin;
    private TestOrigin second;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        // The drain makes each test begin only after the work start() queued on the accelerator
        // has run.
        SdkTestSupport.drainAccelerator();
        prefs = AnaUtils.getSDKSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Only origin is stopped here; second is stopped in the finally block of the test that
        // creates it.
        if (origin != null) {
            origin.stop();
        }
    }

    @Test
    public void getReachesTheOriginWithTheSdkHeadersAndIsRecorded() throws Exception {
        origin = new TestOrigin("127.0.0.1", 0, false).put("/a.js", "alert(1)");
        HttpURLConnection c = open(origin.url("/a.js"));
        // The app sets x-user-type and x-akamai-log, but the assertions below expect neither to
        // reach the origin, while the SDK adds Akamai-Referrer and a connectivity header with
        // websdk=.
        c.setRequestProperty("x-user-type", "sdk");
        c.setRequestProperty("x-akamai-log", "true");
        assertEquals(200, c.getResponseCode());
        assertEquals("alert(1)", read(c));
        Headers seen = origin.requests.get(0);
        assertEquals(VocAccelerator.sPackageName, seen.getFirst("Akamai-Referrer"));
        assertTrue(seen.getFirst("Akamai-Mobile-Connectivity").contains("websdk="));
        assertFalse(seen.containsKey("x-user-type") || seen.containsKey("x-akamai-log"));
        // The stats row is written through the accelerator, so the drain must come before the
        // count of one CACHE_FILL row with status 200.
        SdkTestSupport.drainAccelerator();
        assertEquals(1, count(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
                "url=? and respcode=200 and downloadtype='CACHE_FILL'", origin.url("/a.js")));
    }

    @Test
    public void httpsGoesThroughAkaSURLConnectionAndIsCachedEncrypted() throws Exception {
        // max-age=60 keeps the cached copy fresh for a minute, so the second open below is served
        // from cache.
        origin = new TestOrigin("127.0.0.1", 0, true).put("/s.js", "secure()", "Cache-Control: max-age=60");
        enableCaching();
        AkaSURLConnection c = (AkaSURLConnection) open(origin.url("/s.js"));
        c.setSSLSocketFactory(TestOrigin.tls().getSocketFactory());
        assertEquals("secure()", read(c));
        // The live handshake yields one certificate. The cached reply below makes no handshake,
        // the origin still sees one request, and asking for certificates throws
        // SSLPeerUnverifiedException.
        assertEquals(1, c.getServerCertificates().length);
        assertEquals(VocAccelerator.sPackageName, origin.requests.get(0).getFirst("Akamai-Referrer"));
        awaitCached(origin.url("/s.js"));
        SdkTestSupport.drainAccelerator();
        assertEquals(1, count(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, "url=?", origin.url("/s.js")));

        // No socket factory is set on this second connection; it succeeds only because the body
        // comes from the cache.
        c = (AkaSURLConnection) open(origin.url("/s.js"));
        assertEquals("secure()", read(c));
        assertTrue(c.isResponseFromCache());
        assertEquals(1, origin.requests.size());
        try {
            c.getServerCertificates();
            fail();
        } catch (SSLPeerUnverifiedException expected) {
        }
    }

    @Test
    public void appTlsSettingsAreKeptWhenTheHostHasAWinnerIp() throws Exception {
        origin = new TestOrigin("127.0.0.1", 0, true).put("/w.js", "w()");
        prefs.edit().putInt("stickyTime", 60).commit();
        VocAccelerator.getInstance().getMultiPathHandler().addWinner("127.0.0.1", "127.0.0.1");
        AkaSURLConnection c = (AkaSURLConnection) open(origin.url("/w.js"));
        // Only the app's factory trusts the origin.
        c.setSSLSocketFactory(TestOrigin.tls().getSocketFactory());
        assertEquals("w()", read(c));
    }

    @Test
    public void cachedItemIsServedFreshAndRevalidatedWhenStale() throws Exception {
        // /fresh.js expires an hour after now, while /stale.js is stale at once and carries both
        // validators. Caching the two costs two requests, so requests.size() == 2 after the fresh
        // read shows it came from cache.
        origin = new TestOrigin("127.0.0.1", 0, false)
                .put("/fresh.js", "f()", "Expires: " + RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1)))
                .put("/stale.js", "s()", "Cache-Control: max-age=0", "ETag: \"v1\"",
                        "Last-Modified: Mon, 01 Jan 2024 00:00:00 GMT");
        enableCaching();
        for (String path : new String[]{"/fresh.js", "/stale.js"}) {
            read(open(origin.url(path)));
            awaitCached(origin.url(path));
        }
        HttpURLConnection c = open(origin.url("/fresh.js"));
        assertEquals("f()", read(c));
        assertTrue(((AkaURLConnection) c).isResponseFromCache());
        assertEquals(2, origin.requests.size());

        c = open(origin.url("/stale.js"));
        assertEquals(200, c.getResponseCode());
        assertEquals("s()", read(c));
        assertTrue(((AkaURLConnection) c).isResponseFromCache());
        // The third request, at index 2, is the revalidation of /stale.js; it carries the stored
        // ETag and Last-Modified as conditional headers, and the app still gets status 200 with a
        // cached body.
        Headers revalidation = origin.requests.get(2);
        assertEquals("\"v1\"", revalidation.getFirst("If-None-Match"));
        assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", revalidation.getFirst("If-Modified-Since"));
    }

    @Test
    public void requestDirectivesRevalidateFreshOrAcceptStaleContent() throws Exception {
        origin = new TestOrigin("127.0.0.1", 0, false)
                .put("/fresh.js", "f()", "Cache-Control: max-age=60", "ETag: \"f1\"")
                .put("/stale.js", "s()", "Cache-Control: max-age=0", "ETag: \"s1\"");
        enableCaching();
        for (String path : new String[]{"/fresh.js", "/stale.js"}) {
            read(open(origin.url(path)));
            awaitCached(origin.url(path));
        }
        HttpURLConnection c = open(origin.url("/fresh.js"));
        // no-cache makes the fresh item revalidate, which is the third request with If-None-Match
        // "f1". max-stale then lets the stale item come from cache with no request, so the total
        // stays 3.
        c.setRequestProperty("Cache-Control", "no-cache");
        assertEquals("f()", read(c));
        assertEquals("\"f1\"", origin.requests.get(2).getFirst("If-None-Match"));
        c = open(origin.url("/stale.js"));
        c.setRequestProperty("Cache-Control", "max-stale");
        assertEquals("s()", read(c));
        assertTrue(((AkaURLConnection) c).isResponseFromCache());
        assertEquals(3, origin.requests.size());
    }

    @Test
    public void noStoreResponseIsNotCached() throws Exception {
        origin = new TestOrigin("127.0.0.1", 0, false).put("/n.js", "n()", "Cache-Control: no-store");
        enableCaching();
        read(open(origin.url("/n.js")));
        // The drain ensures any caching queued for this response has run before checking that no
        // feed row exists.
        drainForegroundCache();
        assertEquals(0, count(AnaProviderContract.CONTENT_URI_FEEDS, "url=?", origin.url("/n.js")));
        HttpURLConnection c = open(origin.url("/n.js"));
        assertEquals("n()", read(c));
        assertFalse(((AkaURLConnection) c).isResponseFromCache());
    }

    @Test
    public void postToAClosedPortFailsToConnect() throws Exception {
        origin = new TestOrigin("127.0.0.1", 0, false);
        // Starting and stopping the origin gives a known port with nothing listening. The test
        // expects writing the body to succeed and the failure to surface only at connect().
        origin.stop();
        HttpURLConnection c = open(origin.url("/p"));
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write('p');
        try {
            c.connect();
            fail();
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void multipathRacesTwoResolversAndRemembersTheWinner() throws Exception {
        // The local resolver (127.0.0.1) and the configured one (127.0.0.2) map the name to
        // different origins; the second origin is slow, so the first wins.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        SdkTestSupport.start();
        SdkTestSupport.drainAccelerator();
        origin = new TestOrigin("127.0.0.1", 0, false).put("/m.js", "m()");
        second = new TestOrigin("127.0.0.2", origin.port(), false).put("/m.js", "m()");
        second.delayMs = 500;
        try (Dns local = new Dns("127.0.0.1"); Dns configured = new Dns("127.0.0.2")) {
            VocAccelerator.getInstance().setSecurePreferenceString("use_multipath", "true");
            VocAccelerator.getInstance().clearCapabilities();
            // url_list [".*"] matches every URL, dns names the configured resolver, and
            // initPatterns re-reads the list after these writes.
            prefs.edit().putString("url_list", "[\".*\"]").putString("dns", "127.0.0.2")
                    .putInt("stickyTime", 60).commit();
            VocAccelerator.getInstance().getMultiPathHandler().initPatterns();
            String url = "http://origin.test:" + origin.port() + "/m.js";
            AkaMultiPathHandler handler = VocAccelerator.getInstance().getMultiPathHandler();
            for (int i = 0; i < 2; i++) {
                HttpURLConnection c = open(url);
                assertEquals("m()", read(c));
                assertTrue(((AkaURLConnection) c).isUsingMultiPath());
                await(() -> handler.getWinningIp("origin.test").equals("127.0.0.1"));
            }
            // Over the two requests the first origin saw both, the second origin one, and each
            // resolver one A query. The second request therefore used neither a new race nor a new
            // lookup.
            assertEquals(2, origin.requests.size());
            // Akamai-Multi-Path tells the paths apart: 1 at the local-resolver origin, 2 at the
            // configured one.
            assertEquals("1", origin.requests.get(0).getFirst("Akamai-Multi-Path"));
            await(() -> second.requests.size() == 1);
            assertEquals("2", second.requests.get(0).getFirst("Akamai-Multi-Path"));
            // The loser is reported once it has its answer.
            await(() -> count(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, "mptype=2 and mpwinner=0") == 1);
            assertEquals(1, local.queries.get());
            assertEquals(1, configured.queries.get());
            // Another spelling of the name misses the SDK's DNS caches and winner: each resolver
            // is asked again, and a multipath POST carries the name's cookie on both paths.
            CookieHandler.setDefault(new CookieHandler() {
                public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                    return uri.getHost().equalsIgnoreCase("origin.test") ? Map.of("Cookie", List.of("k=v")) : Map.of();
                }
                public void put(URI uri, Map<String, List<String>> headers) { }
            });
            // The POST body is 'p' and the test expects to read "p" back. After it, each resolver
            // has answered two A queries and each origin has a POST carrying k=v.
            HttpURLConnection c = open(url.replace("origin", "Origin"));
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write('p');
            assertEquals("p", read(c));
            await(() -> local.queries.get() == 2 && configured.queries.get() == 2);
            await(() -> second.requests.size() == 2);
            // Index 2 is the first origin's third request, the POST; index 1 is the second
            // origin's POST.
            assertEquals("k=v", origin.requests.get(2).getFirst("Cookie"));
            assertEquals("k=v", second.requests.get(1).getFirst("Cookie"));
        } finally {
            second.stop();
            CookieHandler.setDefault(null);
        }
    }

    @Test
    public void securePreferenceValuesKeepAmpersandsAndMayBeEmpty() {
        VocAccelerator accelerator = VocAccelerator.getInstance();
        // An ampersand inside the value and an empty value must both read back unchanged; the
        // empty one must not fall back to the null default.
        accelerator.setSecurePreferenceString("query", "a=1&b=2");
        accelerator.setSecurePreferenceString("empty", "");
        assertEquals("a=1&b=2", accelerator.getSecurePreferenceString("query", null));
        assertEquals("", accelerator.getSecurePreferenceString("empty", null));
    }

    /** Cache and analytics capabilities on, an active registration and the app's own SDK context. */
    private void enableCaching() {
        VocAccelerator accelerator = VocAccelerator.getInstance();
        for (String capability : new String[]{"use_cache", "universal_cache", "log_analytics"}) {
            accelerator.setSecurePreferenceString(capability, "true");
        }
        // Capabilities are cleared after every value is set. Storage is registered with 512 KB
        // free of 1 MB, as in SdkTestSupport.internalMedia.
        accelerator.clearCapabilities();
        prefs.edit().putInt("sdk_ctx", 2).putString("registration_id", "reg-1").commit();
        String storage = AnaDiskUtils.getInternalStoragePath(RuntimeEnvironment.getApplication());
        new File(storage).mkdirs();
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
    }

    /** Waits for the foreground caching that closing the response stream queued, and checks it stored url. */
    private static void awaitCached(String url) throws Exception {
        drainForegroundCache();
        // Exactly one feed row for the url must be marked resourceready=1.
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_FEEDS, "url=? and resourceready=1", url));
    }

    private static void drainForegroundCache() throws Exception {
        // An empty task is submitted and awaited, so this returns once the foreground cache
        // handler reaches it after the work queued earlier. Unlike drainAccelerator it has no
        // timeout.
        AnaDownloadManager.getInstance(RuntimeEnvironment.getApplication()).getForegroundCacheHandler()
                .submit(() -> { }).get();
    }

    /** A DNS responder on port 53 of a loopback address: every A query gets that address. */
    private static final class Dns implements Runnable, AutoCloseable {
        /**
         * Only A queries are counted; any other type gets an SOA answer and leaves the count
         * unchanged.
         */
        final AtomicInteger queries = new AtomicInteger();
        private final DatagramSocket socket;

        Dns(String address) throws IOException {
            // The socket binds port 53 on the given address, and the constructor starts the
            // serving thread, which runs until close().
            socket = new DatagramSocket(new InetSocketAddress(address, 53));
            new Thread(this).start();
        }

        @Override
        public void run() {
            // Datagrams longer than the 512-byte buffer are truncated on receive.
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    // The buffer is reused for every datagram, so the query is parsed from a copy
                    // cut to this packet's length.
                    Message query = new Message(Arrays.copyOf(buf, packet.getLength()));
                    org.xbill.DNS.Record question = query.getQuestion();
                    // The reply reuses the query's id, sets QR to mark it a response and repeats
                    // the question.
                    Message reply = new Message(query.getHeader().getID());
                    reply.getHeader().setFlag(Flags.QR);
                    reply.addRecord(question, Section.QUESTION);
                    if (question.getType() == Type.A) {
                        queries.incrementAndGet();
                        // The answer is the socket's own bound address with TTL 60, so each
                        // responder points every name at its own loopback address.
                        reply.addRecord(new ARecord(question.getName(), DClass.IN, 60,
                                socket.getLocalAddress()), Section.ANSWER);
                    } else {
                        // Non-A questions get only an SOA record in the authority section and no
                        // answer records.
                        reply.addRecord(new SOARecord(question.getName(), DClass.IN, 60, question.getName(),
                                question.getName(), 1, 60, 60, 60, 60), Section.AUTHORITY);
                    }
                    byte[] out = reply.toWire();
                    socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
