package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.model.AnaDownloadPrefs;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Client of the registration and status server. The constructor only keeps the context, since the
 * cache service creates this in a field initializer before it has a base context.
 */
class PushRegistrar {

    private final Context context;
    private String errorMessage;

    PushRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Posts the registration and stores what the server hands back. The handler gets 0, or -1 with
     * the server's message, and the registration guard is released either way.
     */
    void sendRegistration(Bundle request, VocService.VocAysncResponseHandler handler) {
        JSONObject reply;
        try {
            reply = post("register", request);
            if (reply != null) {
                storeRegistration(reply);
            }
        } finally {
            // Released before the handler hears the result, so a retry from its callback is taken.
            AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
        }
        if (reply != null) {
            Intent intent = new Intent(context, AnaCacheService.class);
            intent.setAction("com.akamai.anaina.INIT_CACHE");
            AnaCacheService.enqueueWork(context, intent);
            handler.send(0, null);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("error_message", errorMessage);
            handler.send(-1, bundle);
        }
    }

    void register(Bundle request, VocService.VocAysncResponseHandler handler) {
        sendRegistration(request, handler);
    }

    /**
     * Sends the stored registration again for the current voc id. Returns 0 when the server took
     * it, 1 when it did not, and 2 when there is no registration or nothing asks for an update.
     */
    int updateRegistration(boolean deviceProvision, Map<String, ContentDownloader.Segment> subscriptions,
                           boolean registered, boolean subscriptionsChanged, boolean force) {
        String vocId = AnaUtils.getVocId(context);
        if (TextUtils.isEmpty(vocId) || !(registered || subscriptionsChanged || force)) {
            return 2;
        }
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        VocRegistrationInfo info = new VocRegistrationInfo(preferences.getString("publicKey", ""));
        info.setRegion(preferences.getString("region", ""));
        info.setSdkUserId(preferences.getString("sdkUser", ""));
        if (subscriptions != null) {
            info.setSegments(subscriptions.keySet().toArray(new String[0]));
        }
        Bundle request = AnaServiceUtil.bundleRegistration(context, info);
        request.putString("vocId", vocId);
        request.putBoolean("deviceProvision", deviceProvision);
        JSONObject reply = post("register", request);
        if (reply == null) {
            return 1;
        }
        storeRegistration(reply);
        return 0;
    }

    /**
     * Drops this voc id on the server. Returns null when the server took it, else its message.
     */
    String unregister() {
        Bundle request = new Bundle();
        request.putString("vocId", AnaUtils.getVocId(context));
        return post("unregister", request) != null ? null : errorMessage;
    }

    /**
     * Each request gets a new HTTP client, so only a stored server certificate is left to drop.
     */
    void resetConnection(boolean keepCertificate) {
        if (!keepCertificate) {
            AnaUtils.getSDKSharedPreferences(context).edit().remove("sslCertificate").apply();
        }
    }

    void postStatus(boolean triggerFill, boolean registerService, boolean foregroundOnly) {
        throw new UnsupportedOperationException("[sync]");
    }

    void postFeedStatus() {
        throw new UnsupportedOperationException("[sync]");
    }

    void processPendingRequests() {
        throw new UnsupportedOperationException("[sync]");
    }

    void postMapStatus(boolean force) {
        throw new UnsupportedOperationException("[sync]");
    }

    void postManifest(JSONArray items, ArrayList<AnaDownloadPrefs> prefs, ArrayList<String> ids,
                      boolean queueDownload, boolean foregroundOnly, VocService.VocAysncResponseHandler handler) {
        throw new UnsupportedOperationException("[sync]");
    }

    /**
     * What a successful registration stores: the voc id doubles as the registration id.
     */
    private void storeRegistration(JSONObject reply) {
        String vocId = reply.optString("vocId");
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        editor.putString("voc_id", vocId);
        editor.putString("config_path", reply.optString("config_path"));
        editor.putString("policy_path", reply.optString("policy_path"));
        editor.putString("manifest_path", reply.optString("manifest_path"));
        editor.putLong("token_expiry", reply.optLong("token_expiry"));
        if (reply.optJSONObject("server_state") != null) {
            editor.putString("server_state", reply.optJSONObject("server_state").toString());
        }
        editor.remove("re_register_on_cache_fill");
        editor.apply();
        VocAccelerator.getInstance().setSecurePreferenceString("access_token", reply.optString("access_token"));
        VocAccelerator.getInstance().setSecurePreferenceString("refresh_token", reply.optString("refresh_token"));
        AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(context, vocId);
    }

    /**
     * POSTs the bundle as a form to the VoC API and returns the server's JSON for a 2xx answer.
     * Otherwise it returns null, with the server's or the connection's message in errorMessage.
     */
    private JSONObject post(String path, Bundle fields) {
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (String key : fields.keySet()) {
                Object value = fields.get(key);
                if (value instanceof String[]) {
                    for (String item : (String[]) value) {
                        form.add(new BasicNameValuePair(key, item));
                    }
                } else if (value != null) {
                    form.add(new BasicNameValuePair(key, String.valueOf(value)));
                }
            }
            HttpPost request = new HttpPost("http://" + AnaUtils.getVocServer(context) + "/Anaina/v1/" + path);
            request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpResponse response = new AkaSyncHttpClient(context).execute(request);
            String body = EntityUtils.toString(response.getEntity());
            JSONObject reply = new JSONObject(TextUtils.isEmpty(body) ? "{}" : body);
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                return reply;
            }
            errorMessage = reply.optString("message", response.getStatusLine().toString());
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        Logger.e("PushRegistrar: " + path + " failed: " + errorMessage);
        return null;
    }
}
