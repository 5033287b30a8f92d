/*
 * Exercises each request front end against a local TestOrigin: the Apache-style client, the SDK's
 * synchronous client with its redirect handling, the SDK's asynchronous request runner (reached by
 * reflection), and the WebView client's interception. Each test registers paths on the origin with
 * put and drives a front end at origin.url. It then checks both what came back and
 * origin.requests, which holds each request's headers in arrival order. setUp starts the SDK and
 * drains the accelerator before a fresh origin is created. tearDown stops that origin and clears
 * the default CookieHandler.
 */
package com.akamai.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.akamai.android.sdk.http.AkaAsyncResponseHandler;
import com.akamai.android.sdk.http.HttpClient;
import com.akamai.android.sdk.http.RequestEntity;
import com.akamai.android.sdk.internal.AkaSyncHttpClient;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.net.webkit.AkaWebViewL21Client;
import com.akamai.android.sdk.util.AnaUtils;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The Apache and WebView front ends of the accelerated path, and the SDK's own Apache client. */
@RunWith(RobolectricTestRunner.class)
public class FrontEndsTest {
    /**
     * A new origin for every test, bound to port 0 so the system picks a free port. Its request
     * counts therefore start at zero in each test.
     */
    private TestOrigin origin;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        SdkTestSupport.drainAccelerator();
        origin = new TestOrigin("127.0.0.1", 0, false);
    }

    @After
    public void tearDown() {
        origin.stop();
        // The WebView test casts CookieHandler.getDefault() to a CookieManager and adds cookies to
        // it. Resetting the default to null keeps those cookies from reaching later tests.
        CookieHandler.setDefault(null);
    }

    @Test
    public void akaHttpClientRunsGetAndPostThroughTheSdk() throws Exception {
        // The two header lines become response headers. There is no Location line, so a GET to
        // /api is answered 200 with this JSON body.
        origin.put("/api", "{\"ok\":true}", "Content-Type: application/json", "X-Origin: yes");
        AkaHttpClient client = new AkaHttpClient();
        HttpResponse get = client.execute(new HttpGet(origin.url("/api")));
        assertEquals(200, get.getStatusLine().getStatusCode());
        assertEquals("yes", get.getFirstHeader("X-Origin").getValue());
        assertEquals("{\"ok\":true}", EntityUtils.toString(get.getEntity()));
        // This request carries only a path. The host is passed separately as an HttpHost, which
        // exercises the execute(host, request) overload. The origin echoes POST bodies with 201,
        // so "hello" comes back.
        HttpPost post = new HttpPost("/api");
        post.setEntity(new StringEntity("hello"));
        HttpResponse posted = client.execute(new HttpHost("127.0.0.1", origin.port()), post);
        assertEquals(201, posted.getStatusLine().getStatusCode());
        assertEquals("hello", EntityUtils.toString(posted.getEntity()));
        // Index 1 is the POST, because index 0 is the GET above. The front end adds a referrer
        // header holding the app's package name.
        assertEquals(VocAccelerator.sPackageName, origin.requests.get(1).getFirst("Akamai-Referrer"));
        // The origin treats PUT like POST and echoes its entity with 201.
        HttpPut put = new HttpPut(origin.url("/api"));
        put.setEntity(new StringEntity("hi"));
        assertEquals("hi", EntityUtils.toString(client.execute(put).getEntity()));
        // A POST with no entity still counts as a POST to the origin, so it gets 201 with an empty
        // echo.
        assertEquals(201, client.execute(new HttpPost(origin.url("/api"))).getStatusLine().getStatusCode());
        // An error without a body still comes back as the origin's status.
        assertEquals(404, client.execute(new HttpGet(origin.url("/gone"))).getStatusLine().getStatusCode());
    }

    @Test
    public void syncClientFollowsPermanentRedirectAndKeepsTheNewServer() throws Exception {
        // A second origin on a different loopback address. The first origin's /Anaina/v1/status
        // has a Location header, so it answers 301 with an empty body pointing there.
        TestOrigin moved = new TestOrigin("127.0.0.2", 0, false).put("/Anaina/v1/status", "{}");
        origin.put("/Anaina/v1/status", "", "Location: " + moved.url("/Anaina/v1/status"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The sync client is expected to follow the 301 by itself. The caller sees only the
            // final 200.
            HttpResponse response = new AkaSyncHttpClient(app).execute(new HttpGet(origin.url("/Anaina/v1/status")));
            assertEquals(200, response.getStatusLine().getStatusCode());
            // Exactly one request reached the new server, so the redirect was followed once and
            // not repeated.
            assertEquals(1, moved.requests.size());
            // After a permanent redirect, the client keeps the new server's host in the SDK shared
            // preferences under server_ip_address.
            assertEquals("127.0.0.2", AnaUtils.getSDKSharedPreferences(app).getString("server_ip_address", ""));
        } finally {
            // tearDown stops only origin, so the second server is stopped here, even if an
            // assertion fails.
            moved.stop();
        }
    }

    @Test
    public void sdkRequestRunnerReportsAnErrorWithoutBodyOnce() throws Exception {
        List<String> failures = new ArrayList<>();
        AkaAsyncResponseHandler handler = new AkaAsyncResponseHandler() {
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) { }
            // Each failure is kept as "status throwable". The expected "404 null" means a single
            // callback with status 404 and no throwable.
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body, Throwable error) {
                failures.add(statusCode + " " + error);
            }
        };
        // performRequest is not public. The test looks it up by its exact parameter list and calls
        // it on an empty anonymous subclass of HttpClient.
        Method perform = HttpClient.class.getDeclaredMethod("performRequest", Context.class, String.class,
                String.class, RequestEntity.class, AkaAsyncResponseHandler.class, int.class);
        perform.setAccessible(true);
        perform.invoke(new HttpClient() { }, RuntimeEnvironment.getApplication(), origin.url("/gone"), "GET", null, handler, 0);
        assertEquals(List.of("404 null"), failures);
        // One request at the origin shows the 404 was reported without a retry.
        assertEquals(1, origin.requests.size());
    }

    @Test
    public void webViewClientServesScriptsThroughTheSdkAndPassesHtmlBy() throws Exception {
        origin.put("/app.js", "run()", "Content-Type: application/javascript");
        // shouldInterceptRequest is called with a null WebView. Only the request object is used
        // for the URL.
        AkaWebViewL21Client client = new AkaWebViewL21Client();
        WebResourceResponse script = client.shouldInterceptRequest(null, get(origin.url("/app.js")));
        assertEquals("run()", new String(script.getData().readAllBytes(), StandardCharsets.UTF_8));
        // The script reached the origin through the SDK, which is why the referrer header is
        // present on the first recorded request.
        assertEquals(VocAccelerator.sPackageName, origin.requests.get(0).getFirst("Akamai-Referrer"));
        // The cookies are added only after the response object exists. The assertion below expects
        // its Cookie header to include them, so that header is read from the store when asked for.
        CookieStore cookies = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        cookies.add(URI.create(origin.url("/")), new HttpCookie("a", "1"));
        cookies.add(URI.create(origin.url("/")), new HttpCookie("b", "2"));
        String cookie = script.getResponseHeaders().get("Cookie");
        // Each cookie is checked as "name=value; ". Either order of a and b passes, and the
        // message shows the actual header on failure.
        assertTrue(cookie, cookie.contains("a=1; ") && cookie.contains("b=2; "));
        // A null result leaves the HTML page to the WebView's own loading. The origin count
        // staying at 1 proves the SDK never fetched it.
        assertNull(client.shouldInterceptRequest(null, get(origin.url("/index.html"))));
        assertEquals(1, origin.requests.size());
    }

    /**
     * A bare GET with no request headers, not for the main frame, and neither a redirect nor a
     * user gesture.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
