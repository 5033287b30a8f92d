package com.akamai.android.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import com.akamai.android.sdk.Logger;

import java.util.List;

/**
 * Builds the status broadcasts; each carries the app's package name as a category and, where
 * possible, an explicit receiver component.
 */
public class AnaStatusHelper {

	/**
	 * Create an intent to indicate Start of cache sync operations.
	 * 
	 * @param context Application Context
	 * @return Intent corresponding to ACTION_VOC_STATUS with intent extra ACTION_VOC_STATUS.SYNC_START
	 */
	public static Intent createCacheSyncStartIntent(Context context) {

        Intent intent = new Intent();
        // The package-name category keeps receivers in other apps that filter on the same action
        // from matching.
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START", true);
        setReceiverComponent(context, intent);
        return intent;
    }

	/**
	 * Create an intent to indicate End of cache sync operations.
	 * @return Intent corresponding to ACTION_VOC_STATUS with intent extra ACTION_VOC_STATUS.SYNC_DONE
	 */
	public static Intent createCacheSyncDoneIntent(Context context) {

		Intent intent = new Intent();
		intent.addCategory(context.getPackageName());
		intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
		intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE", true);
		setReceiverComponent(context, intent);
		return intent;
	}

	/**
	 * Create an intent to indicate count of new Content added.
	 * 
	 * @param context Application Context
	 * @param feedCount Count of new feed added
	 * @return Intent with intent extra ACTION_VOC_STATUS.NEW_FEEDS
	 */
	public static Intent createNewContentIntent(Context context, int feedCount) {

		Intent intent = new Intent();
		intent.addCategory(context.getPackageName());
		intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
		intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", feedCount);
		setReceiverComponent(context, intent);
		return intent;
	}

	/**
	 * Create an intent to indicate  newly added Content IDs.
	 * 
	 * @param context Application Context
	 * @param feedIds Feed IDs of newly added contents
	 * @return Intent with intent extra ACTION_VOC_STATUS.NEW_FEED_IDS
	 */
	public static Intent createNewContentIntent(Context context, List<String> feedIds) {

		Intent intent = new Intent();
		intent.addCategory(context.getPackageName());
		intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
		// feedIds must be non-null; the list is sent as a String array extra.
		intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS", feedIds.toArray(new String[0]));
        setReceiverComponent(context, intent);
        return intent;
    }

	/**
	 * Create an intent to indicate Result of policy fetch operations.
	 * 
	 * @param context Application Context
	 * @param resultCode Result code (status of fetching policy) of the operation.
	 * @return   Intent with intent extra ACTION_VOC_STATUS.POLICY
	 */
	public static Intent createPolicyResultIntent(Context context, int resultCode) {

		Intent intent = new Intent();
		intent.addCategory(context.getPackageName());
		intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
		intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY", resultCode);
		setReceiverComponent(context, intent);
		return intent;
	}

	/**
	 * Create an intent to indicate Completion of VOC SDK unregister process.
	 * 
	 * @param context Application Context
	 * @return Intent corresponding to ACTION_VOC_STATUS with intent extra ACTION_VOC_UNREGISTER
	 */
	public static Intent createUnregisterIntent(Context context) {

        Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER", true);
        setReceiverComponent(context, intent);
        return intent;
    }

	/**
	 * Create an intent to indicate Completion of manifest download operations.
	 * 
	 * @param context Application Context
	 * @return Intent corresponding to ACTION_VOC_STATUS with intent extra ACTION_VOC_MANIFEST_DOWNLOAD
	 */
	public static Intent createManifestDownloadedIntent(Context context) {

		Intent intent = new Intent();
		intent.addCategory(context.getPackageName());
		intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
		intent.putExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD", true);
		setReceiverComponent(context, intent);
		return intent;
	}

	/**
	 * Create an intent to indicate Progress of cache move operations.
	 * 
	 * @param context Application Context
	 * @param progress  Progress of the cache move operations.
	 * @return Intent corresponding to ACTION_VOC_STATUS with intent extra ACTION_VOC_CACHE_MOVE
	 */
	public static Intent createMoveProgressIntent(Context context, int progress) {

        Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE", progress);
        setReceiverComponent(context, intent);
        return intent;
    }

	/**
	 * Create an intent to indicate Congestion status.
	 * 
	 * @param context Application Context
	 * @param status  Network congestion status
	 * @return Intent corresponding to ACTION_VOC_STATUS with intent extra ACTION_VOC_CONG_STATUS
	 */
	public static Intent createCongestionStatusIntent(Context context, int status) {

		Intent intent = new Intent();
		intent.addCategory(context.getPackageName());
		intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
		intent.putExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", status);
		setReceiverComponent(context, intent);
		return intent;
	}
	
	public static Intent createDownloadStatusIntent(Context context, Bundle downloadStatus) {
		
		Intent intent = new Intent();
		intent.addCategory(context.getPackageName());
		// Unlike the other builders this uses a separate action, so receivers must filter for it
		// on its own.
		intent.setAction("com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS");
		intent.putExtra("downloadStatus", downloadStatus);
		setReceiverComponent(context, intent);
		return intent;
	}


	public static Intent createRegistrationStatusIntent(Context context, Bundle registrationStatus) {

		Intent intent = new Intent();
		intent.addCategory(context.getPackageName());
		intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
		intent.putExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE", registrationStatus);
		setReceiverComponent(context, intent);
		return intent;
	}

    // Needed for apps targeting for android o and above.
	private static void setReceiverComponent(Context context, Intent intent) {
	    try {
            // From Android O, implicit broadcasts no longer reach manifest receivers, so the
            // intent is made explicit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = context.getPackageManager();
                try {
                    // Apps targeting below O still get implicit delivery, so the component is left
                    // unset for them.
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                    if (ai != null && ai.targetSdkVersion < Build.VERSION_CODES.O) {
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // On lookup failure the code goes on and tries to resolve a receiver anyway.
                    Logger.d("Package not found ", e);
                }
                List<ResolveInfo> resolveInfo = pm.queryBroadcastReceivers(intent, 0);

                if (resolveInfo != null && !resolveInfo.isEmpty()) {
                    // Only the first match is used; any other receivers for this intent will not
                    // get it.
                    if (resolveInfo.size() > 1) {
                        Logger.d("Multiple VocStatusReceivers, Expecting only one Receiver of the type");
                    }
                    ActivityInfo info = resolveInfo.get(0).activityInfo;
                    if (info != null) {
                        intent.setComponent(new ComponentName(info.applicationInfo.packageName, info.name));
                    }
                }
            }
        } catch (Exception e) {
	        Logger.d("Error extracting component name ", e);
        }
    }

}
