/*
 * WebView client whose URL-only request interception is final and just defers to the WebViewClient
 * default, so subclasses cannot change it.
 */
package com.akamai.android.sdk.net.webkit;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class AkaWebViewL15Client extends WebViewClient {

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view,
			String url) {
		return super.shouldInterceptRequest(view, url);
	}
}
