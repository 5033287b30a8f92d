/*
 * Downloads a DASH presentation over HTTP, parses the manifest into a tree of DashNode wrappers
 * rooted at an Mpd, and turns each Representation into download tasks; each task gets the DOM
 * attribute or element that names its file in the manifest. transformManifestFile runs the fixed
 * order: fetch and parse, build every task, run them one by one, then serialize the changed DOM as
 * the local manifest and write PSSH data to a sidecar file. Tasks report back through
 * recordFailure, isRunning, addPsshData and downloadFile, which opens requests through connect.
 * stopDownload clears the volatile running flag and disconnects the request in progress, so
 * another thread can cancel.
 */
package com.akamai.android.sdk.internal.dash;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.dash.drm.VocFragmentedMp4Parser;
import com.akamai.android.sdk.internal.dash.util.UriUtil;
import com.akamai.android.sdk.internal.dash.util.UrlTemplate;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Downloads a DASH presentation for offline use: it fetches the MPD, downloads the init files and
 * segments, rewrites the manifest to the local files and collects PSSH data.
 */
public class DashManifestTransformer {

    /**
     * Namespace of the pssh child of a ContentProtection; lookup by namespace works only because
     * the parser is namespace aware.
     */
    private static final String CENC_NAMESPACE = "urn:mpeg:cenc:2013";

    /**
     * Billing headers.
     */
    HashMap<String, String> headers;
    /**
     * Request headers.
     */
    HashMap<String, String> extraHeaders;
    AnaFeedItem feedItem;
    /**
     * Null until transformManifestFile parses the manifest, so addPsshData must not be called
     * before that.
     */
    Mpd mpd;
    /**
     * Long.MAX_VALUE when there is no duration cap.
     */
    long maxDurationMs;

    private Context context;
    private String manifestUrl;
    /**
     * Cleared only by stopDownload; connect, the copy loop in downloadFile and the check after the
     * task loop all read it.
     */
    private volatile boolean running = true;
    /**
     * Most recent connection opened by connect, kept so that stopDownload can abort it.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set only through recordFailure and never cleared.
     */
    private boolean failed = false;
    private String failureCause;
    private int httpErrorCode = 0;
    /**
     * Milliseconds until the first response code; connect sets it only while it is still 0 or
     * less.
     */
    private long ttfb = 0;

    public DashManifestTransformer(Context context, int maxDurationSec) {
        this.context = context;
        // Multiplying by a long avoids int overflow; 90 gives 90000 ms, while 0 or a negative
        // value means no cap.
        this.maxDurationMs = maxDurationSec > 0 ? maxDurationSec * 1000L : Long.MAX_VALUE;
    }

