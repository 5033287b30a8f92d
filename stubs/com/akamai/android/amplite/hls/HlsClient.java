// Stand-in for the amplite player library's com.akamai.android.amplite.hls.HlsClient (not served
// by any registry here): fetches HLS playlists, keys and segments over HTTP with the processor's
// request and billing headers and feeds them, undecrypted, to a MemoryBufferProcessor. Written
// from what its callers in the SDK expect.
package com.akamai.android.amplite.hls;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsClient {

    /**
     * setLastErrorCode code for an HTTP error status.
     */
    private static final int ERROR_HTTP = 7;
    /**
     * setLastErrorCode code for a download that ended before the processor finished it.
     */
    private static final int ERROR_INCOMPLETE = 1;

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final MemoryBufferProcessor processor;
    private MemoryBufferProcessor altRenditionDownloader;
    private volatile boolean stopped;
    private volatile HttpURLConnection connection;
    private String mainPlaylistUrl;
    private String mainPlaylist;
    private boolean master;
    private long startTime;

    public HlsClient(MemoryBufferProcessor processor) {
        this.processor = processor;
    }

    public void setAltRenditionDownloader(MemoryBufferProcessor altRenditionDownloader) {
        this.altRenditionDownloader = altRenditionDownloader;
    }

    /**
     * Returns the variants of a master playlist, or one variant of bitrate 0 for a media playlist,
     * or null on error. Only a master playlist is handed to onMainPlaylistDownloaded.
     */
    public VariantItem[] loadMainPlaylist(String url) {
        mainPlaylistUrl = url;
        byte[] data = fetch(processor, url);
        if (data == null) {
            return null;
        }
        mainPlaylist = new String(data);
        master = mainPlaylist.contains("#EXT-X-STREAM-INF");
        if (!master) {
            return new VariantItem[] {new VariantItem(0)};
        }
        processor.onMainPlaylistDownloaded(url, data);
        List<VariantItem> variants = new ArrayList<VariantItem>();
        for (String line : mainPlaylist.split("[\\r\\n]+")) {
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variants.add(new VariantItem(Integer.parseInt(((String) attributes(line).get("bandwidth")).trim())));
            }
        }
        return variants.toArray(new VariantItem[variants.size()]);
    }

    /**
     * Downloads the variant with the given bandwidth from startPosition seconds (-1 on a fresh
     * start), then the default alternate audio rendition from its start, on a thread of its own:
     * the caller waits on the processor after this returns. The only caller passes -1, -1 and
     * true for the other arguments. The processor always hears the end, through its own finish
     * (which stops this client) or else setLastErrorCode.
     */
    public void start(final int bitrate, int arg1, int arg2, final int startPosition, boolean flag) {
        startTime = System.currentTimeMillis();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(bitrate, startPosition);
                } finally {
                    if (!stopped) {
                        processor.setLastErrorCode(ERROR_INCOMPLETE, -1);
                    }
                }
            }
        }, "HlsClient");
        worker.setDaemon(true);
        worker.start();
    }

    private void download(int bitrate, int startPosition) {
        String mediaUrl = master ? null : mainPlaylistUrl;
        String audioUrl = null;
        if (master) {
            String[] lines = mainPlaylist.split("[\\r\\n]+");
            String audioGroup = null;
            for (int i = 0; i < lines.length - 1; i++) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                    Map<String, Object> attrs = attributes(lines[i]);
                    if (Integer.parseInt(((String) attrs.get("bandwidth")).trim()) == bitrate) {
                        mediaUrl = getAbsoluteUrlPath(lines[i + 1].trim());
                        audioGroup = (String) attrs.get("audio");
                        break;
                    }
                }
            }
            for (String line : lines) {
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, Object> attrs = attributes(line);
                    if ("AUDIO".equals(attrs.get("type")) && (attrs.get("uri") != null)
                            && ((audioGroup == null) || audioGroup.equals(attrs.get("group-id")))
                            && ((audioUrl == null) || "YES".equals(attrs.get("default")))) {
                        audioUrl = getAbsoluteUrlPath((String) attrs.get("uri"));
                    }
                }
            }
        }
        MemoryBufferProcessor alt = (audioUrl != null) ? altRenditionDownloader : null;
        String mediaPlaylist = (mediaUrl == null) ? null : (master ? text(fetch(processor, mediaUrl)) : mainPlaylist);
        String audioPlaylist = (alt == null || stopped) ? null : text(fetch(alt, audioUrl));
        if (audioPlaylist != null && !stopped) {
            alt.processSegmentPlaylist(audioUrl, audioPlaylist);
        }
        if (mediaPlaylist != null && !stopped) {
            processor.processSegmentPlaylist(mediaUrl, mediaPlaylist);
            // The audio waits for the master the main rendition writes, so it is only fetched
            // after the main rendition ran its course.
            if (downloadSegments(processor, mediaUrl, mediaPlaylist, startPosition) && (audioPlaylist != null)) {
                downloadSegments(alt, audioUrl, audioPlaylist, -1);
            }
        }
    }

    /**
     * Stops the download; the request in flight is aborted. Safe to call more than once and from
     * inside a processor callback.
     */
    public void stop(boolean flag) {
        stopped = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    /**
     * Resolves a URL against the main playlist's URL.
     */
    public String getAbsoluteUrlPath(String url) {
        return resolve(mainPlaylistUrl, url);
    }

    /**
     * Parses the attributes of a "#TAG:K=V,K=\"V\"" line into lower-case keys with unquoted
     * String values.
     */
    public void parseLineAttributes(String line, Map<String, Object> attributes) {
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            String value = m.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(m.group(1).toLowerCase(Locale.US), value);
        }
    }

    /**
     * Hands each segment whose start (in whole seconds) is at least startPosition to the
     * processor, after fetching its AES-128 key once and announcing it with onKeyDownload.
     * Returns false when a fetch failed or the client was stopped, true when the playlist ran out
     * or the processor asked to stop.
     */
    private boolean downloadSegments(MemoryBufferProcessor p, String playlistUrl, String playlist, int startPosition) {
        List<String> keys = new ArrayList<String>();
        Map<String, byte[]> keyData = new HashMap<String, byte[]>();
        String keyUrl = "";
        String iv = null;
        int duration = 0;
        int start = 0;
        int index = 0;
        for (String line : playlist.split("[\\r\\n]+")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                duration = Math.round(Float.parseFloat(value.contains(",") ? value.substring(0, value.indexOf(',')) : value));
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, Object> attrs = attributes(line);
                boolean aes = "AES-128".equals(attrs.get("method"));
                keyUrl = aes ? resolve(playlistUrl, (String) attrs.get("uri")) : "";
                iv = aes ? (String) attrs.get("iv") : null;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (start >= startPosition) {
                    if (stopped) {
                        return false;
                    }
                    if (!p.downloadNextSegment(duration)) {
                        return true;
                    }
                    int keyIndex = keys.indexOf(keyUrl + " " + iv);
                    if (!keyUrl.isEmpty() && keyIndex < 0) {
                        if (!keyData.containsKey(keyUrl)) {
                            keyData.put(keyUrl, fetch(p, keyUrl));
                        }
                        if (stopped || keyData.get(keyUrl) == null) {
                            return false;
                        }
                        p.onKeyDownload(keyUrl, keyData.get(keyUrl), iv);
                        keys.add(keyUrl + " " + iv);
                        keyIndex = keys.size() - 1;
                    }
                    String segmentUrl = resolve(playlistUrl, line);
                    byte[] data = fetch(p, segmentUrl);
                    if (stopped || data == null) {
                        return false;
                    }
                    if (!p.processBuffer(segmentUrl, data, 0, false, false, start, 0, index, false, duration, keyUrl, keyIndex)) {
                        return true;
                    }
                }
                start += duration;
                index++;
            }
        }
        return true;
    }

    /**
     * GETs the URL with the processor's request and billing headers and passes the response's
     * cookies back. An HTTP error status is reported with setLastErrorCode(7, status); any error
     * returns null.
     */
    private byte[] fetch(MemoryBufferProcessor p, String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            if (stopped) {
                return null;
            }
            addHeaders(c, p.getRequestHeaders(url));
            addHeaders(c, p.getBillingHeaders());
            int status = c.getResponseCode();
            if (startTime > 0) {
                processor.setTTFB(System.currentTimeMillis() - startTime);
                startTime = 0;
            }
            p.updateCookies(url, c.getHeaderFields());
            if (status >= 400) {
                p.setLastErrorCode(ERROR_HTTP, status);
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Also what a request aborted by stop() ends in.
            return null;
        } finally {
            connection = null;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static void addHeaders(HttpURLConnection c, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    private Map<String, Object> attributes(String line) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        parseLineAttributes(line, attrs);
        return attrs;
    }

    private static String resolve(String base, String url) {
        try {
            return new URL(new URL(base), url).toString();
        } catch (Exception e) {
            return url;
        }
    }

    private static String text(byte[] data) {
        return (data == null) ? null : new String(data);
    }
}
