/*
 * Routes ContentManager calls to two helpers that the constructor builds from the same Context:
 * resolving a bundle, resetting and removing go to a ContentDownloader, and clearing goes to a
 * CacheCleaner.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class CompositeContentManager implements ContentManager {
	
	private ContentDownloader downloader;
	private CacheCleaner cache;
	private Context context;

	CompositeContentManager(Context ctx) {
		context = ctx;
		downloader = new ContentDownloader(context, false);
		cache = new CacheCleaner(context);
	}

	@Override
	public AbstractContentDownloader.DownloadState resolveBundle(boolean force, String message) {
		return downloader.createState(force, message);
	}

	@Override
	public List<String> filterIds(String[] ids) {
		// Returns a new empty list whatever ids holds, null included, so no id is ever reported.
		return new ArrayList<String>();
	}

	@Override
	public void reset() {
		downloader.prepare();
	}

	@Override
	public void clear() {
		cache.clean();
	}

	@Override
	public void remove(String message) {
		downloader.onFileSkipped(message);
	}

	@Override
	public int count() {
		return 0;
	}
}
