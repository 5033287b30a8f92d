/*
 * Estimates network quality by timing small probes against a configured server, either a TCP line
 * exchange or an HTTP(S) fetch, and turns the results into a status level. Throughput is derived
 * from a TCP buffer size divided by the measured delay, then compared with per-generation high and
 * low thresholds; in the HTTP path, levels in between are decided partly at random and partly by a
 * regression trend against per-cell history. measureCongestion drives the probes, publishStatus
 * stores the result in a single-entry cache, and it broadcasts an intent only when the level
 * changes. startDetection runs measurements on a background thread while the app stays in the
 * foreground, and getStatus restarts it once the cached result is more than a minute old. The TCP
 * probes share one socket through a singleton handler, which closes it after an IOException.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocNetworkQualityStatus;
import com.akamai.android.sdk.net.AkaSURLConnection;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;

class CongestionDetector
{
    /**
     * Process-wide singleton created lazily by getInstance; later context arguments are ignored
     * once it exists.
     */
    private static CongestionDetector instance;
    /**
     * Generated once per process and sent as the echo query parameter on every HTTP probe. Each
     * digit comes from nextInt(9), so it is 0 through 8.
     */
    private static String echoToken = randomDigits(40);

    /**
     * Used only as the initial capacity of the sample lists; the number of probes comes from the
     * count argument.
     */
    private final int sampleCount = 5;

    private final String logTag = "CngDtctr";
    private final String congestionKey = "CongestionFlag";
    private Context appContext;
    ConnectivityChecker connectivityChecker;
    private HostnameVerifier hostnameVerifier;
    private boolean sslHostVerified = true;

    // Key-Value: status name, status
    private Hashtable<String, AnaNetworkQualityStatus> statusCache = new
            Hashtable<String, AnaNetworkQualityStatus>();
    /**
     * Only read by describe in this class; stays -1 unless changed elsewhere.
     */
    private long averageRttMs = -1;
    private long minRttMs = -1;

    /**
     * Per-cell throughput history keyed by currentCellKey, holding at most 10 cells; each list is
     * capped at 30 entries in measureCongestion.
     */
    private LruCache<String, LinkedList<Long>> bitRateHistory;

    /**
     * Set by buildProbeQuery to "cellId-subtype" (GSM) or "longitude-subtype" (CDMA); empty until
     * a cell location has been read, which keeps history updates and the cell header off.
     */
    private String currentCellKey = "";
    /**
     * Remembered between measurements so a change of network type or subtype clears the bit-rate
     * calculator.
     */
    private int lastNetworkType = -1;
    private int lastNetworkSubtype = 0;
    private ConnectivityManager connectivityManager;
    /**
     * Buffer-size triples keyed by the subtype number; filled on first use for a subtype and never
     * refreshed.
     */
    private Hashtable<String, Long[]> tcpBufferCache = new Hashtable<String, Long[]>();
    /**
     * Guards against starting a second background loop; read and written through the synchronized
     * accessors, and cleared in the thread's finally block even when a measurement throws.
     */
    private volatile boolean detecting = false;

    /**
     * Picks the probe timeout from the generation string of the subtype; an unknown subtype uses
     * the 4G value, and a generation matching none of the branches keeps 600.
     */
    private int getTestTimeout(int subType)
    {
        String curNetworkType = AnaUtils.getNetworkGen(subType);
        int value = 600;

        // Checked before the generation string so that an unknown subtype never falls through to
        // the 600 default.
        if (subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) // default to LTE
        {
            value = AnaUtils.get4GTestTimeout(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("2g"))
        {
            value = AnaUtils.get2GTestTimeout(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("3g"))
        {
            value = AnaUtils.get3GTestTimeout(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("3.5g"))
        {
            value = AnaUtils.get3_5GTestTimeout(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("4g"))
        {
            value = AnaUtils.get4GTestTimeout(appContext);
        }

        return value;
    }

    /**
     * The statusCache entry must exist before any getStatus or publishStatus call, since both
     * dereference it without a null check.
     */
    private CongestionDetector(Context context)
    {
        appContext = context.getApplicationContext();

        // put some initial value to let caller of getStatus() have a good start
        statusCache.put(congestionKey, new AnaNetworkQualityStatus());
        connectivityChecker = new ConnectivityChecker(appContext);
        bitRateHistory = new LruCache<String, LinkedList<Long>>(10);

        connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls create only one detector.
     */
    public static synchronized CongestionDetector getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new CongestionDetector(context);
        }

        return instance;

    }

    /**
     * Returns at once when congestion control is off or the SDK context differs from the one
     * constant it accepts, so only that context starts background probing.
     */
    public synchronized void startDetection()
    {
        if (!AnaUtils.isCongestionControlEnabled() ||
                AnaUtils.getSDKContext(appContext) != AnaConstants.SDK_CTX_WEBEX_SDK)
        {
            return;
        }

        // The check and set run under this method's lock, so two callers cannot both start a
        // thread.
        if (!isDetecting())
        {
            setDetecting(true);
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A single probe first gives a quick initial status before the repeated
                        // loop begins.
                        measureCongestion(1, true);
                        int cnt = AnaUtils.getNetworkQualityPingCount(appContext);
                        int gap = AnaUtils.getNetworkQualityFrequency(appContext);
                        // Each pass runs cnt probes and then sleeps gap seconds; the loop ends
                        // when congestion control is disabled or the app leaves the foreground,
                        // and an interrupt or exception ends it through the catch.
                        while (AnaUtils.isCongestionControlEnabled() &&
                                VocAccelerator.getInstance().isAppInForeground())
                        {
                            measureCongestion(cnt, true);
                            Thread.sleep(gap * 1000);
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.e(logTag + ": startDetection", ex);
                    }
                    finally
                    {
                        setDetecting(false);
                    }
                }
            });
            t.start();
        }
    }

    private synchronized boolean isDetecting()
    {
        return detecting;
    }

    private synchronized void setDetecting(boolean value)
    {
        detecting = value;
    }

    /**
     * Replaces the cached status with a fresh default object; no broadcast is sent.
     */
    public void resetStatus()
    {
        statusCache.put(congestionKey, new AnaNetworkQualityStatus());
    }

    /**
     * Returns the cached object itself, not a copy. When its timestamp is more than 60000 ms old,
     * it marks that object NA in place and queues startDetection on the executor, so the caller
     * still gets a result immediately.
     */
    public AnaNetworkQualityStatus getStatus()
    {
        AnaNetworkQualityStatus status = statusCache.get(congestionKey);

        //If measurement is older than a minute.
        if ((System.currentTimeMillis() - status.timeStamp) > 1000 * 60)
        {
            status.networkQuality = VocNetworkQualityStatus.NA;
            VocAccelerator.getInstance().submitTask(new Runnable()
            {
                @Override
                public void run()
                {
                    startDetection();
                }
            });
        }

        return status;
    }

    public int getNetworkQuality()
    {
        AnaNetworkQualityStatus status = statusCache.get(congestionKey);
        return status.networkQuality;
    }

    /**
     * Runs five probes synchronously on the caller's thread without broadcasting, but skips
     * everything while the background loop is active so the two do not probe at once.
     */
    public void detectCongestion()
    {
        try
        {
            if (isDetecting()) return;
            else
            {
                measureCongestion(5, false);
            }
        }
        catch (Exception ex)
        {
            Logger.e(logTag + ": detectCongestion", ex);
        }
    }

    public String describe()
    {
        return averageRttMs + "ms," + minRttMs + " ms, cong:" + getNetworkQuality();
    }

    private boolean isCongestionEnabled()
    {
        return AnaUtils.isCongestionControlEnabled();
    }

    /**
     * The first probe of a multi-probe run is treated as a warm-up and its throughput is
     * discarded. The level is decided from throughput against thresholds, except when a TCP probe
     * returned a cell-load level other than 3, which is used directly. Every exit path goes
     * through publishStatus, so the cache timestamp is always refreshed.
     */
    private void measureCongestion(int count, boolean publish)
    {
        int statusLevel = VocNetworkQualityStatus.NA;

        // Configured in seconds and converted here to milliseconds for Thread.sleep between
        // probes.
        int gap = AnaUtils.getNetworkQualityPingFrequency(appContext) * 1000;
        String method = AnaUtils.getNetworkQualityMethod(appContext);

        long downloadSpeed = -1;
        long roundTripDelay = -1;
        double slopePercentage = 0;

        ProbeResult result = new ProbeResult();
        AnaBitRateCalculator calculator = AnaBitRateCalculator.getInstance(appContext);
        AnaNetworkQualityStatus congStatus = new AnaNetworkQualityStatus();
        final boolean isWifi = AnaUtils.isWifiConnected(appContext);

        int networkType = -1;
        if (isWifi)
        {
            networkType = ConnectivityManager.TYPE_WIFI;
        }
        else if (AnaUtils.isCellularConnected(appContext))
        {
            networkType = ConnectivityManager.TYPE_MOBILE;
        }

        congStatus.networkType = networkType;

        // Read before the change check so a switch between, say, 3G and LTE on the same mobile
        // type still resets the calculator.
        int curSubType = getActiveSubtype();

        if (lastNetworkType != networkType || lastNetworkSubtype != curSubType)
        {
            //Reset calculator
            calculator.clear();
        }

        lastNetworkSubtype = curSubType;
        lastNetworkType = networkType;

        // Three early exits: congestion control off, a connected device outside the accepted SDK
        // context, or Wi-Fi while Wi-Fi detection is disabled. Each publishes without probing.
        if (!isCongestionEnabled())
        {
            congStatus.networkQuality = VocNetworkQualityStatus.NA;
            statusCache.put(congestionKey, congStatus);
            publishStatus(congStatus, statusLevel, (int) roundTripDelay, "", publish);
            return;
        }
        else if (AnaUtils.getSDKContext(appContext) != AnaConstants.SDK_CTX_WEBEX_SDK && connectivityChecker.isConnected())
        {
            congStatus.networkQuality = VocNetworkQualityStatus.EXCELLENT;
            publishStatus(congStatus, statusLevel, (int) roundTripDelay, "", publish);
            return;
        }
        else if (!AnaUtils.isCongestionControlEnabledWifi(appContext) &&
                AnaUtils.isWifiConnected(appContext))
        {
            congStatus.networkQuality = VocNetworkQualityStatus.NA;
            publishStatus(congStatus, statusLevel, (int) roundTripDelay, "", publish);
            return;
        }

        // Thresholds are divided by 1000 before comparison with throughput, so a 1048576 default
        // becomes 1048 after integer division.
        final long THRESHOLD_HIGH = getHighThreshold(lastNetworkSubtype) / 1000;
        final long THRESHOLD_LOW = getLowThreshold(lastNetworkSubtype) / 1000;
        String network = AnaUtils.getNetworkGen(lastNetworkSubtype);

        RegressionFit fit = null;
        boolean probed = false;

        // Values already collected by the bit-rate calculator take precedence; probing runs only
        // when either average is missing (zero or negative).
        downloadSpeed = calculator.getAverageBitRate();
        roundTripDelay = calculator.getAverageRTT();

        if (downloadSpeed <= 0 || roundTripDelay <= 0)
        {

            ArrayList<Long> throughputSamples = new ArrayList<Long>(sampleCount);
            ArrayList<Long> timestamp = new ArrayList<Long>(sampleCount);
            int totalDownloadTime = 0;
            // Starts at 1 and is incremented after each division, so avgDownloadTime is the
            // running mean of positive durations: 120 then 80 gives 120, then 200/2 = 100.
            int durationSamples = 1;
            int avgDownloadTime = 0;
            // 3 means no cell-load verdict; a TCP probe may replace it with 0, 1 or 2 from the
            // server reply.
            int probeLevel = 3;
            int i = 0;

            for (; i < count; i++)
            {
                try
                {
                    String formattedPingUrl = buildProbeQuery();

                    if (method.equalsIgnoreCase("tcp"))
                    {
                        result = tcpProbe(formattedPingUrl);
                    }
                    else
                    {
                        result = httpProbe();
                    }

                    long throughput = result.throughput;
                    probeLevel = result.level;

                    if (result.duration > 0)
                    {
                        totalDownloadTime = (int) (totalDownloadTime + result.duration);
                        avgDownloadTime = totalDownloadTime / durationSamples;
                        durationSamples++;
                    }

                    // A throughput of 0 comes from a socket timeout in either probe. It publishes
                    // POOR at once, which can broadcast mid-run, and then continues with the next
                    // probe.
                    if (throughput == 0)
                    { // probe timed out
                        publishStatus(congStatus, VocNetworkQualityStatus.POOR, -1, AnaUtils.getNetworkGen(lastNetworkSubtype)
                                , publish);
                        statusLevel = VocNetworkQualityStatus.POOR;
                    }
                    else if (throughput > 0 && (i > 0 || count == 1))
                    {
                        throughputSamples.add(throughput);
                        //epoch
                        timestamp.add(System.currentTimeMillis() / 1000);

                        // History is updated only for a cell key already created by
                        // buildProbeQuery; once the list holds 30 values, the oldest is dropped
                        // before appending.
                        if (bitRateHistory.get(currentCellKey) != null)
                        {
                            LinkedList<Long> list = bitRateHistory.get(currentCellKey);
                            if (list.size() == 30) list.removeFirst();
                            list.addLast(throughput);
                        }

                        // A cell-load verdict from the server ends the run early and becomes the
                        // level; the regression step is then skipped because probeLevel is no
                        // longer 3.
                        if (probeLevel != 3)
                        {
                            statusLevel = probeLevel;
                            break;
                        }

                        // No sleep after the last probe, so a run of n probes waits n-1 gaps.
                        if (i + 1 < count) Thread.sleep(gap);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(logTag + ": hasCongestion(): ", ex);
                }
            }

            // i >= count means the loop was not broken by a cell-load verdict; at least one sample
            // is needed because RegressionFit divides by the sample count.
            if (probeLevel == 3 && i >= count && throughputSamples.size() > 0)
            {
                fit = new RegressionFit(throughputSamples, timestamp);

                if (bitRateHistory.get(currentCellKey) != null)
                {
                    long averageHistoryThroughput = averageOf(bitRateHistory.get(currentCellKey));
                    if (averageHistoryThroughput > 0)
                    {
                        // Percent change of this run's mean throughput against the cell's history
                        // mean, for example 400 against 500 gives -20.
                        slopePercentage = (100 * ((double) (fit.averageThroughput -
                                averageHistoryThroughput) / averageHistoryThroughput));
                    }
                }

                downloadSpeed = fit.averageThroughput;
            }

            // When probing ran, the reported delay is the mean probe duration, replacing the
            // calculator's value.
            roundTripDelay = avgDownloadTime;
            probed = true;
        }

        // If no throughput was obtained, the level set during probing (POOR after a timeout, the
        // cell-load level, or NA) is published unchanged.
        if (downloadSpeed > 0)
        {
            if (downloadSpeed >= THRESHOLD_HIGH)
            {
                statusLevel = VocNetworkQualityStatus.EXCELLENT;
            }
            else if (downloadSpeed > THRESHOLD_LOW)
            {
                // Readings taken from the calculator without probing go straight to GOOD in the
                // middle band; only freshly probed readings get the random and trend checks below.
                if (!probed)
                {
                    statusLevel = VocNetworkQualityStatus.GOOD;
                }
                else
                {
                    long deltaT = THRESHOLD_HIGH - downloadSpeed;
                    // Percent is how far below the high threshold the speed lies within the band:
                    // high 1000, low 500, speed 600 gives 400*100/500 = 80.
                    long percent = ((deltaT * 100)) / (THRESHOLD_HIGH - THRESHOLD_LOW);
                    int random = new Random().nextInt(100);

                    // The chance of POOR rises with percent: at 80 or more, any random value 0 to
                    // 40 (41 of 100) triggers it. Percent above 20 and below 40 never triggers,
                    // and 20 or less triggers only on 0.
                    if ((percent >= 80 && random <= 40) ||
                            (percent >= 60 && random <= 20) ||
                            (percent >= 40 && random <= 5) ||
                            (percent <= 20 && random == 0))
                    {
                        statusLevel = VocNetworkQualityStatus.POOR;
                    }
                    else
                    {
                        statusLevel = VocNetworkQualityStatus.GOOD;
                    }

                    if (statusLevel == VocNetworkQualityStatus.GOOD)
                    {
                        // Reads the previous published level before this run's publishStatus
                        // overwrites it.
                        int prevLevel = statusCache.get(congestionKey).networkQuality;
                        // A GOOD reading is downgraded when the previous level was POOR and
                        // throughput is below history, when it is more than 30 percent below
                        // history with a regression slope under -50, or when it is more than 60
                        // percent below with any falling slope.
                        boolean aboveThreshold = prevLevel == VocNetworkQualityStatus.POOR && slopePercentage < 0;
                        boolean lessThanThreshold = slopePercentage < -30 && fit.slope < -50;
                        boolean averageThreshold = slopePercentage < -60 && fit.slope < 0;

                        if (aboveThreshold || lessThanThreshold || averageThreshold)
                        {
                            statusLevel = VocNetworkQualityStatus.POOR;
                        }
                    }
                }
            }
            else
            {
                statusLevel = VocNetworkQualityStatus.POOR;
            }
        }

        //Update congestion status
        publishStatus(congStatus, statusLevel, (int) roundTripDelay, network, publish);
    }

    /**
     * Broadcasts only when publish is set and the level differs from the cached one, then fills
     * congStatus and stores it as the new cache entry. The comparison must run before the put, or
     * no change would ever be seen.
     */
    private void publishStatus(AnaNetworkQualityStatus congStatus, int statusLevel, int roundTripDelay,
            String network, boolean publish)
    {
        if (statusLevel != statusCache.get(congestionKey).networkQuality && publish)
        {
            Intent intent = AnaStatusHelper.createCongestionStatusIntent(appContext, statusLevel);
            appContext.sendBroadcast(intent);
        }

        congStatus.networkQuality = statusLevel;
        // Carries -1 when no delay was measured; the subtype and generation come from the
        // detector's last recorded state, not from the caller.
        congStatus.rtt = (int) roundTripDelay;
        congStatus.networkSubType = lastNetworkSubtype;
        congStatus.networkGen = network;
        congStatus.timeStamp = System.currentTimeMillis();
        statusCache.put(congestionKey, congStatus);

        Logger.dd("NetworkQualityStatus: " + congStatus.toString());
    }

    /**
     * Integer mean of the list; an empty list gives 0, which the caller treats as no usable
     * history.
     */
    private long averageOf(LinkedList<Long> list)
    {

        long average = 0;
        if (list.size() > 0)
        {
            for (Long time : list)
            {
                average = average + time;
            }
            average = average / list.size();
        }
        return average;
    }

    /**
     * The reply is comma-separated key=value tokens. A "Cellload" value at or above the configured
     * high threshold gives 2, at or below the low threshold gives 1 less, so 0, and a value in
     * between gives 1; with high 80 and low 40, "Cellload=55" gives 1. A missing, zero or negative
     * load leaves 3, and a non-numeric value throws NumberFormatException to the caller.
     */
    private int parseCongestionLevel(String response) throws NumberFormatException
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        long currentTs = cal.getTimeInMillis();
        int cellLoad = 3;

        if (response != null)
        {
            String[] components = response.split(",");

            for (String token : components)
            {
                if (token.startsWith("Cellload"))
                {
                    String[] innerCompnents = token.split("=");
                    int load = Integer.parseInt(innerCompnents[1]);

                    if (load > 0)
                    {
                        int cellLoadHigh = AnaUtils.getCongestionControlHighThreshold(appContext);
                        int cellLoadLow = AnaUtils.getCongestionControlLowThreshold(appContext);
                        if (load >= cellLoadHigh)
                        {
                            cellLoad = 2; // congested
                        }
                        else if (load <= cellLoadLow)
                        {
                            cellLoad = 0; // not congested
                        }
                        else if (load > cellLoadLow && load < cellLoadHigh)
                        {
                            cellLoad = 1; // may be congested
                        }
                    }
                }
                else if (token.startsWith("ServerTS"))
                {
                    String[] innerCompnents = token.split("=");
                    long serverTS = Long.parseLong(innerCompnents[1]);
                }
            }
        }

        return cellLoad;
    }

    // Probe implementation

    private final static class ProbeResult
    {
        /**
         * Defaults mean no verdict: -1 throughput and duration are ignored by measureCongestion,
         * and level -1 is not 3.
         */
        int level = -1;
        long throughput = -1;
        long duration = -1;

        ProbeResult()
        {
        }

        ProbeResult(int level, long throughput, long duration)
        {
            this.level = level;
            this.throughput = throughput;
            this.duration = duration;
        }
    }

    /**
     * Builds the comma-separated query sent over the TCP probe. As a side effect it updates
     * lastNetworkSubtype, currentCellKey and the history cache for the current cell, which the
     * HTTP probe's cell header and measureCongestion's history code both rely on.
     */
    private String buildProbeQuery()
    {
        StringBuilder qb = new StringBuilder();
        qb.append("Message=AVCQ,Vocid=" +
                AnaUtils.getVocId(appContext));

        try
        {
            TelephonyManager tm =
                    (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLoc = tm.getCellLocation();
            String ip = getLocalIp();

            // A null cell location, for example with no telephony permission or service, leaves
            // only the identifier and IP fields.
            if (cellLoc != null)
            {
                if (cellLoc instanceof GsmCellLocation)
                {
                    int cellId = ((GsmCellLocation) cellLoc).getCid();
                    // Negative ids mean the platform could not report them, so such fields are
                    // left out rather than sent as -1.
                    if (cellId > -1) qb.append(",Cellid=" + cellId);

                    int lac = ((GsmCellLocation) cellLoc).getLac();
                    if (lac > -1) qb.append(",Lac=" + lac);

                    lastNetworkSubtype = getActiveSubtype();
                    currentCellKey = cellId + "-" + lastNetworkSubtype;

                    // Creating an empty list here is what enables measureCongestion to start
                    // recording history for this cell.
                    if (bitRateHistory.get(currentCellKey) == null)
                    {
                        bitRateHistory.put(currentCellKey, new LinkedList<Long>());
                    }

                }
                else if (cellLoc instanceof CdmaCellLocation)
                {
                    int base = ((CdmaCellLocation) cellLoc).getBaseStationId();
                    if (base > -1) qb.append(",BaseId=" + base);

                    int lat = ((CdmaCellLocation) cellLoc).getBaseStationLatitude();
                    if (lat > -1) qb.append(",BaseLat=" + lat);

                    int lng = ((CdmaCellLocation) cellLoc).getBaseStationLongitude();
                    if (lng > -1) qb.append(",BaseLong=" + lng);

                    lastNetworkSubtype = getActiveSubtype();
                    currentCellKey = lng + "-" + lastNetworkSubtype;

                    if (bitRateHistory.get(currentCellKey) == null)
                    {
                        bitRateHistory.put(currentCellKey, new LinkedList<Long>());
                    }
                }
            }

            if (ip.length() > 0)
            {
                qb.append(",Ip=" + ip);
            }
        }
        catch (Exception ex)
        {
            // ignore
        }

        return qb.toString();
    }

    /**
     * Returns 0 when there is no active network; for Wi-Fi the platform subtype is also typically
     * 0.
     */
    private int getActiveSubtype()
    {
        int type = 0;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null)
        {
            type = activeNetwork.getSubtype();
        }

        return type;
    }

    /**
     * Walks every interface and address and keeps the last non-loopback one found, so on a
     * multi-homed device the result depends on enumeration order. An empty string means none was
     * found or the listing failed.
     */
    public String getLocalIp()
    {
        String ip = "";

        try
        {
            Enumeration<NetworkInterface> enumerationInt =
                    NetworkInterface.getNetworkInterfaces();

            while (enumerationInt.hasMoreElements())
            {
                NetworkInterface curInt = enumerationInt.nextElement();
                Enumeration<InetAddress> enumIpAddr = curInt.getInetAddresses();

                while (enumIpAddr.hasMoreElements())
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e)
        {
            Logger.e(logTag + ": " + e.toString());
        }

        return ip;
    }

    /**
     * Sends the query line and reads one reply line through the shared socket; the elapsed time
     * covers connecting if needed, the write, and the server's response. level stays 0 on failure,
     * and throughput is 0 on a timeout or -1 on other I/O errors.
     */
    private ProbeResult tcpProbe(String formattedPingUrl)
    {
        long avgTranfer = 0;
        int level = 0;
        int curSubtype = getActiveSubtype();

        String probeHost = AnaUtils.getCongestionControlServer(appContext);
        int port = AnaUtils.getCongestionControlPort(appContext);
        long gap = AnaUtils.getCongestionControlRetryInterval(appContext);

        long responseTime = 0;
        // Becomes the socket read timeout, but only when a new socket is opened.
        int timeout = getTestTimeout(getActiveSubtype());
        ConnectionHandler socketHandler = ConnectionHandler.getInstance();

        try
        {
            long start = System.currentTimeMillis();
            if (!socketHandler.sendRequest(probeHost, port, formattedPingUrl, timeout))
            {
                throw new IOException("probe connection failed");
            }
            String messageFromServer = socketHandler.readLine();
            // the server closed the connection without an answer
            if (messageFromServer == null)
            {
                throw new EOFException("probe connection closed");
            }
            long end = System.currentTimeMillis();
            responseTime = (end - start);
            level = parseCongestionLevel(messageFromServer);
            // Clamped to at least 1 ms because computeThroughputLimit divides by it.
            responseTime = responseTime <= 0 ? 1 : responseTime;
            int responseLength = messageFromServer.getBytes().length;

            // estimate throughput from the TCP socket buffer size
            avgTranfer = computeThroughputLimit("tcp", responseLength * 8 * 2,
                    responseTime, curSubtype);

        }
        catch (IOException se)
        {
            Logger.e(logTag + ": invokeTcpRequest(): ", se);
            avgTranfer = se instanceof java.net.SocketTimeoutException ? 0 : -1;
            // Dropping the socket after any I/O error makes the next probe connect afresh.
            socketHandler.closeConnection();
        }

        return new ProbeResult(level, avgTranfer, responseTime);
    }

    /**
     * Fetches the configured quality URL and derives throughput from the platform's sent and
     * received timestamp headers. Level is always 3 because HTTP replies carry no cell-load value.
     * Throughput is 0 on a socket timeout and -1 on any other failure.
     */
    private ProbeResult httpProbe()
    {
        InputStream is = null;
        long downloadSpeed = -1;
        long roundTripTime = -1;

        int curSubType = getActiveSubtype();
        String network = AnaUtils.getNetworkGen(curSubType);
        int timeout = getTestTimeout(curSubType);

        int returnLevel = 3;
        final String http = "http://";
        final String https = "https://";

        try
        {
            String method = AnaUtils.getNetworkQualityMethod(appContext);
            // fall back to plain HTTP if host verification failed before
            String prefix = sslHostVerified && !method.equals("http") ? https : http;
            Uri.Builder uriBuilder =
                    new Uri.Builder().encodedPath(prefix + AnaUtils.getNetworkQualityUri(
                            appContext));

            // add random echo parameter
            uriBuilder.appendQueryParameter("echo", echoToken);

            String url = uriBuilder.toString();


            URL probeUrl = new URL(url);
            long rxBytesStart = TrafficStats.getUidRxBytes(appContext.getApplicationInfo().uid);
            HttpURLConnection urlConnection = (HttpURLConnection) probeUrl.openConnection();

            // Inject VoC headers
            String vocHeaders = VocAccelerator.getInstance().getHeaderString(false);

            if (!TextUtils.isEmpty(vocHeaders))
            {
                urlConnection.setRequestProperty("Akamai-Mobile-Connectivity", vocHeaders);
            }

            if (!TextUtils.isEmpty(VocAccelerator.sPackageName))
            {
                urlConnection.setRequestProperty("Akamai-Referrer",
                        VocAccelerator.sPackageName);
            }

            // mark SDK requests and turn off logging for them
            if (urlConnection instanceof AkaSURLConnection ||
                    urlConnection instanceof AkaURLConnection)
            {
                urlConnection.setRequestProperty("x-akamai-log", "false");
                urlConnection.setRequestProperty("x-user-type", "sdk");
            }

            if (urlConnection instanceof HttpsURLConnection)
            { // HTTPS only headers
                // The cell header is sent only over HTTPS and only after buildProbeQuery has set a
                // cell key; the carrier name is prefixed when available.
                if (!TextUtils.isEmpty(currentCellKey))
                {
                    String carrier = AnaUtils.getCarrier(appContext);

                    String cellKey = TextUtils.isEmpty(carrier) ? currentCellKey :
                            carrier + "/" + currentCellKey;

                    urlConnection.setRequestProperty("Akamai-Cell-Info", cellKey);
                }

                // Created once and reused; it accepts the certificate if the default verifier
                // passes for either the requested host or one fixed alternate host name, and
                // records the outcome in sslHostVerified.
                if (hostnameVerifier == null)
                {
                    hostnameVerifier = new HostnameVerifier()
                    {

                        @Override
                        public boolean verify(String hostname, SSLSession session)
                        {
                            sslHostVerified = HttpsURLConnection.getDefaultHostnameVerifier().
                                    verify(hostname, session) ||
                                    HttpsURLConnection.getDefaultHostnameVerifier().
                                            verify("a248.e.akamai.net", session);
                            return sslHostVerified;
                        }
                    };
                }

                ((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
            }

            // Only the read timeout is set; the connect timeout stays at the connection's default.
            urlConnection.setReadTimeout(timeout);
            urlConnection.setUseCaches(false);

            int responseCode = urlConnection.getResponseCode();
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();

            // Only 200 and 204 count as success; anything else records the code and time in SDK
            // preferences and returns with no measurement.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode !=
                    HttpURLConnection.HTTP_NO_CONTENT)
            {
                editor.putInt("last_ping_fail_ec", responseCode);
                long now = System.currentTimeMillis();
                editor.putLong("last_ping_fail_ts", now);
                editor.apply();

                return new ProbeResult(3, -1, -1);
            }

            is = new BufferedInputStream(urlConnection.getInputStream());

            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            int totalRead = 0;

            // The body is read to the end only to count bytes; its content is not used.
            while ((bytesRead = is.read(buffer)) != -1)
            {
                totalRead += bytesRead;
            }

            long nanoTimeEnd = System.nanoTime();

            String sentTimeStr = urlConnection.getHeaderField("X-Android-Sent-Millis");
            String receivedTimeStr = urlConnection.getHeaderField("X-Android-Received-Millis");

            // If either timestamp header is absent, parseLong throws and the generic catch leaves
            // both results at -1.
            long sentTime = Long.parseLong(sentTimeStr);
            long receivedTime = Long.parseLong(receivedTimeStr);
            long rxBytesEnd = TrafficStats.getUidRxBytes(appContext.getApplicationInfo().uid);

            roundTripTime = (receivedTime - sentTime); // ms
            // The byte count is passed as the bits argument, but the result depends only on the
            // buffer size and the delay; a zero delay would throw ArithmeticException and be
            // treated as no measurement.
            downloadSpeed = computeThroughputLimit("htp", totalRead, roundTripTime, curSubType);
            try
            { //clean up status
                // A successful probe clears any failure recorded earlier; a failure to write the
                // preferences is ignored.
                editor.remove("last_ping_fail_ec");
                editor.remove("last_ping_fail_ts");
                editor.apply();
            }
            catch (Exception ex)
            {
            }
        }
        catch (ClientProtocolException e)
        {
            // no measurement
        }
        catch (IOException ie)
        {
            // ClientProtocolException, itself an IOException, is caught above and leaves the -1
            // defaults; other I/O errors reach here.
            downloadSpeed = ie instanceof SocketTimeoutException ? 0 : -1;
        }
        catch (Exception ex)
        {
            // no measurement
            roundTripTime = -1;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                }
            }
        }

        return new ProbeResult(returnLevel, downloadSpeed, roundTripTime);
    }

    /**
     * Approximates throughput as buffer size divided by delay: the smaller of the generation
     * default and the first system buffer value, divided by roundTripDelay. With a 511104 default,
     * a first value of 32768 and 100 ms, the result is 327. The type and totalBits arguments do
     * not enter the result, and a zero delay throws ArithmeticException.
     */
    public long computeThroughputLimit(String type, long totalBits, long roundTripDelay,
            int curSubtype)
    {
        long calcBandwidth = 0;

        // The default comes from the active subtype, not from the curSubtype argument.
        long avgTcpBufferSize = getDefaultBufferSize(getActiveSubtype());
        Long[] bufferValue = getTcpBufferSizes();

        // Choose the lowest buffer size value between the minimum and default settings
        if (bufferValue.length > 0)
        {
            if (bufferValue[0] < avgTcpBufferSize)
                avgTcpBufferSize = bufferValue[0];
        }

        calcBandwidth = avgTcpBufferSize / roundTripDelay;

        return calcBandwidth;
    }

    /**
     * Builds a string of len digits, each from nextInt(9).
     */
    static String randomDigits(int len)
    {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < len; i++)
        {
            sb.append(r.nextInt(9));
        }

        return sb.toString();
    }

    /*
     * Linear regression, gives a linear best fit of the results
     */
    private class RegressionFit
    {
        private int sampleCount;
        private ArrayList<Long> throughputList;
        private ArrayList<Long> timeList;
        private long sumTimes;
        private long sumThroughput;
        private long sumThroughputTimes;
        private long sumSquaredTimes;
        public long averageThroughput;
        public double slope;
        public double intercept;
        public double predictedFirst;
        public double predictedLast;

        public RegressionFit(ArrayList<Long> throughputs, ArrayList<Long> timestamps)
        {
            this.throughputList = throughputs;
            this.timeList = timestamps;
            compute();
        }

        private void compute()
        {

            sampleCount = throughputList.size();
            long sumThroughputPerRequest = 0;

            for (Long throughput : throughputList)
            {
                sumThroughputPerRequest += throughput;
            }

            // Integer division, so samples 10 and 15 give an average of 12.
            averageThroughput = sumThroughputPerRequest / sampleCount;
            sumThroughput = sumThroughputPerRequest;
            long tmstamp = 0;
            for (Long ts : timeList)
            {
                tmstamp += ts;
            }

            sumTimes = tmstamp;

            sumSquaredTimes = 0;
            sumThroughputTimes = 0;
            for (int k = 0; k < sampleCount; k++)
            {
                sumThroughputTimes += (timeList.get(k) * throughputList.get(k));
                sumSquaredTimes += (timeList.get(k) * timeList.get(k));
            }

            slope = computeSlope();
            intercept = computeIntercept();
            predictedFirst = predictFirst();
            predictedLast = predictLast();
        }

        /**
         * slope = (n*Σxy - Σx*Σy) / (n*Σx² - (Σx)²). For times 100 and 101 with throughputs 10 and
         * 20: (2*3020 - 201*30) / (2*20201 - 201²) = 10/1 = 10. When every sample shares the same
         * second, the denominator is 0 and slope keeps its prior value, 0 on first use.
         */
        private double computeSlope()
        {

            try
            {
                double numerator = sampleCount * sumThroughputTimes - sumTimes * sumThroughput;
                double denom = (sampleCount) * sumSquaredTimes - sumTimes * sumTimes;

                if (denom > 0)
                {
                    slope = (numerator / denom);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return slope;
        }

        /**
         * Must run after the slope is set; for the example above it gives (30 - 10*201)/2 = -990.
         */
        private double computeIntercept()
        {
            return (sumThroughput - (slope * sumTimes)) / (double) sampleCount;
        }

        /**
         * For the two-point example this gives 10*100 - 990 = 10, matching the first sample.
         */
        private double predictFirst()
        {
            return (slope * timeList.get(0)) + intercept;
        }

        private double predictLast()
        {
            return (slope * timeList.get(sampleCount - 1)) + intercept;
        }
    }

    /**
     * Generation strings are checked in the order 2g, 3g, 3.5g, 4g by substring on lower case;
     * anything else, including Wi-Fi, keeps the 1048576 default. The caller divides the result by
     * 1000.
     */
    private long getHighThreshold(int subType)
    {
        String curNetworkType = AnaUtils.getNetworkGen(subType);
        long value = 1048576;

        if (curNetworkType.toLowerCase().contains("2g"))
        {
            value = AnaUtils.getEDGECongHighThreshold(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("3g"))
        {
            value = AnaUtils.get3GCongHighThreshold(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("3.5g"))
        {
            value = AnaUtils.getHSPACongHighThreshold(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("4g"))
        {
            value = AnaUtils.getLTECongHighThreshold(appContext);
        }

        return value;
    }

    /**
     * Same lookup order as the high threshold, with a 524288 default.
     */
    private long getLowThreshold(int subType)
    {
        String curNetworkType = AnaUtils.getNetworkGen(subType);
        long value = 524288;

        if (curNetworkType.toLowerCase().contains("2g"))
        {
            value = AnaUtils.getEDGECongLowThreshold(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("3g"))
        {
            value = AnaUtils.get3GCongLowThreshold(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("3.5g"))
        {
            value = AnaUtils.getHSPACongLowThreshold(appContext);
        }
        else if (curNetworkType.toLowerCase().contains("4g"))
        {
            value = AnaUtils.getLTECongLowThreshold(appContext);
        }

        return value;
    }

    /**
     * Returns three values, each read from the system and multiplied by 8, or three copies of the
     * generation default when none can be read. The result is cached per subtype even when
     * defaults were used, so a later successful read for that subtype never happens.
     */
    private Long[] getTcpBufferSizes()
    {
        long value;
        int curSubType = getActiveSubtype();
        String property = "";
        String cacheKey = Integer.toString(curSubType);

        if (tcpBufferCache.containsKey(cacheKey))
        {
            return tcpBufferCache.get(cacheKey);
        }

        value = getDefaultBufferSize(curSubType);

        Long[] buffer = new Long[]{value, value, value};

        // From API 21, the values come from the LinkProperties of a connected network with the
        // same type as the active one, read through reflection because the getter is not public
        // API.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();

            if (activeInfo != null && activeInfo.isConnected())
            {
                Network[] networks = connectivityManager.getAllNetworks();
                NetworkInfo networkInfo;
                for (Network network : networks)
                {
                    networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == activeInfo.getType()
                            && networkInfo.isConnected())
                    {
                        // found active network
                        LinkProperties prop = connectivityManager.getLinkProperties(network);

                        try
                        {
                            Method getTcpBuffersMethod =
                                    prop.getClass().getMethod("getTcpBufferSizes", (Class[]) null);

                            String tcpBufferString = (String) getTcpBuffersMethod.invoke
                                    (prop, (Object[]) null);


                            // An empty value stops the search and keeps the defaults.
                            if (TextUtils.isEmpty(tcpBufferString))
                            {
                                break;
                            }

                            String[] values = tcpBufferString.split(",");

                            if (values.length > 0)
                            {

                                // Assumes at least three comma-separated values; fewer throw
                                // inside the try, which logs and keeps whatever entries were
                                // already replaced.
                                buffer[0] = Long.parseLong(values[0]) * 8;
                                buffer[1] = Long.parseLong(values[1]) * 8;
                                buffer[2] = Long.parseLong(values[2]) * 8;
                            }
                        }
                        catch (Exception ex)
                        {
                            Logger.d(logTag + ": getTcpBufferSize(): " + ex);
                        }
                        // Only the first matching network is examined, whether or not its value
                        // could be read.
                        break;
                    }
                }
            }

        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            if (AnaUtils.isWifiConnected(appContext))
            {
                property = "net.tcp.buffersize.wifi";
            }
            else if (AnaUtils.isCellularConnected(appContext))
            {
                property = AnaUtils.getTcpBufferProperty(curSubType);
            }

            if (!TextUtils.isEmpty(property))
            {
                try
                {
                    String tcpBufferString = AnaUtils.getProperty(property);

                    if (!TextUtils.isEmpty(tcpBufferString))
                    {
                        String[] values = tcpBufferString.split(",");

                        if (values.length > 0)
                        {
                            buffer[0] = Long.parseLong(values[0]) * 8;
                            buffer[1] = Long.parseLong(values[1]) * 8;
                            buffer[2] = Long.parseLong(values[2]) * 8;
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.d(logTag + ": getTcpBufferSize(): " + ex);
                }
            }
        }

        tcpBufferCache.put(cacheKey, buffer);

        return buffer;
    }

    /**
     * Per-generation default buffer size: 511104 for 4G, 255552 for 3.5G, 127776 for 3G, and 63888
     * for 2G or any other generation. An unknown subtype gives 511104 on Wi-Fi and 63888
     * otherwise.
     */
    private long getDefaultBufferSize(int curSubType)
    {
        long value = 511104;

        if (curSubType != TelephonyManager.NETWORK_TYPE_UNKNOWN)
        {
            // The generation is taken from the active subtype, not the argument; the argument only
            // selects the unknown branch.
            String curNetworkType = AnaUtils.getNetworkGen(getActiveSubtype());

            if (!curNetworkType.equalsIgnoreCase("4g"))
            {
                value = 63888;
            }

            if (curNetworkType.equalsIgnoreCase("3.5g"))
            {
                value = 255552;
            }

            if (curNetworkType.equalsIgnoreCase("3g"))
            {
                value = 127776;
            }

            // 2G skips this return and reaches the final 63888, the same value already set above.
            if (!curNetworkType.equalsIgnoreCase("2g"))
            {
                return value;
            }
        }
        else if (AnaUtils.isWifiConnected(appContext))
        {
            return value;
        }

        return 63888;
    }

    /**
     * Holds one socket shared by all TCP probes across calls. It is opened on demand and reused
     * while still connected, and closed only by closeConnection. openConnection and
     * closeConnection are synchronized; sendRequest and readLine are not.
     */
    private static class ConnectionHandler
    {
        private static ConnectionHandler instance;

        private Socket socket = null;
        private DataOutputStream outStream = null;
        private BufferedReader inStream = null;
        private final String logTag = "ConnectionHandler";

        private ConnectionHandler()
        {
        }

        public static synchronized ConnectionHandler getInstance()
        {
            if (instance == null)
            {
                instance = new ConnectionHandler();
            }
            return instance;
        }

        /**
         * Returns false without writing if the socket cannot be opened. writeBytes sends the low
         * byte of each char, and the newline marks the end of the message for a line-based reply.
         */
        public boolean sendRequest(String host, int port, String message, int timeout) throws IOException
        {
            if (!openConnection(host, port, timeout))
                return false;
            outStream.writeBytes(message + "\n");
            return true;
        }

        /**
         * Blocks until a full line arrives, the peer closes (null), or the socket timeout fires
         * with SocketTimeoutException.
         */
        public String readLine() throws IOException
        {
            return inStream.readLine();
        }

        /**
         * Also resets all three fields to null when the socket was already null, so the next
         * openConnection always creates a new socket.
         */
        public synchronized void closeConnection()
        {
            if (socket != null)
            {
                try
                {
                    inStream.close();
                    outStream.close();
                    socket.close();
                }
                catch (IOException e)
                {
                    Logger.e(logTag + ": forceNewSocketCreation(): ", e);
                }
            }
            inStream = null;
            outStream = null;
            socket = null;
        }

        /**
         * Returns true when a usable socket already exists; a new socket gets the given timeout,
         * and a reused one keeps the timeout from when it was opened.
         */
        public synchronized boolean openConnection(String host, int port, int timeout)
        {
            try
            {
                if (needsReconnect())
                {
                    socket = new Socket(host, port);
                    socket.setSoTimeout(timeout);
                    outStream = new DataOutputStream(socket.getOutputStream());
                    inStream = new BufferedReader(
                            new InputStreamReader(
                                    socket.getInputStream()));

                }

                return true;
            }
            catch (IOException e)
            {
                Logger.e(logTag + ": openConnection(): ", e);
                return false;
            }
        }

        /**
         * Socket.isConnected stays true once a connection was made, even after the peer closes, so
         * an existing connected socket is reused. Only an unconnected socket is closed here before
         * reconnecting.
         */
        private boolean needsReconnect() throws IOException
        {
            boolean reconnect = true;
            if (socket != null)
            {
                if (!socket.isConnected())
                {
                    inStream.close();
                    outStream.close();
                    socket.close();
                }
                else
                {
                    reconnect = false;
                }
            }
            return reconnect;
        }
    }

}
