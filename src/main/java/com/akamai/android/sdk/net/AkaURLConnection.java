/*
 * Serves one URL request as an HttpURLConnection: from a cached file, from a cached entry
 * revalidated with conditional headers, or from the network. Network requests use one connection
 * (possibly through a remembered winning IP or a QUIC engine), or race two ConnectionAttempt tasks
 * that resolve the host through different DNS paths. Setters only record values in fields and may
 * change `source` (0 cached, 1 http, 2 https, 3 revalidate) before connect(), which branches on it
 * and may fall back and recurse. Response readers, onReadComplete, disconnect and race losers feed
 * reportStats on a background task. reportStats writes per-request stats, the bit rate and the
 * static counters.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.internal.AnaBitRateCalculator;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.VocPolicyController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.quicinterface.IAkaCronetEngine;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

/**
 * Class AkaURLConnection extends HttpURLConnection and applies Akamai optimization on the request.
 *
 */
public class AkaURLConnection extends HttpURLConnection {
    // Total bytes downloaded from the cache
    public static long CACHED_DOWNLOAD_SZ;
    // Total network requests
    public static int NETWORK_REQUESTS;
    // Total bytes downloaded from the network
    public static long NETWORK_DOWNLOAD_SZ;
    /**
     * Shared pool that runs the two racing attempts of every multipath request; a cached pool
     * reuses idle threads and has no fixed size.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Evaluated once at class load: multipath is attempted only when a DNS lookup implementation
     * exists.
     */
    static boolean multiPathSupported = (DnsLookupResult.dnsLookup != null);

    // Total cached requests
    public static int CACHED_REQUESTS;
    // Total network load time
    public static long NETWORK_LOAD_TIME;
    // Total cache load time
    public static long CACHED_LOAD_TIME;
    /**
     * Volatile so a toggle from one thread is seen by background stats tasks; the counters
     * themselves are updated under statsLock.
     */
    private volatile static boolean statsEnabled;
    private final static Object statsLock = new Object();
    /**
     * setRequestMethod accepts only these exact, case-sensitive names.
     */
    private static final String[] allowedMethods = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE"};

    /**
     * updateStats counts only after this has run and until disableDebugLog is called.
     */
    public static void resetDebugLog() {
        statsEnabled = true;
        NETWORK_REQUESTS = CACHED_REQUESTS = 0;
        NETWORK_DOWNLOAD_SZ = CACHED_DOWNLOAD_SZ = NETWORK_LOAD_TIME = CACHED_LOAD_TIME = 0L;
    }

    public static void disableDebugLog() {
        statsEnabled = false;
    }

    protected boolean mIsSecureRequest;
    protected String mUrlString;
    protected String mRequestMethod = "GET";
    protected Map<String, String> mRequestHeaders;
    protected Proxy mProxy;
    protected SSLSocketFactory mSSLSocketFactory;
    protected HostnameVerifier mHostnameVerifier;
    /**
     * -1 means the caller never set the value; connectViaAddress then leaves the underlying
     * connection's default.
     */
    protected int mReadTimeout = -1;
    protected int mConnectTimeout = -1;
    /**
     * Fixed length is applied when it is >= 0 and chunk length when it is > 0, and the two setters
     * refuse to set both.
     */
    protected int mFixedContentLength = -1;
    protected int mChunkLength = -1;
    protected VocAccelerator mAccelerator;
    /**
     * Snapshot of the buffered POST body, taken from postStream each time performRequest runs.
     */
    protected byte[] mPostData;
    /**
     * Allocated anew, with capacity 4, before each multipath race.
     */
    protected HashSet<String> mIPTested;
    // Request type: 0 cached, 1 http, 2 https, 3 cached but needs revalidation
    private int source;
    /**
     * Stays -1 for single-path requests; set to METHOD_USE_WINNING_IP when a remembered IP served
     * the request, or to selectMethod's choice for a race.
     */
    private int multiPathMethod = -1;
    /**
     * Connection that actually carries the request; stays null for a direct cache hit.
     */
    private URLConnection connection;
    /**
     * Counts failed attempts in a race; reaching 2 means both attempts failed.
     */
    private volatile int completedCount = 0;
    /**
     * Becomes true once an attempt succeeds or both fail; performRequest waits on this object's
     * monitor until then.
     */
    private volatile boolean winnerDecided;
    /**
     * First race failure, kept only while no winner exists; connect rethrows it on every later
     * call instead of retrying.
     */
    private IOException connectError;
    /**
     * Set when the type-2 attempt reports isAbortByGhost; after both attempts fail it makes
     * performRequest retry once on a single path.
     */
    private boolean multiPathRetry;
    /**
     * Cache entry for this URL; null when caching is off, the entry is not ready, or the offline
     * policy forbids showing it.
     */
    private AnaFeedItem feedItem;
    private boolean logEnabled = true;
    /**
     * Counting wrapper handed to the caller; it either buffers the POST body in memory or writes
     * straight to the connection.
     */
    private CountingOutputStream postStream;
    private boolean followRedirects = true;
    /**
     * Set by the x-user-type header: the request skips the cache, multipath and QUIC, and is left
     * out of debug logs and counters.
     */
    private boolean userTypeRequest;
    /**
     * Absolute path of the cache file; set only on a cache hit and read by getInputStream.
     */
    private String cachedFilePath;
    private long cachedLength;
    /**
     * Cached response headers keyed by lowercase names; Set-Cookie values are stored as JSON array
     * text.
     */
    private Map<String, String> cachedHeaders;
    /**
     * UTC milliseconds when the request was sent or the cache was hit; used as the base for
     * latency and time to first byte.
     */
    private long requestStartTime;
    /**
     * Attempt whose connection became `connection`: the first success, or the last failure when
     * both failed.
     */
    private ConnectionAttempt winner;
    /**
     * Start of the caller's reading, used as the first-byte time when the winner's stats are
     * reported.
     */
    private long userReadStartTime = 0;
    private CachingInputStream responseStream;
    private boolean verboseLogging;
    /**
     * Ensures response cookies go to the cookie store only once, whichever of getResponseCode or
     * getInputStream runs first.
     */
    private boolean cookiesSet;
    /**
     * True when a single-path request went through a remembered winning IP; reported as multipath
     * type 3.
     */
    private boolean hasPreviousWinner;
    /**
     * Cleared in connectViaAddress when no QUIC engine exists, so cookie handling and alt-svc
     * parsing follow the connection actually used.
     */
    private boolean useQuic;
    // Instance time in UTC milli seconds
    private long createdTime;
    /**
     * Sticky once a no-cache or no-store header is seen, so later cache-control headers keep
     * revalidating.
     */
    private boolean forceRevalidate;
    /**
     * Cleared by cache-control no-store; shouldForegroundCache needs it to be true.
     */
    private boolean universalCache;
    /**
     * True only while the multipath branch of performRequest handles the request; reset at the
     * start of each call.
     */
    private boolean usingMultiPath;

