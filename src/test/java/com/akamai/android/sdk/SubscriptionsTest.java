/*
 * Checks under Robolectric that VocService's subscribe and unsubscribe calls for categories,
 * providers, topics, social connections and segments change the stored rows and preferences. Each
 * test seeds rows through the content resolver with insert. It then calls the service returned by
 * SdkTestSupport.start and reads the effect back through count, hidden or the SDK preferences. An
 * id with no stored row must fail with the message Invalid Id, and segment updates must fail until
 * a registration_id is stored.
 */
package com.akamai.android.sdk;

import static com.akamai.android.sdk.internal.SdkTestSupport.await;
import static com.akamai.android.sdk.internal.SdkTestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.SdkTestSupport;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * The Robolectric application, whose content resolver and SDK preferences the assertions read
     * directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private VocService service;

    @Before
    public void start() throws Exception {
        // Each test gets its own service from SdkTestSupport.start, so this field carries nothing
        // from one test to the next.
        service = SdkTestSupport.start();
    }

    /** Stores a row the way the SDK's list sync does, subscribed as given. */
    private void insert(Uri uri, String id, int subscribed) {
        // Only _id and subscribed are set; the later count queries treat 1 as subscribed and 0 as
        // unsubscribed.
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("subscribed", subscribed);
        context.getContentResolver().insert(uri, values);
    }

    private int hidden(AnaFeedItem item) {
        // Reads the hidden status back from the store by id rather than from the item object, so
        // it reflects changes made after addDownloaded returned; the assertions use 1 for hidden
        // and 0 for shown.
        return VocUtils.getFeedItemById(context, item.getId()).getHiddenStatus();
    }

    @Test
    public void categorySubscriptionHidesAndShowsItsFeeds() throws Exception {
        insert(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, "news", 1);
        AnaFeedItem news = SdkTestSupport.addDownloaded(service, "c1", "world,news");
        // This item's categories hold newsreel, not news, so unsubscribing news must match whole
        // comma-separated names and leave sports shown.
        AnaFeedItem sports = SdkTestSupport.addDownloaded(service, "c2", "sports,newsreel");
        assertTrue(service.unSubscribeCategory("news").isSuccess());
        // The unsubscribe turns the stored category row to subscribed=0 rather than deleting it.
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, "_id=? AND subscribed=0", "news"));
        assertEquals(1, hidden(news));
        assertEquals(0, hidden(sports));
        // Unsubscribing a category also raises the subscription-changed flag.
        assertTrue(AnaUtils.isSubscriptionchanged(context));
        assertTrue(service.subscribeCategory("news").isSuccess());
        assertEquals(0, hidden(news));
        // An id with no stored category row is refused with this message.
        assertEquals("Invalid Id", service.subscribeCategory("nope").getErrorMessage());
    }

    @Test
    public void providerAndTopicSubscriptionsAreStored() {
        insert(AnaProviderContract.CONTENT_URI_SOURCES, "p1", 1);
        // The topic starts unsubscribed, so subscribeTopic has a change to make.
        insert(AnaProviderContract.FEED_TOPICS_URI, "t1", 0);
        assertTrue(service.unSubscribeProvider("p1").isSuccess());
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_SOURCES, "_id=? AND subscribed=0", "p1"));
        assertTrue(service.subscribeProvider("p1").isSuccess());
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_SOURCES, "_id=? AND subscribed=1", "p1"));
        assertTrue(service.subscribeTopic("t1").isSuccess());
        assertEquals(1, count(AnaProviderContract.FEED_TOPICS_URI, "_id=? AND subscribed=1", "t1"));
        // Subscribing a topic raises a flag separate from the category one.
        assertTrue(AnaUtils.isTopicSubscriptionchanged(context));
        assertTrue(service.unSubscribeTopic("t1").isSuccess());
        assertEquals(1, count(AnaProviderContract.FEED_TOPICS_URI, "_id=? AND subscribed=0", "t1"));
        assertEquals("Invalid Id", service.subscribeProvider("nope").getErrorMessage());
        assertEquals("Invalid Id", service.subscribeTopic("nope").getErrorMessage());
    }

    @Test
    public void aSocialProviderIsSubscribedOnConnectAndUnsubscribedOnDisconnect() {
        insert(AnaProviderContract.CONTENT_URI_SOURCES, "p1", 0);
        // Connecting with a token, a lifetime of 60 and the last argument false marks the matching
        // provider row subscribed.
        service.updateSocialConnections("p1", "p1-token", 60, false);
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_SOURCES, "_id=? AND subscribed=1", "p1"));
        // Disconnecting, with the last argument true and an empty token, turns the same row back
        // to 0.
        service.updateSocialConnections("p1", "", 0, true);
        assertEquals(1, count(AnaProviderContract.CONTENT_URI_SOURCES, "_id=? AND subscribed=0", "p1"));
    }

    @Test
    public void segmentsAreKeptForSendingOnceRegistered() throws Exception {
        String[] segments = {"sport", "music"};
        // Before any registration_id is in the SDK preferences the call is refused.
        assertEquals("Not registered", service.updateSegmentSubscription(segments).getErrorMessage());
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        prefs.edit().putString("registration_id", "reg-1").commit();
        assertTrue(service.updateSegmentSubscription(segments).isSuccess());
        // The segments are saved asynchronously under segments_not_send, joined with commas in the
        // given order; await polls until that value appears.
        await(() -> "sport,music".equals(prefs.getString("segments_not_send", null)));
    }
}
