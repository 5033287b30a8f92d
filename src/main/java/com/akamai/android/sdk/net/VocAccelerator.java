/*
 * Acts as the shared core of the SDK's networking layer. init is synchronized and runs once: it
 * stores the application context, system services and helpers, then queues the slower setup on a
 * single worker thread. That same thread later runs feed-cache updates, analytics writes and the
 * foreground cache fill, all in submission order. Activity lifecycle callbacks track foreground
 * state, record session lengths and start a cache fill and QUIC engine rebuild on each resume.
 * getHeaderString builds a semicolon-separated description of the network type, measured quality,
 * device class, receive window and signal level from state the other methods gather. Events,
 * sessions, HTTP stats and feed stats are written through the content provider, and most methods
 * read fields that stay null until init has run.
 */
package com.akamai.android.sdk.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.quicinterface.IAkaCronetEngine;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VocAccelerator {
    /**
     * Single eagerly created instance; every caller shares its state, and nothing is usable until
     * init has run with a Context.
     */
    private static final VocAccelerator instance = new VocAccelerator();
    /**
     * Set by init to the package name, followed by "/" and the host app version when that version
     * is non-empty, e.g. "com.example.app/2.1"; null before init.
     */
    public static String sPackageName;
    private Context appContext;
    private IAkaCronetEngine cronetEngine;
    /**
     * Written by the lifecycle callbacks on the main thread and read from any thread, hence
     * volatile.
     */
    private volatile boolean inForeground;
    private ConnectivityManager connectivityManager;
    private SecurePrefs securePreferences;
    private SharedPreferences sharedPreferences;
    private TelephonyManager telephonyManager;
    /**
     * Start records of named user events, keyed by event name; only touched inside the
     * synchronized startEvent and stopEvent.
     */
    private HashMap<String, EventEntry> pendingEvents = new HashMap<>();
    /**
     * One worker thread, so every task submitted here runs one at a time in submission order; init
     * relies on this so its setup task finishes before the feed load it queues afterwards.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = null;
    private AkaMultiPathHandler multiPathHandler = null;
    /**
     * Memoized boolean secure preferences; entries stay until clearCapabilities, so later changes
     * to the stored values are not seen before then.
     */
    private Hashtable<String, Boolean> capabilityCache = new Hashtable<>();
    /**
     * Time of the last activity resume, or of creating the callbacks, used as the start of the
     * next session; -1 until the callbacks are created.
     */
    private long lastForegroundTs = -1;
    private AkaNetUtils netUtils = null;
    /**
     * Host to absolute expiry time in milliseconds, compared against System.currentTimeMillis in
     * initCronetWithHints.
     */
    private ConcurrentHashMap<String, Long> quicMaxAges = new ConcurrentHashMap<>();
    private final FeedUrlCache feedManager = new FeedUrlCache();
    /**
     * Semicolon-joined carrier and device type built by updateDeviceInfo; null until that runs, so
     * headers built earlier carry no device part.
     */
    private transient volatile String deviceInfo = null;
    /**
     * Receive-window size per network subtype, filled only after a successful parse in getRwnd.
     */
    private Hashtable<Integer, Long> rwndCache = new Hashtable<>();
    private PhoneStateListener phoneStateListener = null;
    /**
     * Last reported signal level, -1 when no listener is attached or no reading exists;
     * getHeaderString only sends it when it is above zero.
     */
    private transient volatile int signalStrength = -1;
    /**
     * Shared static task submitted on every activity resume; it reaches state through the
     * singleton and does nothing unless init has set appContext and the SDK context is 2.
     */
    private final static Runnable fillCacheTask = new Runnable() {
        @Override
        public void run() {
            if (VocAccelerator.getInstance().appContext != null && AnaUtils.getSDKContext(VocAccelerator.getInstance().appContext) == 2) {
                AnaServiceUtil.startNQDetection(VocAccelerator.getInstance().appContext);
                // Avoids enqueueing a second foreground fill while a cache sync is already
                // running.
                if (!AnaCacheService.isSyncInProgress()) {
                    Intent serviceIntent = new Intent(VocAccelerator.getInstance().appContext, AnaCacheService.class);
                    serviceIntent.setAction("com.akamai.anaina.FOREGROUND_FILL_CACHE");
                    AnaCacheService.enqueueWork(VocAccelerator.getInstance().appContext, serviceIntent);
                }
                // Rebuilds the engine with the hosts whose recorded max age has not yet expired.
                VocAccelerator.getInstance().initCronetWithHints();
            }
        }
    };
    private boolean initialized = false;

    private VocAccelerator() {
    }

    public static VocAccelerator getInstance() {
        return instance;
    }

    /**
     * The body runs once; later calls, even with another Context, return without effect. The
     * application context is stored rather than the given one. Fields are assigned on the caller's
     * thread while the slower setup is queued, so the engine and device info are not ready right
     * after init returns.
     */
    public synchronized void init(final Context appCtx, final VocService vocService) {
        if (!this.initialized) {
            this.appContext = appCtx.getApplicationContext();
            this.connectivityManager = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            this.telephonyManager = (TelephonyManager) this.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            this.securePreferences = new SecurePrefs(this.appContext);
            // Needs appContext, assigned above, because it casts it to Application when
            // registering.
            registerActivityLifecyleListener();
            this.multiPathHandler = new AkaMultiPathHandler(this.appContext);
            this.sharedPreferences = AnaUtils.getSDKSharedPreferences(this.appContext);
            this.netUtils = new AkaNetUtils(this.connectivityManager);
            String hostAppVer = AnaUtils.getHostAppVersion(this.appContext);
            sPackageName = this.appContext.getPackageName() + ((TextUtils.isEmpty(hostAppVer) ? "" : "/" + hostAppVer));
            // These steps run in order on the worker: protocol handler install, QUIC engine, key
            // storage, net utils, device info, and finally the signal listener, which reads the
            // transport_opt flag.
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    VocAccelerator.this.setup3rdPartyHandler();
                    VocAccelerator.this.initCronetEngine();
                    new SecureKeyStore(VocAccelerator.this.appContext).storeKey();
                    VocAccelerator.this.netUtils.init(VocAccelerator.this.appContext);
                    VocAccelerator.this.updateDeviceInfo();
                    VocAccelerator.this.addOrRemoveSigStrengthListener(true);
                }
            });
            // Queued after the setup task, so the database load starts only once setup has
            // finished.
            initializeFeedManager();
            // Set last but still inside the synchronized method, so a concurrent init waits and
            // then sees true.
            this.initialized = true;
        }
    }

    public IAkaCronetEngine getCronetEngine() {
        return this.cronetEngine;
    }

    /**
     * Overwrites any earlier expiry for the host; the value is an absolute time in milliseconds,
     * not a duration.
     */
    public void updateQuicMaxAge(String host, long expiry) {
        this.quicMaxAges.put(host, Long.valueOf(expiry));
    }

    /**
     * Builds first with no host hints. If the class is missing or its constructor throws, the
     * field keeps its previous value (null on the first call) and only a log line is written; if
     * buildEngine throws, the field already holds the new engine.
     */
    public void initCronetEngine() {
        try {
            // The QUIC implementation is optional and loaded reflectively
            Class<?> quicClass = Class.forName("com.akamai.android.sdk.quic.AkaCronetEngineImpl");
            Constructor<?> constructor = quicClass.getConstructor(Context.class);
            this.cronetEngine = (IAkaCronetEngine) constructor.newInstance(this.appContext);
            this.cronetEngine.buildEngine(null);
        } catch (ClassNotFoundException ex) {
            Logger.d("VocAccelerator" + "akamai-cronet-lib not added to class path");
        } catch (Exception ex) {
            Logger.d("VocAccelerator" + " Unable to initialize cronet library " + ex);
        }
    }

    /**
     * Only hosts whose expiry is later than now are passed; e.g. with now at 1000 and entries
     * a→1500 and b→900, only a is given. If every entry has expired, buildEngine still runs with
     * an empty list; nothing happens without an engine or recorded max ages.
     */
    public void initCronetWithHints() {
        if (this.cronetEngine != null && !this.quicMaxAges.isEmpty()) {
            List<String> hosts = new ArrayList<>();
            for (Map.Entry<String, Long> entry : this.quicMaxAges.entrySet()) {
                if (entry.getValue().longValue() > System.currentTimeMillis()) {
                    hosts.add(entry.getKey());
                }
            }
            this.cronetEngine.buildEngine(hosts);
        }
    }

    /**
     * Produces e.g. "carrier=Name/310,260;devicetype=3"; each part is left out when unavailable,
     * giving an empty string when both are.
     */
    private void updateDeviceInfo() {
        StringBuilder devInfo = new StringBuilder();
        String carrierName = getCarrierInfo();
        if (!TextUtils.isEmpty(carrierName)) {
            devInfo.append("carrier=").append(carrierName);
        }
        float memGB = readTotalMemoryGb();
        if (memGB > 0.0f) {
            int devType;
            // Memory classes: up to 1 GB gives 1, up to 2 GB gives 2, anything above gives 3; e.g.
            // 1.5 GB gives 2.
            if (memGB <= 1.0f) {
                devType = 1;
            } else if (memGB <= 2.0f) {
                devType = 2;
            } else {
                devType = 3;
            }
            if (devInfo.length() > 0) {
                devInfo.append(";");
            }
            devInfo.append("devicetype=").append(devType);
        }
        // Written under the class lock that updateFeedStats also takes; readers use the volatile
        // field without locking.
        synchronized (VocAccelerator.class) {
            this.deviceInfo = devInfo.toString();
        }
    }

    // Reads MemTotal (kB) from /proc/meminfo and converts it to GB; -1 if unavailable
    private float readTotalMemoryGb() {
        // Stops at the first MemTotal line; e.g. "MemTotal:   3882000 kB" splits into
        // ["MemTotal:", "3882000", "kB"], and 3882000 / 1048576 ≈ 3.70 GB. A zero value also gives
        // -1, and throwables other than Exception are rethrown after the reader is closed.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")));
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    if (line.toLowerCase().startsWith("memtotal")) {
                        float totalMemoryGb = Integer.parseInt(line.split("\\s+")[1]) / 1048576.0f;
                        if (totalMemoryGb > 0.0f) {
                            try {
                                reader.close();
                            } catch (Exception e1) {
                            }
                            return totalMemoryGb;
                        }
                        break;
                    }
                } else {
                    break;
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
            return -1.0f;
        } catch (Exception e3) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e4) {
                }
            }
            return -1.0f;
        } catch (Throwable th) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e5) {
                }
            }
            throw th;
        }
    }

    /**
     * Installs the protocol handlers only when the stored SDK context is 2; with the default of 3
     * nothing is installed.
     */
    public void setup3rdPartyHandler() {
        if (getSDKContext() == 2) {
            ProtocolInitializer.install();
        } else {
            Logger.dd("Skip def protocol setup");
        }
    }

    public AkaURLConnection openAkaUrlConnection(URL url, boolean cache) {
        return new AkaURLConnection(url, cache);
    }

    /**
     * Exposes the single worker executor; tasks submitted by callers queue behind the SDK's own
     * tasks.
     */
    public ExecutorService getHandler() {
        return this.executor;
    }

    public void initializeFeedManager() {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                VocAccelerator.this.feedManager.loadFromDatabase(VocAccelerator.this.appContext);
            }
        });
    }

    /**
     * Inserts and updates go straight to the cache on the caller's thread, while deletes and
     * clears are queued on the worker behind earlier tasks such as the database load.
     */
    public void onInsert(String feedId, String url) {
        this.feedManager.addEntry(feedId, url);
    }

    public void onUpdate(String feedId, boolean cached) {
        this.feedManager.setReady(feedId, cached);
    }

    /**
     * A null set is accepted and ignored when the task runs.
     */
    public void onDelete(final Set<String> feedIds) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (feedIds != null) {
                    for (String id : feedIds) {
                        VocAccelerator.this.feedManager.removeEntry(id);
                    }
                }
            }
        });
    }

    public void onClearCache() {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                VocAccelerator.this.feedManager.clear();
            }
        });
    }

    public boolean isURLCachedAndReady(String url) {
        return this.feedManager.isReady(url);
    }

    /**
     * Falls back to 3 when "sdk_ctx" was never stored; before init sharedPreferences is null, so
     * the call throws.
     */
    protected int getSDKContext() {
        return this.sharedPreferences.getInt("sdk_ctx", 3);
    }

    public SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }

    public AkaNetUtils getNetUtils() {
        return this.netUtils;
    }

    protected ConnectivityManager getConnectivityManager() {
        return this.connectivityManager;
    }

    /**
     * Cached values win over the store. Only successful reads are cached, so a failing read
     * returns defaultValue and is retried next time; when securePreferences is still null the read
     * fails and an initialization error is logged.
     */
    public boolean getSecurePreferenceBoolean(String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (this.capabilityCache.containsKey(key)) {
            return this.capabilityCache.get(key).booleanValue();
        }
        try {
            value = this.securePreferences.getEncryptedBoolean(key, defaultValue);
            this.capabilityCache.put(key, Boolean.valueOf(value));
        } catch (Exception e) {
            if (this.securePreferences == null) {
                Logger.e("SDK not initialized. Call VocService.createVocService() from your Application class or Base Activity class");
            }
        }
        return value;
    }

    /**
     * Unlike the boolean getter, string reads are never cached; failures print a stack trace and
     * return defaultValue.
     */
    public String getSecurePreferenceString(String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = this.securePreferences.getEncryptedString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void setSecurePreferenceString(String key, String value) {
        try {
            this.securePreferences.putEncryptedString(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FeedUrlCache getFeedManager() {
        return this.feedManager;
    }

    /**
     * Forces later boolean reads such as use_aic, transport_opt or log_analytics back to secure
     * storage.
     */
    public void clearCapabilities() {
        this.capabilityCache.clear();
    }

    public AkaMultiPathHandler getMultiPathHandler() {
        return this.multiPathHandler;
    }

    /**
     * E.g. on Wi-Fi with no quality result:
     * "type=wifi;appdata=com.example.app;prepositioned=true;websdk=18.4.2;". Parts come in a fixed
     * order: network type, quality, package, prepositioned flag, SDK version, device info, rwnd,
     * cqi, optimization; only the last part has no trailing semicolon. Each call also stores the
     * result in shared preferences.
     */
    public String getHeaderString(boolean prePopulated) {
        AnaNetworkQualityStatus qualityStatus = AnaServiceUtil.getNetworkQuality(this.appContext);
        StringBuilder headerBuffer = new StringBuilder();
        String networkInfo = getNetworkTypeInfo();
        if (!networkInfo.isEmpty()) {
            headerBuffer.append(networkInfo);
        }
        // A quality of -1 means no result, so version, result and rtt are all left out; rtt is
        // sent only when positive.
        if (qualityStatus.networkQuality != -1) {
            headerBuffer.append("v=").append("tpv1").append(";");
            headerBuffer.append("tpresult=").append(qualityStatus.networkQuality).append(";");
            if (qualityStatus.rtt > 0) {
                headerBuffer.append("rtt=").append(qualityStatus.rtt).append(";");
            }
        }
        String hostAppPkg = this.appContext.getApplicationContext().getPackageName();
        if (!TextUtils.isEmpty(hostAppPkg)) {
            headerBuffer.append("appdata=").append(hostAppPkg).append(";");
        }
        boolean useAppInstaller = getSecurePreferenceBoolean("use_aic", false);
        // Marked prepositioned unless use_aic is true and the caller passed false.
        if (prePopulated || !useAppInstaller) {
            headerBuffer.append("prepositioned=true").append(";");
        }
        headerBuffer.append("websdk=").append("18.4.2").append(";");
        if (!TextUtils.isEmpty(this.deviceInfo)) {
            headerBuffer.append(this.deviceInfo).append(";");
        }
        long bufferSize = getRwnd();
        if (bufferSize > 0) {
            headerBuffer.append("rwnd=").append(bufferSize).append(";");
        }
        int signalStrengthVal = this.signalStrength;
        if (signalStrengthVal > 0) {
            headerBuffer.append("cqi=").append(signalStrengthVal).append(";");
        }
        boolean topt = getSecurePreferenceBoolean("transport_opt", false);
        if (topt) {
            headerBuffer.append("optimization=").append("transport");
        }
        String hdrStr = headerBuffer.toString();
        // apply updates the in-memory preferences at once and writes to disk in the background.
        this.sharedPreferences.edit().putString("last_conn_header_string", hdrStr).apply();
        return hdrStr;
    }

    // Receive window is the third value of the TCP buffer sizes, cached per network subtype
    private long getRwnd() {
        // Returns 0 when no network is connected or any step fails. E.g. sizes
        // "4096,87380,524288,4096,16384,262144" give 524288. A failed parse is not cached, so the
        // lookup is retried for the next header.
        try {
            NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                int subType = activeNetwork.getSubtype();
                Long bufferSize = this.rwndCache.get(Integer.valueOf(subType));
                if (bufferSize == null) {
                    bufferSize = 0L;
                    String sizes = AnaUtils.getTcpBuffSizes(this.connectivityManager, this.appContext, activeNetwork);
                    if (!TextUtils.isEmpty(sizes)) {
                        try {
                            String[] parts = sizes.split(",");
                            String rwnd = parts[2];
                            bufferSize = Long.valueOf(Long.parseLong(rwnd));
                            try {
                                this.rwndCache.put(Integer.valueOf(subType), bufferSize);
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return bufferSize.longValue();
            }
            return 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * The operator id is MCC followed by MNC; e.g. name "Carrier" with "310260" gives
     * "Carrier/310,260". Any failure, including an id shorter than three characters, leaves the
     * empty string.
     */
    private String getCarrierInfo() {
        String carrier = "";
        if (this.telephonyManager != null) {
            try {
                String name = this.telephonyManager.getNetworkOperatorName();
                if (!TextUtils.isEmpty(name)) {
                    String id = this.telephonyManager.getNetworkOperator();
                    if (!TextUtils.isEmpty(id)) {
                        carrier = name + "/" + id.substring(0, 3) + "," + id.substring(3);
                    }
                }
            } catch (Exception e) {
            }
        }
        return carrier;
    }

    /**
     * Prefers netUtils' answer; when that is empty, or cellular without a generation, falls back
     * to NetworkInfo, trying Wi-Fi before mobile. Returns "type=wifi;", "type=cell/<gen>;",
     * "type=cell;" or an empty string when nothing is found.
     */
    private String getNetworkTypeInfo() {
        StringBuilder netInfoBuilder = new StringBuilder();
        String networkType = this.netUtils.getNetworkType();
        String networkGen = "";
        if (networkType.equals("cell")) {
            networkGen = this.netUtils.getCellSubType();
        }
        if (networkType.isEmpty() || (networkType.equals("cell") && networkGen.isEmpty())) {
            NetworkInfo wifiInfo = AnaUtils.getNetworkInfo(this.connectivityManager, ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                networkType = "wifi";
            } else {
                NetworkInfo mobileInfo = AnaUtils.getNetworkInfo(this.connectivityManager, ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null && mobileInfo.isConnected()) {
                    networkType = "cell";
                    networkGen = AnaUtils.getNetworkGen(mobileInfo.getSubtype());
                }
            }
        }
        if (!TextUtils.isEmpty(networkType)) {
            netInfoBuilder.append("type=").append(networkType);
            if (networkType.equals("cell") && !networkGen.isEmpty()) {
                netInfoBuilder.append("/").append(networkGen);
            }
            netInfoBuilder.append(";");
        }
        return netInfoBuilder.toString();
    }

    public void submitTask(Runnable task) {
        this.executor.submit(task);
    }

    protected int getSignalStrength() {
        return this.signalStrength;
    }

    /**
     * The null check keeps repeated calls from registering a second set of callbacks.
     */
    public synchronized void registerActivityLifecyleListener() {
        if (AnaUtils.isIceCreamSandwich_14_OrNewer() && this.lifecycleCallbacks == null) {
            createLifecycleCallbacks();
            ((Application) this.appContext).registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }
    }

    /**
     * Also clears the foreground flag, since no callback will update it after removal.
     */
    public synchronized void unregisterActivityLifecyleListener() {
        if (AnaUtils.isIceCreamSandwich_14_OrNewer()) {
            if (this.lifecycleCallbacks != null) {
                ((Application) this.appContext).unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
                this.lifecycleCallbacks = null;
            }
            this.inForeground = false;
        }
    }

    /**
     * Enabling happens only when transport_opt is true; disabling is unconditional.
     */
    public synchronized void addOrRemoveSigStrengthListener(boolean enable) {
        if (enable) {
            boolean topt = getInstance().getSecurePreferenceBoolean("transport_opt", false);
            if (topt) {
                enableSignalListener();
            }
        } else {
            disableSignalListener();
        }
    }

    synchronized void enableSignalListener() {
        // Attaches only once, and only when the SDK context is 2 and the API level is 23 or
        // higher, matching toSignalLevel's use of getLevel.
        if (this.telephonyManager != null && getSDKContext() == 2 && this.phoneStateListener == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ensureListenerOnMainThread();
        }
    }

    synchronized void disableSignalListener() {
        try {
            // Reset first so headers stop sending cqi even if unregistering fails.
            this.signalStrength = -1;
            if (this.telephonyManager != null && this.phoneStateListener != null) {
                // LISTEN_NONE unregisters the listener.
                this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                this.phoneStateListener = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * PhoneStateListener delivers callbacks through a Looper. The worker thread that runs init's
     * setup has none, so that path posts the attach to the main thread; a caller with a Looper
     * attaches directly.
     */
    private void ensureListenerOnMainThread() {
        if (Looper.myLooper() != null) {
            attachPhoneStateListener();
        } else {
            new Handler(this.appContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    VocAccelerator.this.attachPhoneStateListener();
                }
            });
        }
    }

    private synchronized void attachPhoneStateListener() {
        try {
            // Checked again because a posted attach can run after another one; only the first
            // creates and registers a listener.
            if (this.phoneStateListener == null) {
                this.phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        synchronized (this) {
                            try {
                                VocAccelerator.this.signalStrength = VocAccelerator.this.toSignalLevel(signalStrength);
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                // Only signal strength changes are delivered.
                this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * getLevel reports a bar level from 0 to 4; below API 23 or on failure -1 is returned, and
     * level 0 is not sent in the header either.
     */
    private int toSignalLevel(SignalStrength strength) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return strength.getLevel();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void createLifecycleCallbacks() {
        // Baseline for the first pause in case an activity is already resumed when the callbacks
        // are registered.
        this.lastForegroundTs = AnaUtils.getCurrentUTCTimeInMillis();
        this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                VocAccelerator.this.lastForegroundTs = AnaUtils.getCurrentUTCTimeInMillis();
                VocAccelerator.this.inForeground = true;
                VocAccelerator.this.executor.submit(VocAccelerator.fillCacheTask);
                AnaServiceUtil.updateLastFgTs(VocAccelerator.this.appContext, VocAccelerator.this.lastForegroundTs);
                long lookupTs = AnaUtils.getSDKSharedPreferences(VocAccelerator.this.appContext).getLong("lookup_ts", 0L);
                // Reruns service creation when a lookup was started (lookup_ts set) but
                // isLookupDone reports it unfinished.
                if (lookupTs > 0 && !AnaUtils.isLookupDone(VocAccelerator.this.appContext)) {
                    VocService.createVocService(VocAccelerator.this.appContext);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Duration since the last resume; e.g. resumed at 10000 and paused at 25000 gives
                // 15000 ms, stored with the resume time as its timestamp.
                long duration = AnaUtils.getCurrentUTCTimeInMillis() - VocAccelerator.this.lastForegroundTs;
                VocAccelerator.this.executor.submit(VocAccelerator.this.createActivitySessionTask(VocAccelerator.this.lastForegroundTs, duration, activity.getLocalClassName()));
                VocAccelerator.this.inForeground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        };
    }

    /**
     * Start record kept by startEvent until the matching stopEvent.
     */
    private static class EventEntry {
        String connectionType;
        long startTime;

        EventEntry() {
        }
    }

    public boolean isAppInForeground() {
        return this.inForeground;
    }

    /**
     * The session is stored when store_session is true or, failing that, when the registration
     * status is not active.
     */
    private Runnable createActivitySessionTask(final long startTime, final long duration, final String className) {
        return new Runnable() {
            @Override
            public void run() {
                boolean z = true;
                if (!VocAccelerator.this.getSecurePreferenceBoolean("store_session", false)) {
                    if (VocService.createVocService(VocAccelerator.this.appContext).getRegistrationStatus().isActive()) {
                        z = false;
                    }
                }
                boolean persist = z;
                if (persist) {
                    VocAccelerator.this.insertActivitySession(startTime, duration, className);
                }
            }
        };
    }

    protected Context getAppContext() {
        return this.appContext;
    }

    /**
     * The connection type is captured at start; starting a name that is already pending replaces
     * its earlier record.
     */
    public synchronized void startEvent(String name, long startTime) {
        EventEntry entry = new EventEntry();
        entry.startTime = startTime;
        entry.connectionType = AkaHttpUtils.getConnectionType(this.connectivityManager);
        this.pendingEvents.put(name, entry);
    }

    /**
     * Stopping a name with no pending start does nothing; each start can be stopped only once.
     */
    public synchronized void stopEvent(String name, long endTime) {
        EventEntry entry = this.pendingEvents.remove(name);
        if (entry != null) {
            insertUserEvent(name, entry.startTime, endTime, entry.connectionType);
        }
    }

    /**
     * Written only when log_analytics is true or the registration is not active; the check runs on
     * the worker at write time, not when the event stopped.
     */
    private void insertUserEvent(final String name, final long startTime, final long endTime, final String connectionType) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean logAnalyticsEnabled = VocAccelerator.this.getSecurePreferenceBoolean("log_analytics", false);
                if (VocAccelerator.this.appContext != null && (logAnalyticsEnabled || !VocService.createVocService(VocAccelerator.this.appContext).getRegistrationStatus().isActive())) {
                    ContentValues cv = new ContentValues();
                    cv.put("name", name);
                    cv.put("starttime", Long.valueOf(startTime));
                    cv.put("stoptime", Long.valueOf(endTime));
                    cv.put("connectiontype", connectionType);
                    VocAccelerator.this.appContext.getContentResolver().insert(AnaProviderContract.USER_EVENTS_URI, cv);
                }
            }
        });
    }

    /**
     * Same rule as insertUserEvent; only the name and timestamp are stored.
     */
    public void logEvent(final String name, final long timestamp) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean logAnalyticsEnabled = VocAccelerator.this.getSecurePreferenceBoolean("log_analytics", false);
                if (VocAccelerator.this.appContext != null && (logAnalyticsEnabled || !VocService.createVocService(VocAccelerator.this.appContext).getRegistrationStatus().isActive())) {
                    ContentValues cv = new ContentValues();
                    cv.put("name", name);
                    cv.put("timestamp", Long.valueOf(timestamp));
                    VocAccelerator.this.appContext.getContentResolver().insert(AnaProviderContract.EVENT_LOG_URI, cv);
                }
            }
        });
    }

    /**
     * Rows are written only for a positive timestamp and a duration smaller than it; callers pass
     * the session start time as closeTime.
     */
    private void insertActivitySession(long closeTime, long duration, String className) {
        if (this.appContext != null && closeTime > 0 && duration < closeTime) {
            ContentValues cv = new ContentValues();
            cv.put("timestamp", Long.valueOf(closeTime));
            cv.put("duration", Long.valueOf(duration));
            cv.put("name", className);
            this.appContext.getContentResolver().insert(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, cv);
        }
    }

    /**
     * Runs on the caller's thread. Each value is cast to the type its column takes, mostly marked
     * by the key prefix (s_, l_, i_, b_); b_isCharging is unboxed, so it must be present. A null
     * or empty map writes nothing.
     */
    protected void insertHttpStats(RequestStats requestStats) {
        if (this.appContext != null) {
            Map<String, Object> stats = requestStats.getParams();
            if (stats != null && stats.size() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("feedid", (String) stats.get("s_uniqueId"));
                cv.put("url", (String) stats.get("s_url"));
                cv.put("downloadtype", (String) stats.get("s_type"));
                cv.put("timestamp", (Long) stats.get("l_timeStamp"));
                cv.put("duration", (Long) stats.get("l_duration"));
                cv.put("ttfb", (Long) stats.get("l_ttfb"));
                cv.put("batterylevel", (Integer) stats.get("i_batteryLevel"));
                cv.put("ischarging", Boolean.toString(((Boolean) stats.get("b_isCharging")).booleanValue()));
                cv.put("connectiontype", (String) stats.get("s_connectionType"));
                cv.put("location", (String) stats.get("s_location"));
                cv.put("signalstrength", (Integer) stats.get("i_signalStrength"));
                cv.put("respcode", (Integer) stats.get("i_responseCode"));
                cv.put("requestheadersize", (Long) stats.get("l_requestHeaderSize"));
                cv.put("responseheadersize", (Long) stats.get("l_responseHeaderSize"));
                cv.put("contentlength", (Long) stats.get("l_contentLength"));
                cv.put("mimetype", (String) stats.get("s_mimeType"));
                cv.put("mpmethod", (Integer) stats.get("i_mpMethod"));
                cv.put("mptype", (Integer) stats.get("i_mpType"));
                cv.put("mpwinner", (Integer) stats.get("i_mpWinner"));
                cv.put("serverprofile", (String) stats.get("s_serverProfile"));
                cv.put("amcid", (String) stats.get("s_amcId"));
                cv.put("quicEnabled", (Integer) stats.get("s_quic_enabled"));
                cv.put("requestType", (String) stats.get("s_requestType"));
                cv.put("v4Tries", (Integer) stats.get("s_ATries"));
                cv.put("v6Tries", (Integer) stats.get("s_AAAATries"));
                this.appContext.getContentResolver().insert(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, cv);
            }
        }
    }

    /**
     * Runs on the worker under the class lock. Stored and in-memory values are merged by taking
     * the larger, so counts and times never move backward; e.g. item count 3, stored 5 and
     * trueViewCount give 6. Without trueViewCount only accessts changes; a null item does nothing,
     * and failures are logged with the item id.
     */
    public void updateFeedStats(final AnaFeedItem item, final long accessTs, final boolean trueViewCount) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (VocAccelerator.class) {
                    if (item != null) {
                        long viewCount = item.getViewCount();
                        long accessTms = Math.max(accessTs, item.getAccessTs());
                        try {
                            String selectId = "_id=?";
                            String[] idArgs = {item.getId()};
                            Cursor cursor = VocAccelerator.this.appContext.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, new String[]{"viewcount", "accessts"}, selectId, idArgs, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    viewCount = Math.max(cursor.getLong(0), viewCount);
                                    accessTms = Math.max(accessTms, cursor.getLong(1));
                                }
                                cursor.close();
                            }
                            ContentValues cv = new ContentValues();
                            if (trueViewCount) {
                                cv.put("viewcount", Long.valueOf(viewCount + 1));
                            }
                            cv.put("accessts", Long.valueOf(accessTms));
                            VocAccelerator.this.appContext.getContentResolver().update(AnaProviderContract.FEEDSTATS_URI, cv, selectId, idArgs);
                        } catch (Exception e) {
                            Logger.dd("Failed to update stats for id: " + item.getId() + ", ex: " + e);
                        }
                    }
                }
            }
        });
    }
}