    /**
     * Same as the two-argument form with the cache forced off, so the use_cache preference
     * decides.
     */
    protected AkaURLConnection(URL url) {
        this(url, false);
    }

    /**
     * forceCache turns on both caching flags and skips the offline policy check.
     */
    protected AkaURLConnection(URL url, boolean forceCache) {
        super(url);
        // Creation time is the "now" for every freshness check, including those redone later in
        // setRequestProperty.
        createdTime = System.currentTimeMillis();
        mAccelerator = VocAccelerator.getInstance();
        // Every later step uses the app context, so an uninitialized accelerator fails here rather
        // than deep inside a request.
        if (mAccelerator.getAppContext() == null)
            throw new IllegalStateException("SDK not initialized. Call VocService.createVocService() from your Application class or Base Activity class");

        initCacheState(forceCache);
    }

    /**
     * Picks the initial source. An entry is looked up only when caching is on and the URL is
     * cached and ready. An empty connection type counts as offline, and the feed policy may then
     * drop the entry so the request goes to the network. Web-content entries are fresh until their
     * refresh timestamp plus max age, else they need revalidation; entries of other scopes never
     * expire here.
     */
    private void initCacheState(boolean forceCache) {
        mRequestHeaders = new HashMap<String, String>();
        mUrlString = url.toString();
        mIsSecureRequest = url.getProtocol().equalsIgnoreCase("https");
        // Every request carries the app package name in the referrer header, unless the caller
        // overwrites it later.
        mRequestHeaders.put("Akamai-Referrer", VocAccelerator.sPackageName);
        boolean useCache = mAccelerator.getSecurePreferenceBoolean("use_cache", false) || forceCache;
        universalCache = mAccelerator.getSecurePreferenceBoolean("universal_cache", false) || forceCache;
        if (useCache && mAccelerator.isURLCachedAndReady(mUrlString))
            feedItem = AnaFeedController.getWebFeedItemByUrl(mAccelerator.getAppContext(), mUrlString);
        if (!forceCache && feedItem != null && TextUtils.isEmpty(AkaHttpUtils.getConnectionType(mAccelerator.getConnectivityManager()))) {
            VocPolicyController voc = new VocPolicyController();
            VocFeedPolicy policy = voc.getPolicy(mAccelerator.getAppContext(), feedItem);
            if (policy != null) {
                debugLog(AkaURLConnection.class.getSimpleName(), policy);
                // offline and the policy forbids showing cached content: serve from network
                if (!policy.isDisplayWhenOffline()) {
                    feedItem = null;
                }
            }
        }
        if (feedItem != null && feedItem.isResourceReady()) {
            if (feedItem.getScope() == VocScope.WEBCONTENT) {
                // Example: refreshed at T with a max age of 600 s gives expiry T+600000 ms;
                // created at T+700000 ms the entry gets source 3 and is revalidated.
                long expiredTime = feedItem.getRefreshTimeStamp() +
                    TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(feedItem,
                        mAccelerator.getSharedPreferences()));
                if (createdTime <= expiredTime) {
                    source = 0;
                    debugLog(AkaURLConnection.class.getSimpleName(), "type: cached");
                } else {
                    source = 3;
                    debugLog(AkaURLConnection.class.getSimpleName(), "type: cached expired");
                }
            } else {
                debugLog(AkaURLConnection.class.getSimpleName(), "type: cached", "scope", feedItem.getScope());
                source = 0;
            }
        } else
            source = mIsSecureRequest ? 2 : 1;
    }

    /**
     * Logs only when the log header has not turned logging off and the request is not a cache
     * fill.
     */
    protected void debugLog(Object... args) {
        if (logEnabled && !userTypeRequest)
            Logger.dd(args);
    }

    protected void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    protected void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mHostnameVerifier = hostnameVerifier;
    }

    protected void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        mSSLSocketFactory = sslSocketFactory;
    }

    /**
     * Exposes the inherited `connected` flag, which connect sets only after a branch finishes.
     */
    protected boolean isConnected() {
        return connected;
    }

    protected int getType() {
        return source;
    }

    protected URLConnection getConnection() {
        return connection;
    }

    /**
     * Does nothing once connected; a stored race error is rethrown without a new attempt.
     * Fallbacks change `source` and call connect again, so the next pass runs the network or cache
     * branch. A NullPointerException, for example from missing entry data, is logged and leaves
     * `connected` false, so the next call tries again.
     */
    @Override
    public void connect() throws IOException {
        if (!connected) {
            if (connectError != null)
                throw connectError;
            try {
                boolean cacheHit = false;
                switch (source) {
                    case 0:
                        try {
                            // Cache file path is the app's internal storage path followed by the
                            // entry's file name.
                            String cacheFileName = AnaDiskUtils.getInternalStoragePath(mAccelerator.getAppContext()) + feedItem.getVideoFileName();
                            File cacheFile = new File(cacheFileName);
                            // A missing or zero-length file counts as a cache miss.
                            if (cacheFile.exists() && cacheFile.length() > 0) {
                                cachedLength = cacheFile.length();
                                cacheHit = true;
                                requestStartTime = AnaUtils.getCurrentUTCTimeInMillis();
                                cachedFilePath = cacheFileName;
                                cachedHeaders = AkaHttpUtils.parseHeadersFromString(feedItem.getRespHeaders());
                                // Keys are lowercase to match getHeaderField's lookup; length and
                                // type overwrite stored values with the file's real size and the
                                // entry's type.
                                cachedHeaders.put("Content-Length".toLowerCase(), Long.toString(cachedLength));
                                cachedHeaders.put("Content-Type".toLowerCase(), feedItem.getType());
                                mAccelerator.updateFeedStats(feedItem, requestStartTime, true);
                            }
                        } catch (Exception ex) {
                            Logger.e("AkaURLConnection: File not found: Invalid cache entry");
                        }
                        // A cache miss falls back to the network; the recursive call runs case 1
                        // or 2.
                        if (!cacheHit) {
                            source = mIsSecureRequest ? 2 : 1;
                            connect();
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                        performRequest(false);
                        break;
                    case 3:
                        // Set the last mod date in the conn header
                        boolean noValidator = TextUtils.isEmpty(feedItem.getRespHeaders()) || !AkaHttpUtils.hasValidator(feedItem.getRespHeaders());
                        if (noValidator) {
                            //no way to revalidate, serve from network
                            debugLog(AkaURLConnection.class.getSimpleName(), "cache expired: no revalidation headers");
                            source = mIsSecureRequest ? 2 : 1;
                            connect();
                            return;
                        }

                        Map<String, String> respHeaders = AkaHttpUtils.parseHeadersFromString(feedItem.getRespHeaders());
                        String lastMod = respHeaders.get("last-modified");
                        if (!TextUtils.isEmpty(lastMod)) {
                            mRequestHeaders.put("If-Modified-Since", lastMod);
                        }

                        String etag = respHeaders.get("etag");
                        if (!TextUtils.isEmpty(etag)) {
                            // The stored etag goes through getQuotedString before it is sent.
                            mRequestHeaders.put("If-None-Match", AkaHttpUtils.getQuotedString(etag));
                        }
                        // revalidation=true keeps this request off multipath and QUIC, so
                        // `connection` is one plain connection whose status can be read directly.
                        performRequest(true);
                        int status = ((HttpURLConnection) connection).getResponseCode();
                        // On 304 the new headers (cookies kept) are merged into the entry, the
                        // network connection is closed and the recursive connect serves case 0
                        // from the file. Any other status keeps this network response as the
                        // answer.
                        if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            debugLog(AkaURLConnection.class.getSimpleName(), "Content not modified, serve from cache");
                            AkaHttpUtils.storeResponseHeaders(flattenHeaders(connection.getHeaderFields(), true), respHeaders,
                                mAccelerator.getAppContext(), feedItem);
                            source = 0;
                            ((HttpURLConnection) connection).disconnect();
                            connect();
                            return;
                        } else {
                            debugLog(AkaURLConnection.class.getSimpleName(), "Content modified");
                            source = mIsSecureRequest ? 2 : 1;
                        }
                        break;
                }
                connected = true;
            } catch (NullPointerException ex) {
                Logger.e("AkaURLConnection: connect() failed with : " + ex);
            }
        }
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    //connect param to see if its a revalidation request
    private void performRequest(boolean revalidation) throws IOException {
        // Chooses between a single connection and a two-way race. Single path tries the remembered
        // winning IP and, if that throws, forgets it and recurses without it. Multipath tries the
        // remembered IP first, then races two attempts and blocks until onConnect decides. An
        // empty DNS preference or a pending abort retry recurses with revalidation=true, which
        // turns multipath off.
        usingMultiPath = false;
        // Added only once, so a header the caller set, or one from an earlier pass, is kept.
        if (!mRequestHeaders.containsKey("Akamai-Mobile-Connectivity"))
        {
            String akaHeader = mAccelerator.getHeaderString(userTypeRequest);
            if (!TextUtils.isEmpty(akaHeader)) {
                mRequestHeaders.put("Akamai-Mobile-Connectivity", akaHeader);
            }
        }
        if (Logger.getCurrentLogLevel() == Logger.LEVEL.DEBUG) {
            try {
                if (AkaHttpUtils.isImagePath(getURL().toURI())) {
                    verboseLogging = true;

                    // add request pragma if in debug mode
                    mRequestHeaders.put("Pragma", "Pragma: akamai-x-flush-log, akamai-x-cache-on, akamai-x-get-cache-key," +
                        "akamai-x-check-cacheable, akamai-x-serial-no, akamai-x-get-extracted-values," +
                        "akamai-x-get-true-cache-key, akamai-x-get-request-id, akamai- x-cache-remote-on, " +
                        "x-akamai-logging-mode: verbose");
                }
            } catch (Exception ignored) {
            }
        }
        // The body was buffered before connect by getOutputStream; this copy is what writePostData
        // sends.
        mPostData = postStream == null ? null : postStream.getBytes();
        // Only GET, or a POST whose body was buffered, can use multipath or QUIC.
        boolean hasBody = mRequestMethod.equals("POST") && mPostData != null;
        boolean validHttpMethod = mRequestMethod.equals("GET") || hasBody;
        // A caller-provided verifier or socket factory would be bypassed by IP-targeted
        // connections, so they force the plain path without a previous winner IP.
        boolean customTlsContext = mHostnameVerifier != null || mSSLSocketFactory != null;
        boolean doMultiPath = multiPathSupported && !customTlsContext && !revalidation &&
            !userTypeRequest && validHttpMethod &&
            mAccelerator.getSecurePreferenceBoolean("use_multipath", false) &&
            mAccelerator.getMultiPathHandler().match(mUrlString);
        Logger.dd("Request headers for Url: " + mUrlString + mRequestHeaders.entrySet().toString());

        // Remembered winning IP for this host; skipped entirely when the caller supplied its own
        // verifier or socket factory.
        String winnerIP = customTlsContext ? "" : mAccelerator.getMultiPathHandler().getWinningIp(url.getHost());
        if (!doMultiPath) {
            try {
                // QUIC also needs its preference and the same exclusions as multipath: no custom
                // TLS, no cache fill, no revalidation.
                useQuic = !customTlsContext && !userTypeRequest && !revalidation && validHttpMethod &&
                        !userTypeRequest && mAccelerator.getSecurePreferenceBoolean("use_quic", false);
                hasPreviousWinner = !TextUtils.isEmpty(winnerIP);
                debugLog(AkaURLConnection.class.getSimpleName(), "Single path using previous multipath winner: " + hasPreviousWinner);
                // An empty winnerIP opens a normal connection, or a QUIC one when allowed.
                connectViaAddress(winnerIP);
                // Method and headers must be set before writePostData, because opening the output
                // stream starts the request and later changes would fail.
                applyRequestMethod();
                applyRequestHeaders();
                //add stored cookies
                AkaHttpUtils.addCookies(connection, super.getURL(), useQuic);
                writePostData();
                requestStartTime = AnaUtils.getCurrentUTCTimeInMillis();
            } catch (IOException e) {
                // The retry happens only when a cached winner IP was used; after removing it the
                // recursion opens a plain connection. A failure without a winner IP is rethrown.
                if (!TextUtils.isEmpty(winnerIP)) {
                    // Winner IP failed, retry without it
                    mAccelerator.getMultiPathHandler().removeWinningIp(url.getHost());
                    performRequest(revalidation);
                } else
                    throw e;
            }
            return;
        }

        usingMultiPath = true;
        debugLog(AkaURLConnection.class.getSimpleName(), "MultiPath: true");


        // The remembered winner skips the race; if it throws, it is forgotten and the race below
        // runs instead.
        if (!TextUtils.isEmpty(winnerIP)) {
            debugLog(AkaURLConnection.class.getSimpleName(), "Multipath using previous winner", winnerIP, "for request", mUrlString);
            try {
                connectViaAddress(winnerIP);
                applyRequestMethod();
                applyRequestHeaders();
                AkaHttpUtils.addCookies(connection, super.getURL(), false);
                writePostData();
                requestStartTime = AnaUtils.getCurrentUTCTimeInMillis();
                multiPathMethod = AkaMultiPathHandler.METHOD_USE_WINNING_IP;
                return;
            } catch (IOException ignored) {
                // previous winner failed
                mAccelerator.getMultiPathHandler().removeWinningIp(url.getHost());
            }
        }

        // DNS server for the second attempt, from preferences with a built-in default; a stored
        // empty string turns racing off.
        String dnsServer = mAccelerator.getSharedPreferences().getString("dns", "208.67.222.222");
        if (TextUtils.isEmpty(dnsServer)) {
            // revalidation=true makes doMultiPath false, so this recursion takes the single-path
            // branch.
            performRequest(true);
            return;
        }

        mIPTested = new HashSet<String>(4);
        multiPathMethod = mAccelerator.getMultiPathHandler().selectMethod();
        requestStartTime = AnaUtils.getCurrentUTCTimeInMillis();
        // Attempt type 1 uses no explicit server and attempt type 2 uses the configured DNS
        // server; both receive this object and report back through onConnect.
        executor.submit(new ConnectionAttempt(this, 1, "", 1));

        executor.submit(new ConnectionAttempt(this, 2, dnsServer, 2));
        // onConnect sets winnerDecided and calls notifyAll under this same monitor; interrupts are
        // swallowed, so only a decision ends the wait.
        synchronized (this) {
            while (!winnerDecided) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // NO-OP
                }
            }
        }
        // When both attempts failed, this is the second failure's connection.
        connection = winner.getConnection();
        // Both have failed rethrow connectError
        if (completedCount == 2) {
            // The retry flag is cleared first so the single-path retry cannot start another retry;
            // without an abort, the first stored error is thrown.
            if (multiPathRetry) {
                multiPathRetry = false;
                performRequest(true);
            } else if (connectError != null)
                throw connectError;
        }
    }

    /**
     * Race callback for a finished attempt. The first success becomes the winner under the lock,
     * clears any stored error and wakes performRequest; its server is remembered as the host's
     * winning IP. A later success is a loser: its body may be read, then it is reported and
     * closed. Failures are counted, and the second one ends the wait.
     */
    protected void onConnect(ConnectionAttempt attempt) {
        if (!attempt.isFailed()) {
            synchronized (this) {
                if (!winnerDecided) {
                    winnerDecided = true;
                    attempt.setWinner(true);
                    connectError = null;
                    winner = attempt;
                    notifyAll();
                }
            }
            // isWinner is still false here only when another attempt had already won.
            if (!attempt.isWinner()) {
                // Default limit is 128 * 1024 = 131072 bytes; losing responses of that size or
                // smaller are read fully only under METHOD_DOWNLD_ALL.
                int maxLen = mAccelerator.getSharedPreferences().getInt("maxContentLen", 128 * 1024);
                if (multiPathMethod == AkaMultiPathHandler.METHOD_DOWNLD_ALL && attempt.getContentLength() <= maxLen)
                    attempt.readBody(maxLen);

                submitReport(attempt, AnaUtils.getCurrentUTCTimeInMillis());
                attempt.disconnect();
            }
            // Winner has been selected cache IP;
            else {
                // Add host and IP to MultiPathHandler
                mAccelerator
                    .getMultiPathHandler()
                    .addWinner(url.getHost(), attempt.getServer());
            }
        } else {
            boolean keepConnection = false;
            long endTime = AnaUtils.getCurrentUTCTimeInMillis();
            // Only an aborted type-2 attempt asks for the single-path retry.
            if (attempt.getType() == 2 && attempt.isAbortByGhost()) {
                multiPathRetry = true;
            }
            synchronized (this) {
                completedCount++;
                // A failure is kept only while no winner exists, so a loser failing after a
                // success cannot make connect throw.
                if (connectError == null && attempt.getError() != null
                    && !winnerDecided)
                    connectError = attempt.getError();
                if (completedCount == 2) {
                    // The second failure's connection becomes performRequest's `connection`, so it
                    // is kept open and not reported here, unless a retry will replace it.
                    keepConnection = !multiPathRetry;
                    winnerDecided = true;
                    winner = attempt;
                    notifyAll();
                }
            }
            // The first failure, or a second one replaced by a retry, is reported and closed right
            // away.
            if (!keepConnection) {
                submitReport(attempt, endTime);
                attempt.disconnect();
            }
        }
    }

    /**
     * Update Stats to insights database for multipath requests
     */
    private void submitReport(final ConnectionAttempt attempt, final long endTime) {
        // Values are captured on the calling thread; the report itself runs later on the
        // accelerator's task queue.
        final int byteRead = attempt.getBytesRead();
        final URLConnection conn = attempt.getConnection();
        final long startTime = attempt.getFirstReadTime();
        mAccelerator.submitTask(new Runnable() {
            @Override
            public void run() {
                reportStats(byteRead, startTime, endTime, conn, attempt);
            }
        });
    }

    /**
     * With an address, plain http swaps the host in the URL for the IP and sends the original Host
     * header. https keeps the hostname in the URL and, without a proxy, installs a socket factory
     * built from the address and the hostname. Without an address a QUIC or normal connection is
     * opened, and for https the caller's verifier and factory are applied. Timeouts, I/O flags,
     * streaming mode and redirects are then set on whichever connection was opened.
     */
    private void connectViaAddress(String addrString) throws IOException {
        if (!addrString.equals("")) {
            String urlString = mUrlString;
            final String hostname = url.getHost();
            if (!mIsSecureRequest) {
                // IPv6 literals need brackets in a URL, for example 2001:db8::1 becomes
                // [2001:db8::1].
                if (addrString.contains(":")) {
                    addrString = "[" + addrString + "]";
                }
                urlString = mUrlString.replaceFirst(hostname, addrString);
            }
            connection = mProxy == null ? AkaHttpUtils.toUrl(urlString,
                mIsSecureRequest).openConnection()
                : AkaHttpUtils
                .toUrl(urlString, mIsSecureRequest)
                .openConnection(mProxy);
            // Set host header; HTTPS through a proxy keeps the proxy's tunnel, which the
            // host-override factory would close to connect directly.
            if (!mIsSecureRequest)
                connection.setRequestProperty("Host", hostname);
            else if (mProxy == null) {
                ConnectionAttempt.HostOverrideSocketFactory socketFactory = new ConnectionAttempt.HostOverrideSocketFactory(
                    addrString, hostname);
                ((HttpsURLConnection) connection)
                    .setSSLSocketFactory(socketFactory);
            }
            ((HttpURLConnection) connection)
                .setInstanceFollowRedirects(false);
        } else {
            IAkaCronetEngine engine = mAccelerator.getCronetEngine();
            if (useQuic && engine != null) {
                connection = engine.getUrlConnection(mAccelerator.getAppContext(), new URL(mUrlString));
                debugLog(AkaURLConnection.class.getSimpleName(), "Request served using Cronet library", mUrlString);
            } else {
                // Cleared when no engine exists, so later cookie and alt-svc logic treats this as
                // a plain connection.
                useQuic = false;
                connection = mProxy == null ? AkaHttpUtils.toUrl(
                    mUrlString, mIsSecureRequest)
                    .openConnection() : AkaHttpUtils
                    .toUrl(mUrlString, mIsSecureRequest)
                    .openConnection(mProxy);
                if (connection instanceof HttpsURLConnection) {
                    if (mHostnameVerifier != null)
                        ((HttpsURLConnection) connection)
                            .setHostnameVerifier(mHostnameVerifier);
                    if (mSSLSocketFactory != null)
                        ((HttpsURLConnection) connection)
                            .setSSLSocketFactory(mSSLSocketFactory);
                }
            }
        }
        if (mConnectTimeout != -1)
            connection.setConnectTimeout(mConnectTimeout);
        if (mReadTimeout != -1)
            connection.setReadTimeout(mReadTimeout);
        // doInput and doOutput are the inherited HttpURLConnection fields that the caller sets
        // through the standard setters.
        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);
        // Fixed-length mode wins if both were somehow set; chunked mode applies only for positive
        // chunk lengths.
        if (mFixedContentLength >= 0)
            ((HttpURLConnection) connection).setFixedLengthStreamingMode(mFixedContentLength);
        else if (mChunkLength > 0)
            ((HttpURLConnection) connection).setChunkedStreamingMode(mChunkLength);
        ((HttpURLConnection) connection).setInstanceFollowRedirects(followRedirects);
    }

    private void applyRequestMethod() throws ProtocolException {
        // Nothing is applied for an empty method, so the connection keeps its default method.
        if (!TextUtils.isEmpty(mRequestMethod))
            ((HttpURLConnection) connection).setRequestMethod(mRequestMethod);
    }

    private void applyRequestHeaders() {
        // Headers go out exactly as stored, including the special ones added by performRequest.
        if (mRequestHeaders != null && mRequestHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    private void writePostData() throws IOException {
        // Only a buffered POST body is written here; a stream obtained after connect writes
        // straight to the connection instead. The stream is closed after one write.
        if (mRequestMethod.equals("POST") && mPostData != null) {
            OutputStream out = connection.getOutputStream();
            out.write(mPostData);
            out.flush();
            out.close();
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        try {
            connect();
            if (source == 0)
                return HttpURLConnection.HTTP_OK;
            else if (connection != null) {
                int ret = ((HttpURLConnection) connection).getResponseCode();
                // Store response cookies
                if (!cookiesSet) {
                    AkaHttpUtils.setCookies(connection, super.getURL(), useQuic);
                    cookiesSet = true;
                }
                return ret;
            }
        } catch (NullPointerException ignored) {
        }
        return -1;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        try {
            if (responseStream == null) {
                InputStream inputStream;
                if (source == 0) {
                    // Check and decrypt
                    inputStream = new FileInputStream(cachedFilePath);
                    boolean web = feedItem.getScope() == VocScope.WEBCONTENT;
                    if (mIsSecureRequest && web) {
                        Cipher c = new SecureKeyStore(mAccelerator.getAppContext())
                            .getCipher(Cipher.DECRYPT_MODE);
                        if (c == null) {
                            Logger.d("AkaURLConnection: Can't decrypt, switch");
                            // Clearing `connected` and setting source 2 makes the nested connect()
                            // run performRequest as a normal https request.
                            connected = false;
                            source = 2;
                            return getInputStream();
                        } else
                            inputStream = new CipherInputStream(inputStream, c);
                    }
                } else
                    inputStream = connection.getInputStream();
                // The caching stream receives this connection object; later calls return this same
                // instance.
                responseStream = new CachingInputStream(new BufferedInputStream(inputStream), this);
            }
            // Store response cookies
            if (!cookiesSet) {
                AkaHttpUtils.setCookies(connection, super.getURL(), useQuic);
                cookiesSet = true;
            }
            return responseStream;
        } catch (NullPointerException e) {
            Logger.e(AkaURLConnection.class.getSimpleName(), e);
        }
        return null;
    }

    protected void onUserReadStart(long timeStamp) {
        // Stored as the first-byte time that onReadComplete later reports.
        userReadStartTime = timeStamp;
    }

    /**
     * End time is taken now, on the reading thread; the report uses the current connection and
     * `winner`, which is null for single-path requests.
     */
    protected void onReadComplete(final long byteRead) {
        final long endTime = AnaUtils.getCurrentUTCTimeInMillis();
        mAccelerator.submitTask(new Runnable() {
            @Override
            public void run() {
                reportStats(byteRead, userReadStartTime, endTime, connection, winner);
            }
        });
    }

    private Map<String, String> collectResponseHeaders(URLConnection connection) {
        // Any failure while reading header fields gives an empty map instead of an exception.
        Map<String, String> headers = new HashMap<String, String>();
        try {
            headers = flattenHeaders(connection.getHeaderFields(), false);
        } catch (Exception ignored) {
        }
        return headers;
    }

    private String getContentTypeOf(URLConnection connection) {
        String type = "";
        try {
            // For cache hits getContentType reads this object's header fields, which serve the
            // cached content-type.
            if (source == 0)
                type = getContentType();
            else
                type = connection.getContentType();
        } catch (Exception ignored) {
        }
        return type;
    }

    /**
     * Records the bit rate and the request stats of a finished request.
     */
    private void reportStats(long byteRead, long start, long responseEnd, URLConnection conn, ConnectionAttempt attempt) {
        // Bit rate needs positive bits, latency and receive time. Receive time is the difference
        // of the X-Android received and sent millisecond headers; if either is missing, parsing
        // throws and the bit rate is skipped silently. Example: 100000 bytes give 800000 bits,
        // with latency 400 ms and receive time 300 ms.
        try {
            if (logEnabled) {
                long latency = responseEnd > requestStartTime && requestStartTime > 0 ?
                    responseEnd - requestStartTime : 0;
                long recvTime = Long.parseLong(conn.getHeaderField("X-Android-Received-Millis"))
                    - Long.parseLong(conn.getHeaderField("X-Android-Sent-Millis"));
                long bits = byteRead * 8;
                if (bits > 0 && latency > 0 && recvTime > 0) {
                    AnaBitRateCalculator calculator = AnaBitRateCalculator.getInstance(mAccelerator.getAppContext());
                    calculator.addBitRate(bits, latency, recvTime);
                }
            }
        } catch (Exception ignored) {
        }
        boolean quicSet = false;
        // Alt-svc is parsed only for QUIC requests; the result is reported as s_quic_enabled.
        if (useQuic) {
            quicSet = parseAltSvc(conn);
        }
        Context context = mAccelerator.getAppContext();
        // Internal logging needs SDK context value 2 and the log_analytics preference.
        boolean internalLog = mAccelerator.getSDKContext() == 2 &&
            mAccelerator.getSecurePreferenceBoolean("log_analytics", false);
        String urlStrippedOfQuery = AkaHttpUtils.stripQuery(mUrlString, mAccelerator);
        RequestStats requestStats = new RequestStats(urlStrippedOfQuery);
        // Stats are recorded when logging is on and either internal logging applies or the service
        // registration is not active.
        if (logEnabled && (internalLog || !VocService.createVocService(mAccelerator.getAppContext())
            .getRegistrationStatus().isActive())) {
            int responseCode;
            String cache;
            if (source == 0) {
                // CACHE_FETCH_ADHOC marks an entry whose sync is still pending; such entries also
                // report an empty unique id.
                cache = feedItem.isSyncPending() ? "CACHE_FETCH_ADHOC" : "CACHE_FETCH";
                responseCode = HttpURLConnection.HTTP_OK;
            } else {
                cache = "CACHE_MISS";
                responseCode = 0;
                try {
                    responseCode = ((HttpURLConnection) conn).getResponseCode();
                } catch (Exception ex) {
                }
            }
            requestStats.putParam("s_quic_enabled", quicSet ? 1 : 0);
            requestStats.putParam("s_uniqueId", feedItem == null || feedItem.isSyncPending() ? "" : feedItem.getId());
            // getResponseCode failures return -1, which is reported as 0.
            requestStats.putParam("i_responseCode", responseCode < 0 ? 0 : responseCode);
            requestStats.putParam("l_requestHeaderSize", requestHeaderSize());

            // Cache hits measure the flattened cached headers; network requests measure the
            // connection's headers.
            long responseHeaderSize = AkaHttpUtils.headerSize(source == 0 ? getResponseHeaders(false) : collectResponseHeaders(conn));
            requestStats.putParam("l_responseHeaderSize", responseHeaderSize);
            requestStats.putParam("l_contentLength", byteRead);

            requestStats.putParam("l_timeStamp", requestStartTime);

            // Example: request at 1000, first read at 1150 and end at 1400 give a duration of 400
            // ms and a ttfb of 150 ms; an unset start time reports 0 for both.
            long latency = responseEnd > requestStartTime && requestStartTime > 0 ?
                responseEnd - requestStartTime : 0;
            requestStats.putParam("l_duration", latency);
            long ttfb = start > requestStartTime && requestStartTime > 0 ? start
                - requestStartTime : 0;
            requestStats.putParam("l_ttfb", ttfb);

            String reqType = userTypeRequest ? "CACHE_FILL" : cache;
            requestStats.putParam("s_type", reqType);

            requestStats.putParam("i_batteryLevel", AkaHttpUtils.batteryLevel(context));
            requestStats.putParam("b_isCharging", AkaHttpUtils.isBatteryCharging(context));
            requestStats.putParam("s_connectionType", AkaHttpUtils.getConnectionType(mAccelerator.getConnectivityManager()));
            requestStats.putParam("s_location", AkaHttpUtils.locationString(mAccelerator));
            requestStats.putParam("i_signalStrength", AkaHttpUtils.signalStrength(mAccelerator));

            String mime = getContentTypeOf(conn);
            mime = TextUtils.isEmpty(mime) ? "" : mime;

            String profile = getHeaderOrEmpty(conn, "Akamai-Mobile-Connectivity");
            String amcId = getHeaderOrEmpty(conn, "AMC-ID");
            requestStats.putParam("s_mimeType", mime);
            requestStats.putParam("s_serverProfile", profile);
            requestStats.putParam("s_amcId", amcId);

            // Persist the last server profile
            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(
                    mAccelerator.getAppContext());
            // Profile, id and query-stripped URL of the latest recorded request overwrite the
            // previous values.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("last_server_profile", profile);
            editor.putString("last_amc_id", amcId);
            editor.putString("last_url_connected", urlStrippedOfQuery);
            editor.apply();

            // Defaults describe a request that never raced.
            int mpType = -1;
            int mpWinner = -1;
            int mpMethod = -1;
            int aTries = 0;
            int aaaaTries = 0;

            // Winner IP under multipath reports type 1 and winner 1. A race reports the attempt's
            // type and winner flag, with the method replaced for an abort or an attempt without a
            // server. Single path reports 3 with a remembered IP and 0 without one.
            if (usingMultiPath) {
                mpMethod = multiPathMethod;
                if (multiPathMethod == AkaMultiPathHandler.METHOD_USE_WINNING_IP) {
                    mpType = 1;
                    mpWinner = 1;
                } else if (attempt != null) {
                    mpType = attempt.getType();
                    mpWinner = attempt.isWinner() ? 1 : 0;
                    if (attempt.isAbortByGhost())
                        mpMethod = AkaMultiPathHandler.METHOD_GHOST_ABORT;
                    else if (TextUtils.isEmpty(attempt.getServer()))
                        mpMethod = AkaMultiPathHandler.METHOD_NO_DISTINCT_IP;
                    // Primary counts are reported as AAAA tries and secondary counts as A tries.
                    aaaaTries = attempt.getPrimaryCount();
                    aTries = attempt.getSecondaryCount();
                }
            } else if (hasPreviousWinner) {
                mpType = 3;
            } else {
                mpType = 0;
            }
            requestStats.putParam("i_mpType", mpType);
            requestStats.putParam("i_mpWinner", mpWinner);
            requestStats.putParam("i_mpMethod", mpMethod);
            requestStats.putParam("s_ATries", aTries);
            requestStats.putParam("s_AAAATries", aaaaTries);

            mAccelerator.insertHttpStats(requestStats);
            // Only single-path requests and race winners update the counters, so a reported loser
            // is not counted twice.
            if (attempt == null || attempt.isWinner()) {
                updateStats(byteRead, responseEnd);
            }
        }
        if (verboseLogging) {
            String product = getHeaderOrEmpty(conn, "X-Image-Server-Product");
            debugLog(AkaURLConnection.class.getSimpleName(), "AIC",
                !TextUtils.isEmpty(product) && product.equalsIgnoreCase("aic")
            );
        }

        if (attempt != null) {
            debugLog(AkaURLConnection.class.getSimpleName(), "Stats", requestStats,
                "MultiPath related info", attempt);
        } else {
            debugLog(AkaURLConnection.class.getSimpleName(), "Stats", requestStats);
        }
    }

    /**
     * A missing header or a failing connection both give an empty string.
     */
    private String getHeaderOrEmpty(URLConnection conn, String key) {
        String value = "";
        try {
            value = conn.getHeaderField(key);
            value = value == null ? "" : value;
        } catch (Exception ignored) {
        }
        return value;
    }

    private long requestHeaderSize() {
        long size = 0;
        for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
            size += entry.getKey().getBytes().length + entry.getValue().getBytes().length;
        }
        size += postStream != null ? postStream.getCount() : 0;
        return size;
    }

    @Override
    public void disconnect() {
        // Closes the caller's stream first, then the underlying connection.
        closeResponseStream();
        disconnectUnderlying();
    }

    private void closeResponseStream() {
        // The stream is closed quietly; with no stream, onReadComplete(0) still records stats for
        // the request.
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (Exception ex) {
                // ignore
            }
        } else {
            // no input stream was requested, report the stats now
            onReadComplete(0);
        }
    }

    private void disconnectUnderlying() {
        // Cache hits have no connection; disconnect errors are ignored.
        if (connection != null) {
            try {
                ((HttpURLConnection) connection).disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String getHeaderField(String key) {
        try {
            connect();
            if (source == 0) {
                key = key.toLowerCase();
                String value = cachedHeaders.get(key);
                if (key.equals("set-cookie") || key.equals("set-cookie2")) {
                    try {
                        JSONArray array = new JSONArray(value);
                        value = array.getString(0);
                    } catch (Exception ignored) {
                    }
                }
                return value;
            }
            return connection.getHeaderField(key);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            connect();
            if (source == 0)
                return toMultiValueMap(cachedHeaders, false);
            return connection.getHeaderFields();
        } catch (Exception ignored) {
        }
        return Collections.emptyMap();
    }

    /**
     * A connected cache hit asked to keep cookies returns the cachedHeaders map itself. Every
     * other case flattens the header fields: cookies become a JSON array when kept, otherwise they
     * are joined like any other value.
     */
    public Map<String, String> getResponseHeaders(boolean keepCookies) {
        Map<String, String> responseHeaders;
        if (!connected || source != 0 || !keepCookies)
            responseHeaders = flattenHeaders(getHeaderFields(), keepCookies);
        else
            responseHeaders = cachedHeaders;
        return responseHeaders;
    }

    /**
     * Needs a non-empty quic-version header and an alt-svc header. Any ';' segment containing
     * "quic" sets the flag; a segment containing "ma" gives the number after '=' in seconds.
     * Example: quic=":443"; ma=2592000 stores an expiry of now + 2592000000 ms for the host. A
     * parse failure is logged and reported as false.
     */
    private boolean parseAltSvc(URLConnection connection) {
        boolean quicSet = false;
        if (connection == null)
            return quicSet;
        try {
            String altSvc = connection.getHeaderField("alt-svc");
            String quicVersion = connection.getHeaderField("quic-version");
            if (TextUtils.isEmpty(quicVersion))
                return quicSet;
            if (!TextUtils.isEmpty(altSvc)) {
                Logger.d(AkaURLConnection.class.getSimpleName() + " alt-svc received " + altSvc + " quic version " + quicVersion);
                long ma = 0;
                for (String s : altSvc.split(";")) {
                    if (s.contains("quic")) {
                        quicSet = true;
                    } else if (s.contains("ma")) {
                        ma = Long.parseLong(s.split("=")[1]);
                    }
                }
                if (quicSet && ma > 0) {
                    mAccelerator.updateQuicMaxAge(url.getHost(), System.currentTimeMillis() + ma * 1000);
                }
            }
        } catch (Exception ex) {
            Logger.e(AkaURLConnection.class.getSimpleName(), ex);
            quicSet = false;
        }
        return quicSet;
    }

    /**
     * Normalize response headers to Map<String, String>
     */
    private Map<String, String> flattenHeaders(Map<String, List<String>> responseHeaders, boolean keepCookie) {
        // Entries with an empty key, such as the status line, and empty value lists are skipped.
        // Several values are joined with "; " unless a value already ends in ';': "a", "b;", "c"
        // become "a; b;c". With keepCookie, cookie headers are stored as JSON arrays instead.
        Map<String, String> map = new HashMap<String, String>();
        if (responseHeaders != null && responseHeaders.size() > 0) {
            for (Map.Entry<String, List<String>> headerField : responseHeaders.entrySet()) {
                String key = headerField.getKey();
                if (TextUtils.isEmpty(key))
                    continue;
                List<String> valueList = headerField.getValue();
                if (valueList != null && valueList.size() > 0) {
                    if (keepCookie && (key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2"))) {
                        putSetCookies(map, key, valueList);
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < valueList.size(); i++) {
                        String val = valueList.get(i);
                        sb.append(val);
                        if (!val.endsWith(";") && i != valueList.size() - 1)
                            sb.append("; ");
                    }
                    map.put(key, sb.toString());

                }
            }
        }
        return map;
    }

    /**
     * Example: values a=1 and b=2 are stored as the JSON text ["a=1","b=2"], which getHeaderField
     * and toMultiValueMap later parse back.
     */
    private void putSetCookies(Map<String, String> headerMap, String key, List<String> valueList) {
        if (valueList != null && valueList.size() > 0) {
            JSONArray array = new JSONArray();
            for (String s : valueList)
                array.put(s);
            headerMap.put(key, array.toString());
        }
    }

    @Override
    public void setRequestProperty(String key, String value) {
        if (!connected) {
            if (key == null) {
                throw new NullPointerException("key is null");
            } else if (key != null && value != null) {
                if (key.equalsIgnoreCase("x-user-type")) {
                    userTypeRequest = true;
                    if (source == 0 || source == 3) {
                        source = mIsSecureRequest ? 2 : 1;
                    }
                    return;
                } else if (key.equalsIgnoreCase("x-akamai-log")) {
                    boolean logEnabled = true;
                    try {
                        // Any value other than "true", ignoring case, turns logging off.
                        logEnabled = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                    this.logEnabled = logEnabled;
                    return;
                }
                mRequestHeaders.put(key, value);
                if (key.equalsIgnoreCase("pragma")) {
                    if (value.toLowerCase().contains("no-cache")) {
                        forceRevalidate = true;
                        if (source == 0) {
                            debugLog(AkaURLConnection.class.getSimpleName(), "Revalidate cached content");
                            source = 3;
                        }
                    }
                } else if (key.equalsIgnoreCase("cache-control")) {
                    AkaHttpUtils.CacheControl cacheControl = new AkaHttpUtils.CacheControl(value);
                    // no-store also stops universal caching and forces revalidation for this and
                    // every later header.
                    if (cacheControl.getNoStore()) {
                        universalCache = false;
                        forceRevalidate = true;
                    }
                    boolean revalidate = cacheControl.getNoCache() || forceRevalidate;
                    if (revalidate) {
                        forceRevalidate = true;
                        if (source == 0) {
                            debugLog(AkaURLConnection.class.getSimpleName(), "Revalidate cached content");
                            source = 3;
                        }
                    } else if (source == 0 || source == 3) {
                        // A max-stale of Integer.MIN_VALUE counts as 0 extra seconds; -1 serves
                        // the cached copy with no freshness check.
                        int maxStale = cacheControl.getMaxStale();
                        if (maxStale == Integer.MIN_VALUE) {
                            maxStale = 0;
                        } else if (maxStale == -1) {
                            if (source == 3)
                                debugLog(AkaURLConnection.class.getSimpleName(), "Serve stale content");
                            source = 0;
                            return;
                        }
                        // The request's max-age caps the entry's max age, and max-stale is added
                        // on top. Example: max-age 60, entry max age 300 and max-stale 30 give 90
                        // s. Refreshed at T and created at T+100000 ms, the entry is expired and
                        // gets source 3. Without a request max-age, the entry's own max age is
                        // used and max-stale is ignored.
                        int minFresh = cacheControl.getMaxAge();
                        int maxAge = AkaHttpUtils.getMaxAge(feedItem,
                            mAccelerator.getSharedPreferences());
                        int actualMaxAge = minFresh >= 0 ?
                            maxStale + Math.min(minFresh, maxAge) : maxAge;

                        long expiredTime = feedItem.getRefreshTimeStamp() +
                            TimeUnit.SECONDS.toMillis(actualMaxAge);
                        if (createdTime > expiredTime) {
                            if (source == 0)
                                debugLog(AkaURLConnection.class.getSimpleName(), "Revalidate cached content");
                            source = 3;
                        } else {
                            if (source == 3)
                                debugLog(AkaURLConnection.class.getSimpleName(), "Serve stale content");
                            source = 0;
                        }
                    }
                }
            }
        } else {
            throw new IllegalStateException("Already connected");
        }
    }

    @Override
    public void addRequestProperty(String key, String value) {
        if (key == null) {
            throw new NullPointerException("key is null");
        } else if (value == null) {
            return;
        }
        if (mRequestHeaders.containsKey(key)) {
            String old = mRequestHeaders.get(key);
            value = old + ";" + value;
            setRequestProperty(key, value);
        } else {
            setRequestProperty(key, value);
        }
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        if (!connected) {
            for (String m : allowedMethods) {
                if (m.equals(method)) {
                    mRequestMethod = method;
                    if ((source == 0 || source == 3) && !method.equals("GET")) {
                        debugLog(AkaURLConnection.class.getSimpleName(), "non-GET request: Serve from network");
                        source = mIsSecureRequest ? 2 : 1;
                    }
                    return;
                }
            }
            throw new ProtocolException("Unknown method '" + method + "'; must be one of " + Arrays.toString(allowedMethods));
        } else {
            throw new ProtocolException("Already connected");
        }
    }

    @Override
    public String getRequestMethod() {
        return mRequestMethod;
    }

    @Override
    public boolean usingProxy() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        } else if (source == 0) {
            return false;
        } else {
            try {
                if (connection != null) {
                    return ((HttpURLConnection) connection).usingProxy();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public boolean isResponseFromCache() {
        // True only for responses read from the cache file, including a 304 revalidation that
        // switched back to source 0.
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        return (source == 0);
    }

    public boolean isUsingMultiPath() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        return usingMultiPath;
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        mReadTimeout = timeoutMillis;
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        mConnectTimeout = timeoutMillis;
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        if (connected || postStream != null) {
            throw new IllegalStateException("Already connected");
        }
        if (mChunkLength > 0) {
            throw new IllegalStateException("Already in chunked mode");
        }
        if (contentLength < 0) {
            throw new IllegalArgumentException("contentLength < 0");
        }
        mFixedContentLength = contentLength;
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        if (connected || postStream != null) {
            throw new IllegalStateException("Already connected");
        }
        if (mFixedContentLength >= 0) {
            throw new IllegalStateException("Already in fixed-length mode");
        } else if (chunkLength <= 0) {
            this.mChunkLength = 1024;
        } else {
            mChunkLength = chunkLength;
        }
    }

    @Override
    public OutputStream getOutputStream()
        throws IOException {
        try {
            boolean bufferPostBody = mRequestMethod.equals("POST")
                && mChunkLength == -1 && !connected;
            if (!bufferPostBody)
                connect();
            if (postStream == null) {
                if (source == 0)
                    return null;
                OutputStream out = bufferPostBody ? new ByteArrayOutputStream() : connection
                    .getOutputStream();
                postStream = new CountingOutputStream(out, bufferPostBody);
            }
            return postStream;
        } catch (Exception ex) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            return null;
        }
    }

    @Override
    public String getResponseMessage()
        throws IOException {
        try {
            connect();
            if (source == 0)
                return "OK";
            else if (connection != null) {
                return ((HttpURLConnection) connection).getResponseMessage();
            }
        } catch (Exception ex) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }

        }
        return null;
    }

    @Override
    public InputStream getErrorStream() {
        if (source == 0)
            return null;
        try {
            connect();
            if (connection != null) {
                return ((HttpURLConnection) connection).getErrorStream();
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    @Override
    public String getRequestProperty(String key) {
        if (!connected) {
            return (key != null && mRequestHeaders != null && mRequestHeaders
                .containsKey(key)) ? mRequestHeaders.get(key)
                : null;
        } else {
            throw new IllegalStateException("Already connected");
        }
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // withCookies=true keeps each stored value as a single list entry without JSON parsing.
        if (!connected) {
            return toMultiValueMap(mRequestHeaders, true);
        } else {
            throw new IllegalStateException("Already connected");
        }
    }

    @Override
    public URL getURL() {
        if (connection != null)
            return connection.getURL();
        return super.getURL();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return followRedirects;
    }

    @Override
    public String getHeaderFieldKey(int pos) {
        try {
            connect();
            if (source == 0)
                return null;
            return connection.getHeaderFieldKey(pos);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public String getHeaderField(int pos) {
        try {
            connect();
            if (source == 0)
                return null;
            return connection.getHeaderField(pos);
        } catch (Exception ignored) {
        }
        return null;
    }

    protected boolean shouldForegroundCache() {
        // True only for a GET from the network with universal caching, not a cache fill, whose
        // status is 200; getResponseCode may connect on the way.
        boolean isDisabled = userTypeRequest || !universalCache || source == 0 || !mRequestMethod.equals("GET");
        if (isDisabled)
            return false;
        int statusCode = 0;
        try {
            statusCode = getResponseCode();
        } catch (Exception ex) {
        }
        return statusCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Each value becomes a one-element list; stored Set-Cookie JSON text is expanded only when
     * withCookies is false.
     */
    private Map<String, List<String>> toMultiValueMap(Map<String, String> requestProperties, boolean withCookies) {
        Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
        Set<Map.Entry<String, String>> entries = requestProperties.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String val = entry.getValue();
            List<String> value = new ArrayList<String>();
            if (key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2")) {
                if (!withCookies) {
                    value = parseJsonList(val);
                } else {
                    value.add(val);
                }
            } else {
                value.add(val);
            }
            headerMap.put(entry.getKey(), value);
        }
        return headerMap;
    }

    /**
     * Text that is not a JSON array gives an empty list.
     */
    private List<String> parseJsonList(String val) {
        List<String> valueList = new ArrayList<String>(1);
        try {
            JSONArray array = new JSONArray(val);
            for (int i = 0; i < array.length(); i++) {
                valueList.add(array.getString(i));
            }
        } catch (Exception e) {
        }
        return valueList;
    }

    /**
     * Adds one request to the cache or network totals when counters are enabled and the request is
     * not a cache fill. Example: a network read of 2048 bytes with latency 120 ms adds 1 request,
     * 2048 bytes and 120 ms.
     */
    private void updateStats(long byteRead, long responseEnd) {
        if (!statsEnabled)
            return;
        if (userTypeRequest)
            return;
        long latency = responseEnd > requestStartTime && requestStartTime > 0 ?
            responseEnd - requestStartTime : 0;
        synchronized (statsLock) {
            if (source == 0) {
                CACHED_REQUESTS++;
                CACHED_DOWNLOAD_SZ += byteRead;
                CACHED_LOAD_TIME += latency;
            } else {
                NETWORK_REQUESTS++;
                NETWORK_DOWNLOAD_SZ += byteRead;
                NETWORK_LOAD_TIME += latency;
            }
        }
    }
}
