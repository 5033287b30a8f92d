/*
 * Reads HLS playlists and keeps a line-based temp manifest for segments. SegmentPlaylist turns a
 * media playlist into SegmentInfo entries, each with the current key and duration. MasterPlayList
 * maps each variant's BANDWIDTH to its resolved URL. TempManifestGenerator writes and reads back
 * "EXT-X-SIG:", "EXT-X-KEY-FILE:" and segment lines; init must run before any add call, and
 * getSignature stays null until getManifest has read a signature line.
 */
package com.akamai.android.sdk.util;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestUtils {
    public static class SegmentPlaylist {
        public ManifestSignature manifestSignature;
        public List<SegmentInfo> segmentInfoList;

        /**
         * Key and duration carry forward: each segment line takes the text after the colon of the
         * last EXT-X-KEY and the last EXTINF duration above it. encrypted becomes true if any key
         * tag appears, and the signature's bitrate stays 0.
         */
        public void parse(String content) {
            List<SegmentInfo> segmentList = new ArrayList<SegmentInfo>();

            // The character class splits on runs of CR and LF, so blank lines vanish.
            String[] lines = content.split("[\\r\\n]+");

            String segKeyName = "";
            boolean encrypted = false;
            float segDuration = 0.0f;

            for (String line : lines) {
                if (line.startsWith("#EXT-X-KEY:")) {
                    segKeyName = line.substring(line.indexOf(':') + 1);
                    encrypted = true;
                } else if (line.startsWith("#EXTINF")) {
                    // #EXTINF:<duration>,[<title>]
                    String[] duration = line.split(":");
                    // A missing ":" throws ArrayIndexOutOfBoundsException; a title after the
                    // comma is skipped.
                    if (duration[1].contains(","))
                        segDuration = Float.parseFloat(duration[1]
                                .substring(0, duration[1].indexOf(',')));
                    else
                        segDuration = Float.parseFloat(duration[1]);
                } else if (!line.startsWith("#")) {
                    SegmentInfo segInfo = new SegmentInfo();
                    segInfo.keyName = segKeyName;
                    segInfo.segmentName = line;
                    segInfo.duration = segDuration;

                    segmentList.add(segInfo);
                }
            }

            ManifestSignature signature = new ManifestSignature();
            signature.encrypted = encrypted;
            signature.segmentCount = segmentList.size();

            this.manifestSignature = signature;
            this.segmentInfoList = segmentList;
        }
    }

    public static class MasterPlayList {
        public Map<Integer, String> variants;

        /**
         * The bitrate from the last EXT-X-STREAM-INF applies to each following URI line, so a URI
         * with no stream tag before it is skipped; variants with equal bandwidth overwrite each
         * other, and the later URL wins.
         */
        public void parse(String content, String playlistUrl) {
            String[] lines = content.split("[\\r\\n]+");

            Map<Integer, String> variants = new HashMap<Integer, String>();

            int bitrate = 0;
            for (String line : lines) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    bitrate = parseBandwidth(line);
                    if (bitrate <= 0)
                        Logger.e("MasterPlayList: Bitrate <= 0 in master playlist: "+ bitrate );
                } else if (!line.startsWith("#")) {
                    String url = resolveUrl(line, playlistUrl);

                    if (bitrate > 0)
                        variants.put(bitrate, url);
                    else
                        Logger.e("MasterPlayList: skip URL: "+ url);
                }
            }

            this.variants = variants;
        }

        private String resolveUrl(String url, String playlistUrl) {
            String resolvedUrl;

            if (url.startsWith("http")) {
                // absolute url
                resolvedUrl = url;
            } else {
                int lastSlashIndex = playlistUrl.lastIndexOf('/');
                if (url.startsWith("/")) {
                    // a path from the server root, after "scheme://host[:port]"
                    resolvedUrl = playlistUrl.substring(0,
                            playlistUrl.indexOf('/', playlistUrl.indexOf("//") + 2)) + url;
                } else {
                    // resolve relative path
                    resolvedUrl = playlistUrl.substring(0, lastSlashIndex + 1) + url;
                }
            }
            return resolvedUrl;
        }

        /**
         * Takes the text between "BANDWIDTH=" and the next comma or the line end;
         * "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1280000,CODECS=x" gives 1280000.
         */
        private int parseBandwidth(String line) {
            int startIndex = line.indexOf("BANDWIDTH=") + "BANDWIDTH=".length();
            int endIndex = line.indexOf(',', startIndex);
            // BANDWIDTH may be the last attribute
            if (endIndex < 0)
                endIndex = line.length();

            return Integer.parseInt(line.substring(startIndex, endIndex));
        }
    }

    public static class TempManifestGenerator {
        public final long sessionId = System.currentTimeMillis();
        private String path;
        private File file;
        private PrintWriter writer;

        private ManifestSignature signature;

        public TempManifestGenerator(String filePath, String fileName) {
            // filePath is joined directly, so it must end with a separator of its own.
            path = filePath + fileName + "_temp";
            file = new File(path);
        }

        /**
         * The writer opens in append mode, so lines already in the file are kept, and a second
         * call reuses the open writer.
         */
        public void init() throws IOException {
            if (!file.exists())
                file.createNewFile();

            if (writer == null)
                writer = new PrintWriter(new FileOutputStream(file, true));
        }

        public void addSignature(ManifestSignature signature) {
            String sigStr = signature.toString();
            writer.println("EXT-X-SIG:" + sigStr);
            writer.flush();
        }

        public ManifestSignature getSignature() {
            return signature;
        }

        public void addKey(String keyUrl, String iv) {
            // EXT-X-KEY-FILE:<key-url>,<iv> // <iv> is optional
            String keyContent = "EXT-X-KEY-FILE:" + keyUrl;

            if (!TextUtils.isEmpty(iv)) {
                keyContent += "," + iv;
            }

            writer.println(keyContent);
            writer.flush();
        }

        public void addSegment(String segmentUrl) throws IOException {
            writer.println(segmentUrl);
            writer.flush();
        }

        public void closeQuietly() {
            try {
                writer.close();
            } catch (Exception ignore) {
            }
        }

        public void delete() {
            if (file.exists())
                file.delete();
        }

        /**
         * Lines are sorted by prefix. Key lines set the current key URL and IV, and signature
         * lines set the stored signature. Every other line becomes a SegmentInfo with the current
         * key and IV, and a missing or empty file gives an empty list.
         */
        public List<SegmentInfo> getManifest() {
            List<SegmentInfo> resultList = new ArrayList<SegmentInfo>(10);

            byte[] data = CommonUtils.readFileToByteArray(file);

            // in case an empty data in the manifest file
            if (data != null && data.length > 0) {
                String[] lines = new String(data).split("[\\r\\n]+");

                String currKeyUrl = "";
                String currKeyIv = "";

                for (String line : lines) {
                    if (line.startsWith("EXT-X-KEY-FILE:")) {
                        String[] keyLine = line.split(":", 2);
                        String[] keyInfo = keyLine[1].split(",");
                        currKeyUrl = keyInfo[0];

                        if (keyInfo.length == 2)
                            currKeyIv = keyInfo[1];
                    } else if (line.startsWith("EXT-X-SIG:")) {
                        parseSignature(line);
                    } else {
                        // this is a segment
                        SegmentInfo segInfo = new SegmentInfo();
                        segInfo.keyName = currKeyUrl;
                        segInfo.segmentName = line;
                        segInfo.iv = currKeyIv;

                        resultList.add(segInfo);
                    }
                }
            }

            return resultList;
        }

        /**
         * For "EXT-X-SIG:1280000,12,true", as addSignature writes it, this stores bitrate 1280000,
         * 12 segments and encrypted true; a later signature line replaces an earlier one.
         */
        private void parseSignature(String sigLine) {
            String[] tokens = sigLine.split(":")[1].split(",");

            ManifestSignature signature = new ManifestSignature();
            signature.bitrate = Integer.parseInt(tokens[0]);
            signature.segmentCount = Integer.parseInt(tokens[1]);
            signature.encrypted = Boolean.parseBoolean(tokens[2]);

            this.signature = signature;
        }
    }

    /**
     * duration is filled only by SegmentPlaylist, and iv only by getManifest.
     */
    public static class SegmentInfo {
        public String segmentName;
        public String keyName;
        public String iv;
        public float duration = 0.0f;
    }

    public static class ManifestSignature {
        public int bitrate;
        public int segmentCount;
        public boolean encrypted;

        @Override
        public String toString() {
            StringBuilder result_str = new StringBuilder();
            result_str.append(bitrate);
            result_str.append(",");
            result_str.append(segmentCount);
            result_str.append(",");
            result_str.append(encrypted);

            return result_str.toString();
        }

        @Override
        public boolean equals(Object other) {
            boolean result;

            if (other == null || !(other instanceof ManifestSignature)) {
                result = false;
            } else {
                ManifestSignature s = (ManifestSignature) other;
                result = this.segmentCount == s.segmentCount
                        && this.bitrate == s.bitrate
                        && this.encrypted == s.encrypted;

            }

            return result;
        }
    }
}