    /**
     * Blocks until the download has finished, failed or been stopped. The rewritten MPD and the
     * _dash.meta file are written only when every task succeeded.
     */
    public void transformManifestFile(AnaFeedItem feedItem, String url, HashMap<String, String> billingHeaders,
                                      HashMap<String, String> requestHeaders, boolean keepFile) {
        this.feedItem = feedItem;
        this.manifestUrl = url;
        this.headers = billingHeaders;
        this.extraHeaders = requestHeaders;
        try {
            Document document;
            // rangeStart 0 with rangeEnd -1 makes connect send no Range header, so the whole
            // manifest is fetched.
            HttpURLConnection mpdConnection = connect(url, 0, -1, headers, extraHeaders);
            try {
                int responseCode = mpdConnection.getResponseCode();
                // A status of 400 or more stops everything before parsing and keeps the code for
                // getHttpErrorCode.
                if (responseCode >= 400) {
                    httpErrorCode = responseCode;
                    recordFailure("HTTP " + responseCode + " for " + url);
                    return;
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Required: parseChildren switches on getLocalName, which is null on nodes built
                // without namespace support, and writeDashMeta finds pssh by namespace.
                factory.setNamespaceAware(true);
                document = factory.newDocumentBuilder().parse(mpdConnection.getInputStream());
            } finally {
                // Runs whether parsing succeeded or threw, so the manifest connection is always
                // released.
                mpdConnection.disconnect();
            }

            Element root = document.getDocumentElement();
            mpd = new Mpd(root, null);
            // An absent duration is stored as 0.
            mpd.setMediaPresentationDuration(parseDurationMs(root.getAttribute("mediaPresentationDuration")));
            parseChildren(root, mpd);

            // All tasks are built before any runs, since running rewrites the nodes they read.
            ArrayList<Object> tasks = new ArrayList<Object>();
            for (Period period : mpd.getPeriods()) {
                for (AdaptationSet set : period.getAdaptationSets()) {
                    for (RepresentationElement representation : set.getRepresentations()) {
                        addTasks(tasks, period, representation);
                    }
                }
            }

            for (Object task : tasks) {
                // Tasks run in order on the calling thread: by period, adaptation set and
                // representation, each representation's init file before its segments.
                boolean taskOk = task instanceof MediaFileTask
                        ? ((MediaFileTask) task).run() : ((MediaSegmentTask) task).run();
                if (!taskOk) {
                    // A task may already have recorded a more specific cause, such as an HTTP
                    // code; the generic cause is used only when none was.
                    if (!failed) {
                        recordFailure("DASH task failed");
                    }
                    return;
                }
            }
            // After a stop, neither the rewritten manifest nor the meta file is written.
            if (!isRunning()) {
                return;
            }
            String mediaPath = VocUtils.getMediaPath(context, this.feedItem);
            // The serialized DOM includes every attribute the tasks changed and is written under
            // the feed item's video file name in its media directory.
            OutputStream out = new FileOutputStream(mediaPath + feedItem.getVideoFileName());
            try {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            } finally {
                out.close();
            }
            // Sidecar name is the local manifest name plus "_dash.meta".
            writeDashMeta(mediaPath + feedItem.getVideoFileName() + "_dash.meta");
        } catch (Exception e) {
            Logger.e("DashManifestTransformer: transform failed for " + url, e);
            recordFailure(e.toString());
        }
    }

    /**
     * Builds the tree under the element. Segment info and BaseURL objects register themselves
     * with their parent.
     */
    private void parseChildren(Node parentNode, DashNode parent) throws Exception {
        // Only direct children are visited; deeper elements are reached by recursing with the new
        // wrapper as parent, so each wrapper's parent is the wrapper of its enclosing element.
        for (Node child = parentNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) child;
            // Unlisted elements hit the default case and their whole subtree is skipped, since
            // only the recursing cases descend further.
            switch (element.getLocalName()) {
                case "BaseURL":
                    new BaseUrlElement(element, parent);
                    break;
                case "Period":
                    Period period = new Period(element, parent);
                    period.setStart(parseDurationMs(element.getAttribute("start")));
                    // Periods are collected on the Mpd itself, whatever their parent.
                    mpd.getPeriods().add(period);
                    parseChildren(element, period);
                    break;
                case "AdaptationSet":
                    AdaptationSet set = new AdaptationSet(element, parent);
                    // An absent mimeType gives the empty string, as DOM getAttribute returns for
                    // missing attributes.
                    set.setMimeType(element.getAttribute("mimeType"));
                    ((Period) parent).getAdaptationSets().add(set);
                    parseChildren(element, set);
                    break;
                case "Representation":
                    RepresentationElement representation = new RepresentationElement(element, parent);
                    ((AdaptationSet) parent).getRepresentations().add(representation);
                    parseChildren(element, representation);
                    break;
                case "SegmentTemplate":
                    SegmentTemplate template = new SegmentTemplate(element, parent);
                    template.setMediaTemplate(element.getAttribute("media"));
                    template.setInitializationTemplate(element.getAttribute("initialization"));
                    // Defaults are timescale 1, startNumber 1 and duration 0; addTasks computes a
                    // segment count only when the duration is above 0.
                    template.setTimescale(getLong(element, "timescale", 1));
                    template.setStartNumber((int) getLong(element, "startNumber", 1));
                    template.setDuration(getLong(element, "duration", 0));
                    parseChildren(element, template);
                    break;
                case "SegmentList":
                    SegmentList list = new SegmentList(element, parent);
                    list.setTimescale(getLong(element, "timescale", 1));
                    list.setStartNumber((int) getLong(element, "startNumber", 1));
                    list.setPresentationTimeOffset(getLong(element, "presentationTimeOffset", 0));
                    parseChildren(element, list);
                    break;
                case "SegmentTimeline":
                    // Attached to its template or list as a property, not registered as a segment
                    // base.
                    SegmentTimelineElement timeline = parseTimeline(element, parent);
                    if (parent instanceof SegmentTemplate) {
                        ((SegmentTemplate) parent).setSegmentTimeline(timeline);
                    } else {
                        ((SegmentList) parent).setSegmentTimeline(timeline);
                    }
                    break;
                case "Initialization":
                    // An Initialization under a SegmentTemplate is ignored; templates use their
                    // initialization attribute instead.
                    if (parent instanceof SegmentList) {
                        ((SegmentList) parent).setInitialization(new InitializationElement(element, parent));
                    }
                    break;
                case "SegmentURL":
                    ((SegmentList) parent).getSegmentUrls().add(new SegmentUrlElement(element, parent));
                    break;
                case "ContentProtection":
                    // Keys are lower-cased scheme ids, so the lookup in writeDashMeta ignores the
                    // manifest's letter case as long as the key it builds is lower case.
                    mpd.protectionMap.put(element.getAttribute("schemeIdUri").toLowerCase(Locale.US),
                            new ContentProtectionElement(element, parent));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the S entries: r repeats give r + 1 entries, and a missing t follows on from the
     * previous entry.
     */
    private static SegmentTimelineElement parseTimeline(Element element, DashNode parent) {
        SegmentTimelineElement timeline = new SegmentTimelineElement(element, parent);
        // Starts at 0, so a first S without t begins at time 0.
        long time = 0;
        // Matches S elements at any depth below the timeline, in any namespace, in document order.
        NodeList entries = element.getElementsByTagNameNS("*", "S");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            // With t absent, time keeps the end of the previous entry.
            time = getLong(entry, "t", time);
            long duration = getLong(entry, "d", 0);
            // Example: t=0 d=2000 r=2 adds entries at 0, 2000 and 4000, leaving time at 6000 for
            // the next S; a negative r adds no entry.
            for (long repeat = getLong(entry, "r", 0); repeat >= 0; repeat--) {
                timeline.getEntries().add(new SegmentTimelineElement.Entry(time, duration));
                time += duration;
            }
        }
        return timeline;
    }

    /**
     * Adds the init and segment tasks of one representation. An inherited template is first
     * copied under the representation, so its attribute rewrites stay its own.
     */
    private void addTasks(ArrayList<Object> tasks, Period period, RepresentationElement representation) {
        // References of this representation's init file and segments are resolved against this
        // URL.
        String baseUrl = resolveBaseUrl(representation);
        // When both a template and a list are found, the template is used and the list ignored.
        SegmentTemplate template = (SegmentTemplate) DashUtil.findAncestor(representation, SegmentTemplate.class);
        SegmentList list = (SegmentList) DashUtil.findAncestor(representation, SegmentList.class);
        if (template != null) {
            // Copies only a template inherited from an ancestor; the clone joins both the DOM and
            // the wrapper tree, so rewriting its media and initialization attributes leaves the
            // template that sibling representations use unchanged.
            if (representation.getSegmentBase(SegmentTemplate.class) == null) {
                Node copy = template.getNode().cloneNode(true);
                representation.getNode().appendChild(copy);
                template = template.cloneWithParent(copy, representation);
            }
            Element element = (Element) template.getNode();
            if (!TextUtils.isEmpty(template.getInitializationTemplate())) {
                MediaFileTask initTask = new MediaFileTask(context, this, feedItem);
                // Example: "$RepresentationID$/init.mp4" with id "v1" expands to "v1/init.mp4",
                // which is then resolved against the base URL.
                initTask.url = UriUtil.resolve(baseUrl, UrlTemplate.compile(template.getInitializationTemplate())
                        .buildUri(representation.getId(), 0, representation.getBandwidth(), 0));
                initTask.node = element.getAttributeNode("initialization");
                initTask.representation = representation;
                // A missing init file fails the whole download instead of being skipped.
                initTask.failOnMissing = true;
                tasks.add(initTask);
            }
            MediaSegmentTask segmentTask = new MediaSegmentTask(context, this, feedItem.getVideoFileName());
            segmentTask.mediaTemplate = template.getMediaTemplate();
            segmentTask.baseUrl = baseUrl;
            segmentTask.node = element.getAttributeNode("media");
            segmentTask.representation = representation;
            segmentTask.timeline = template.getSegmentTimeline();
            segmentTask.startNumber = template.getStartNumber();
            // Multiplying before dividing keeps precision: duration 96000 at timescale 48000 gives
            // 2000 ms.
            segmentTask.segmentDuration = template.getDuration() * 1000 / template.getTimescale();
            if (segmentTask.segmentDuration > 0) {
                // Rounds up so a final partial segment is included: a 600500 ms period with 2000
                // ms segments gives ceil(300.25) = 301.
                segmentTask.segmentCount = (int) Math.ceil(DashUtil.getPeriodDurationMs(mpd, period)
                        / (double) segmentTask.segmentDuration);
            }
            tasks.add(segmentTask);
        } else if (list != null) {
            // The init file is not numbered; each SegmentURL is numbered by its index in the list.
            if (list.getInitialization() != null) {
                tasks.add(createFileTask(baseUrl, (Element) list.getInitialization().getNode(),
                        "sourceURL", "range", representation, false, 0));
            }
            for (int i = 0; i < list.getSegmentUrls().size(); i++) {
                tasks.add(createFileTask(baseUrl, (Element) list.getSegmentUrls().get(i).getNode(),
                        "media", "mediaRange", representation, true, i));
            }
        } else if (representation.getSegmentBase(BaseUrlElement.class) != null) {
            MediaFileTask fileTask = new MediaFileTask(context, this, feedItem);
            fileTask.url = baseUrl;
            fileTask.node = representation.getSegmentBase(BaseUrlElement.class).getNode();
            fileTask.representation = representation;
            fileTask.failOnMissing = true;
            tasks.add(fileTask);
        }
    }

    /**
     * A task for one file of a SegmentList. The local file holds only the range, so the range
     * attribute is dropped; a missing URL attribute (the file is the base URL) is added so it can
     * be pointed at the local file.
     */
    private MediaFileTask createFileTask(String baseUrl, Element element, String urlAttribute, String rangeAttribute,
                                         RepresentationElement representation, boolean numbered, int index) {
        MediaFileTask task = new MediaFileTask(context, this, feedItem);
        String reference = element.getAttribute(urlAttribute);
        // An empty reference means the file is the base URL itself.
        task.url = TextUtils.isEmpty(reference) ? baseUrl : UriUtil.resolve(baseUrl, reference);
        // Setting the attribute to its own value creates it when missing, so getAttributeNode
        // below never returns null.
        element.setAttribute(urlAttribute, reference);
        task.node = element.getAttributeNode(urlAttribute);
        String range = element.getAttribute(rangeAttribute);
        if (!TextUtils.isEmpty(range)) {
            // Example: "0-863" gives rangeStart 0 and rangeEnd 863.
            String[] bounds = range.split("-");
            task.rangeStart = Long.parseLong(bounds[0].trim());
            task.rangeEnd = Long.parseLong(bounds[1].trim());
            // Dropped because the local file holds only those bytes.
            element.removeAttribute(rangeAttribute);
        }
        task.representation = representation;
        task.numbered = numbered;
        task.segmentIndex = index;
        task.failOnMissing = true;
        return task;
    }

    /**
     * Resolves the nearest BaseURL against the BaseURLs above it and finally the manifest URL.
     */
    private String resolveBaseUrl(DashNode node) {
        // baseUrl.getParent() is the holder the BaseURL registered with; recursing from that
        // holder's parent looks only at BaseURLs higher up, and the chain ends at the manifest
        // URL.
        BaseUrlElement baseUrl = (BaseUrlElement) DashUtil.findAncestor(node, BaseUrlElement.class);
        if (baseUrl == null) {
            return manifestUrl;
        }
        String parentUrl = resolveBaseUrl(baseUrl.getParent().getParent());
        return DashUtil.resolveUrl(DashUtil.getBaseUrlOrDefault(node, parentUrl), parentUrl);
    }

    /**
     * Writes the Widevine pssh boxes found in the init segments, or else the one in the MPD's
     * Widevine ContentProtection, as one "PSSH:" line of comma-separated Base64.
     */
    private void writeDashMeta(String path) throws IOException {
        // Drops boxes repeated across init segments while keeping first-seen order.
        LinkedHashSet<String> psshBoxes = new LinkedHashSet<String>();
        for (VocFragmentedMp4Parser.UUIDPSSHDataPair pair : mpd.psshDataPairs) {
            if (AnaFeedItem.WIDEVINE_UUID.equals(pair.uuid)) {
                psshBoxes.add(Base64.encodeToString(pair.data, Base64.NO_WRAP));
            }
        }
        ContentProtectionElement widevine = mpd.protectionMap.get("urn:uuid:" + AnaFeedItem.WIDEVINE_UUID);
        // The manifest's pssh is only a fallback when no init segment supplied one for that system
        // id; only the first pssh element is used, and its text is taken as already Base64.
        if (psshBoxes.isEmpty() && widevine != null) {
            NodeList pssh = ((Element) widevine.getNode()).getElementsByTagNameNS(CENC_NAMESPACE, "pssh");
            if (pssh.getLength() > 0) {
                psshBoxes.add(pssh.item(0).getTextContent().trim());
            }
        }
        // With no pssh data at all, no meta file is created.
        if (!psshBoxes.isEmpty()) {
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(("PSSH:" + TextUtils.join(",", psshBoxes) + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    private static long getLong(Element element, String name, long defaultValue) {
        // A non-numeric value throws NumberFormatException, which transformManifestFile records as
        // a failure.
        return element.hasAttribute(name) ? Long.parseLong(element.getAttribute(name)) : defaultValue;
    }

    /**
     * An ISO-8601 duration such as PT1M30.5S in milliseconds; 0 when absent.
     */
    private static long parseDurationMs(String value) throws Exception {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        // Measuring from the epoch date fixes the length of day, month or year fields; P1D gives
        // 86400000.
        return DatatypeFactory.newInstance().newDuration(value).getTimeInMillis(new Date(0));
    }

    public long getTTFB() {
        return ttfb;
    }

    public boolean isDownloadFailed() {
        return failed;
    }

    public String getDownloadFailureCause() {
        return failureCause;
    }

    /**
     * Greater than 0 only after an HTTP error.
     */
    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    /**
     * Stops the task loop and aborts the request in progress.
     */
    public void stopDownload() {
        // The flag is cleared first so connect's check and the copy loop stop, then disconnecting
        // unblocks a read in progress; the field is read once into a local so it cannot change
        // between the null check and the call.
        running = false;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    boolean isRunning() {
        return running;
    }

    void recordFailure(String cause) {
        Logger.e("DashManifestTransformer: " + cause);
        failed = true;
        failureCause = cause;
    }

    /**
     * The pairs collected here are what writeDashMeta turns into PSSH lines.
     */
    void addPsshData(ArrayList<VocFragmentedMp4Parser.UUIDPSSHDataPair> pairs) {
        mpd.psshDataPairs.addAll(pairs);
    }

    /**
     * A rangeStart of 0 with a rangeEnd of -1 fetches the whole file. The two flags after the
     * range are always passed as true and false. The file is written to a temporary name and
     * renamed when complete. A 404 counts as skipped unless failOnMissing is set.
     */
    boolean downloadFile(Context context, String url, String destPath, long rangeStart, long rangeEnd,
                         boolean flag1, boolean flag2, boolean failOnMissing,
                         Map<String, String> headers, Map<String, String> extraHeaders) {
        // Bytes go to destPath plus ".tmp" until complete, so destPath never holds a partial file
        // from this method.
        File tempFile = new File(destPath + ".tmp");
        HttpURLConnection fileConnection = null;
        try {
            fileConnection = connect(url, rangeStart, rangeEnd, headers, extraHeaders);
            int responseCode = fileConnection.getResponseCode();
            // Each MediaFileTask built in this class sets failOnMissing, so for them a 404 fails
            // the download.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && !failOnMissing) {
                Logger.d("DashManifestTransformer: skipped missing file " + url);
                return true;
            }
            if (responseCode >= 400) {
                httpErrorCode = responseCode;
                recordFailure("HTTP " + responseCode + " for " + url);
                return false;
            }
            InputStream in = fileConnection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
            try {
                byte[] buffer = new byte[4096];
                int read;
                // Stops at end of stream or as soon as a stop is requested.
                while (running && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // A stopped download returns false even if every byte arrived; a failed rename also
            // returns false, without recording a cause.
            return running && tempFile.renameTo(new File(destPath));
        } catch (IOException e) {
            recordFailure(e.toString() + " for " + url);
            return false;
        } finally {
            if (fileConnection != null) {
                fileConnection.disconnect();
            }
            // Removes partial data after any failure; after a successful rename the temporary name
            // no longer exists.
            tempFile.delete();
        }
    }

    /**
     * Opens a GET with the billing and request headers and an optional Range, and waits for the
     * response code. The first response sets the TTFB.
     */
    private HttpURLConnection connect(String url, long rangeStart, long rangeEnd,
                                      Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        long startTime = System.currentTimeMillis();
        HttpURLConnection newConnection = (HttpURLConnection) new URL(url).openConnection();
        // Stored before the request is sent, so stopDownload can abort it while it waits for
        // connection setup or the response.
        connection = newConnection;
        newConnection.setConnectTimeout(10000);
        newConnection.setReadTimeout(10000);
        addHeaders(newConnection, headers);
        addHeaders(newConnection, extraHeaders);
        // Example: 100 and 863 give "bytes=100-863"; 500 and -1 give "bytes=500-" for the rest of
        // the file.
        if (rangeStart != 0 || rangeEnd != -1) {
            newConnection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (rangeEnd >= 0 ? rangeEnd : ""));
        }
        // Checked after the connection is stored, so a stop just before this point is caught here
        // and a later stop is handled by stopDownload's disconnect.
        if (!running) {
            throw new IOException("Download stopped");
        }
        // Sends the request and blocks until the status line arrives, so the time measured
        // includes connection setup.
        newConnection.getResponseCode();
        if (ttfb <= 0) {
            ttfb = System.currentTimeMillis() - startTime;
        }
        return newConnection;
    }

    private static void addHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }
}
