/*
 * Saves policy groups from a JSON array as rows of the feed-policy table, and later resolves one
 * policy for a feed item from that table. Resolution picks a policy id in this order: the item's
 * own id, then the first parent's id, then the default id from preferences. It then tries the
 * normalized feed type, the part before a "/", and finally "default". Storage and lookup share
 * nothing but the content-provider table.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VocPolicyController {

    public void storePolicy(Context context, JSONArray policyGroups) {

        for (int i = 0; i < policyGroups.length(); i++) {
            // Each group has its own try, so a malformed entry only stops the rest of that group.
            // Rows already inserted for the group stay.
            try {
                JSONObject policyGroup = policyGroups.getJSONObject(i);
                String groupName = policyGroup.getString("name");
                // getString throws when "name" is missing, which the catch turns into a skipped
                // group. A present but empty name is skipped quietly.
                if (TextUtils.isEmpty(groupName)) {
                    continue;
                }
                JSONArray policies = policyGroup.getJSONArray("policies");
                for (int j = 0; j < policies.length(); j++) {
                    JSONObject policy = policies.getJSONObject(j);
                    VocFeedPolicy feedPolicy = new VocFeedPolicy(groupName, policy);
                    if (TextUtils.isEmpty(feedPolicy.getPolicyType())) {
                        continue;
                    }

                    ContentValues values = new ContentValues();
                    values.put("policyid", feedPolicy.getPolicyId());
                    values.put("policytype", feedPolicy.getPolicyType());
                    values.put("displaywhenoffline", feedPolicy.isDisplayWhenOffline() ? 1 : 0);
                    // Stored as 0 for every policy, whatever the JSON holds.
                    values.put("mincontentexpiry", 0);
                    context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEED_POLICY, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public VocFeedPolicy getPolicy(Context context, AnaFeedItem feedItem) {
        if (feedItem == null) {
            return null;
        }

        // check if feed has policy id
        String policyId = feedItem.getPolicyId();
        if (TextUtils.isEmpty(policyId)) {
            // check if feed has parent. if it has, get policy id of parent.
            policyId = findParentPolicyId(context, feedItem);

            // policy id empty? check if default policy exists
            if (TextUtils.isEmpty(policyId)) {
                policyId = getDefaultPolicyId(context);
            }
        }
        // policy id still empty? no policy
        if (TextUtils.isEmpty(policyId)) {
            return null;
        }

        // check if feed has a type
        String type = feedItem.getType();
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        // Normalization removes all whitespace and lowercases the type, so "Article / News"
        // becomes "article/news".
        type = type.replaceAll("\\s+", "").toLowerCase();

        // check if feed's type has a corresponding policy
        VocFeedPolicy policy = findPolicy(context, policyId, type);

        // no corresponding policy found
        if (policy == null) {
            // if policy type is something like article/news, try
            // searching by `article` policy type
            if (type.contains("/")) {
                String newtype = type.split("/")[0];
                // For "article/news" this looks up "article". If that finds nothing, the search
                // falls back to the "default" type under the same policy id, and null is returned
                // when that is missing too.
                policy = findPolicy(context, policyId, newtype);
                if (policy != null) {
                    return policy;
                }
            }
            // finally try default
            policy = findPolicy(context, policyId, "default");
        }
        return policy;
    }

    private VocFeedPolicy findPolicy(Context context, String policyId, String policyType) {
        // Both values pass through sqlEscapeString, so quotes inside an id or type cannot break
        // the selection.
        String query = "policyid=" + quote(policyId) +
                " AND policytype=" + quote(policyType);
        Cursor cursor;
        VocFeedPolicy policy = null;
        try {
            cursor = context.getContentResolver().query(
                    AnaProviderContract.CONTENT_URI_FEED_POLICY, null, query, null, null);

            if (cursor != null) {
                // When several rows match, only the first one is used.
                if (cursor.moveToFirst()) {
                    policy = new VocFeedPolicy(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.e("VocPolicyController: getPolicy: "+e);
            e.printStackTrace();
        }
        return policy;
    }

    /**
     * parentId may hold several ids separated by commas. They are checked in that order, and the
     * first stored parent with a non-empty policy id wins. Missing parents are passed over.
     * Returns "" when there is no match.
     */
    private String findParentPolicyId(Context context, AnaFeedItem child) {
        if (child != null) {
            String parentId = child.getParentId();
            if (!TextUtils.isEmpty(parentId)) {
                String[] parentIdAry = parentId.split(",");
                for (String pId : parentIdAry) {
                    AnaFeedItem parent = AnaFeedController.getAnaFeedItem(context, pId);
                    if (parent != null) {
                        if (!TextUtils.isEmpty(parent.getPolicyId())) {
                            return parent.getPolicyId();
                        }
                    }
                }
            }
        }
        return "";
    }

    // quotes and escapes a value for use as an SQL string literal
    private String quote(String x) {
        return DatabaseUtils.sqlEscapeString(x);
    }

    /**
     * Returns "" when the preference was never set, which getPolicy treats as having no policy id.
     */
    private String getDefaultPolicyId(Context context) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        return prefs.getString("defaultContentPolicy", "");
    }

}
