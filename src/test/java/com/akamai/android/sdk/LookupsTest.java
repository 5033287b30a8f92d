/*
 * Checks VocService download status and the VocUtils lookups by id, URL, content type and content
 * id against feeds loaded through SdkTestSupport. Each test starts a fresh service, then loads one
 * downloaded feed and one feed known only from the manifest, or two manifest feeds with different
 * stream types.
 */
package com.akamai.android.sdk;

import static com.akamai.android.sdk.internal.SdkTestSupport.feed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.model.AnaFeedDownloadStatus;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LookupsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VocService service;

    @Before
    public void start() throws Exception {
        service = SdkTestSupport.start();
    }

    @Test
    public void downloadStatusOfReadyAndPendingFeeds() throws Exception {
        // addDownloaded stores a feed as fully downloaded, while f2 is only listed in the
        // manifest.
        AnaFeedItem done = SdkTestSupport.addDownloaded(service, "c1", "");
        SdkTestSupport.loadManifest(feed("f2", "c2", ""));
        AnaFeedDownloadStatus ready = service.getDownloadStatus(done.getId());
        assertTrue(ready.isDownloadComplete());
        // The downloaded feed reports 2048 bytes done and none remaining.
        assertEquals(2048, ready.getBytesDownloaded());
        assertEquals(0, ready.getBytesRemaining());
        AnaFeedDownloadStatus pending = service.getDownloadStatus("f2");
        assertFalse(pending.isDownloadComplete());
        // The pending feed still has its whole stream size, 100, remaining, and its eta reads -1.
        assertEquals(100, pending.getBytesRemaining());
        assertEquals(-1, pending.getEta());
    }

    @Test
    public void feedLookupsFindTheStoredFeed() throws Exception {
        // f1 has two mp4 streams and a subtitle file group; f2 has one m3u8 stream.
        SdkTestSupport.loadManifest(
                feed("f1", "c1", "'title':'One','streams':["
                        + "{'type':'mp4','url':'http://127.0.0.1:9/a.mp4','size':100},"
                        + "{'type':'mp4','url':'http://127.0.0.1:9/b.mp4','size':50}],"
                        + "'file_group':[{'type':'subtitle','files':[{'type':'vtt','file_name':'f1.vtt',"
                        + "'url':'http://127.0.0.1:9/f1.vtt','size':10}]}]"),
                feed("f2", "c2", "'streams':[{'type':'m3u8','url':'http://127.0.0.1:9/f2.m3u8','size':100}]"));
        assertEquals("One", VocUtils.getFeedItemById(context, "f1").getTitle());
        assertEquals("f1", VocUtils.getFeedIdByUrl(context, "http://127.0.0.1:9/a.mp4"));
        assertEquals("f1", VocUtils.getFeedItemByUrl(context, "http://127.0.0.1:9/a.mp4").getId());
        // An unknown URL yields null.
        assertNull(VocUtils.getFeedIdByUrl(context, "http://127.0.0.1:9/none"));
        // Only f1 matches video/mp4, and only f2 matches the HLS type.
        assertArrayEquals(new String[]{"f1"}, VocUtils.getContentByType(context, "video/mp4"));
        assertArrayEquals(new String[]{"f2"}, VocUtils.getVideoContentByType(context, VocVideoContentType.HLS));
        assertEquals(2, VocUtils.getFeedStreamsById(context, "f1").size());
        assertEquals("f1.vtt", VocUtils.getFileGroup(context, "f1").get(0).getFileName());
        // Content ids map to feed ids and back in both directions.
        assertEquals("f1", VocUtils.getFeedIdFromContentId(context, "c1"));
        assertEquals("f1", VocUtils.getAnaFeedItemFromContentId(context, "c1").getId());
        assertEquals("c2", VocUtils.getContentIdFromFeedId(context, "f2"));
        // An unknown content id yields an empty string, not null as the URL lookup does.
        assertEquals("", VocUtils.getFeedIdFromContentId(context, "none"));
    }
}
