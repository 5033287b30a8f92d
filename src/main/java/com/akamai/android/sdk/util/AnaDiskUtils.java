/*
 * Measures storage volumes and the SDK's app-specific cache directories, and picks where a
 * download of a given byte count may go. getIntOrExtSDPathBySize drives the choice. It first finds
 * a second (removable) volume through getRemovableStoragePath, which reads the "mount" output
 * before API 19 and uses getExternalFilesDirs from API 19 on. It then asks isCacheStorageAvailable
 * about that volume first and the primary one second. That check weighs freeMemory on the target
 * and usedMemory of both app-specific directories against a limit kept in the SDK shared
 * preferences, and several of these calls write back to those preferences.
 */
package com.akamai.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.akamai.android.sdk.internal.AnaConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

/**
 * Disk helpers for the SDK's cache; sizes come back in GiB as floats.
 */
public class AnaDiskUtils {


    public static final int BUFFER_SIZE = 4096;

    public static final String LOG_TAG = "AnaDiskUtils";

    /**
     * Returns total size of the volume holding path in GiB, or 0 when the path does not exist; a
     * null path throws.
     */
    public static float totalMemory(String path) {
        float size = 0.0f;
        if (new File(path).exists()) {
            StatFs statFs = new StatFs(path);
            // The float cast comes before the multiply, so block count times block size is
            // computed in float and cannot overflow int on large volumes.
            size = (float) statFs.getBlockCount() * statFs.getBlockSize() / AnaConstants.ONE_GB;
        }
        return size;
    }

    /**
     * Returns the space available to the app on the volume holding path, in GiB, with the same
     * float arithmetic as totalMemory; a null or missing path gives 0.
     */
    public static float freeMemory(String path) {
        float size = 0.0f;
        if (path == null) {
            return 0.0f;
        }
        if (new File(path).exists()) {
            StatFs statFs = new StatFs(path);
            size = (float) statFs.getAvailableBlocks() * statFs.getBlockSize() / AnaConstants.ONE_GB;
        }
        return size;
    }

    /**
     * Sums the lengths of the direct children of path and converts the total to GiB; files inside
     * subdirectories are not added. A path that is not an existing directory, or whose listing
     * fails, gives 0, and a null path throws from the File constructor.
     */
    public static float usedMemory(String path) {
        float size = 0.0f;
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; i++) {
                    size += listFiles[i].length();
                }
                size /= AnaConstants.ONE_GB;
            }
        }
        return size;
    }

    /**
     * Returns the removable volume root (appSpecific false) or the app files dir on it (true),
     * with a trailing slash, and caches the app-specific path under
     * "sdcardAvailable". Returns null when no second volume is found.
     */
    public static String getRemovableStoragePath(Context context, boolean appSpecific) {
        SharedPreferences sdkSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        String cachedPath = sdkSharedPreferences.getString("sdcardAvailable", "");
        File externalStorage = Environment.getExternalStorageDirectory();
        String appSpecificPath = "/Android/data/" + context.getPackageName() + "/files";
        String appSpecificExternalStorage = externalStorage.getAbsolutePath() + appSpecificPath;
        String resultPath = null;
        // Before API 19 the secondary volumes come from the mount table, with the primary external
        // storage removed from the set.
        if (Build.VERSION.SDK_INT < 19) {
            HashSet<String> mountedVolumes = listMountedVolumes();
            mountedVolumes.remove(externalStorage.getAbsolutePath());
            if (mountedVolumes.isEmpty()) {
                return null;
            }
            // HashSet iteration order is unspecified, so with several secondary volumes the one
            // picked is not fixed.
            String volumePath = mountedVolumes.iterator().next();
            resultPath = volumePath + appSpecificPath;
            if (!resultPath.endsWith("/")) {
                resultPath = resultPath + "/";
            }
            if (!resultPath.equals(cachedPath)) {
                sdkSharedPreferences.edit().putString("sdcardAvailable", resultPath).apply();
            }
            // As below, appSpecific true returns the app-specific path and false the volume root,
            // each with a trailing slash.
            if (appSpecific) {
                return resultPath;
            }
            return volumePath + "/";
        }
        // Entries can be null for volumes that are not mounted, and the entry equal to the primary
        // app-specific directory is skipped, so a remaining entry is treated as the removable
        // volume's files directory.
        File[] externalCacheDirs = context.getExternalFilesDirs(null);
        File appSpecificExternalStorageFile = new File(appSpecificExternalStorage);
        for (File absolutePath : externalCacheDirs) {
            if (absolutePath != null && !absolutePath.equals(appSpecificExternalStorageFile)) {
                String curPath = absolutePath.getAbsolutePath();
                if (!curPath.endsWith("/")) {
                    curPath = curPath + "/";
                }
                if (!curPath.equals(cachedPath)) {
                    sdkSharedPreferences.edit().putString("sdcardAvailable", curPath).apply();
                }
                if (appSpecific) {
                    resultPath = absolutePath.getAbsolutePath();
                } else {
                    // Stripping "/Android/data/<package>/files" leaves the volume root; for
                    // example "/storage/ABCD-1234/Android/data/p/files" becomes
                    // "/storage/ABCD-1234", which then gets a trailing slash.
                    resultPath = absolutePath.getAbsolutePath().replace(appSpecificPath, "");
                }
                if (!resultPath.endsWith("/")) {
                    return resultPath + "/";
                }
            }
        }
        return null;
    }

    /**
     * Builds the app files directory on the primary external storage, ending in "/"; it is the
     * same directory that getRemovableStoragePath skips, apart from the slash.
     */
    public static String getInternalStoragePath(Context context) {
        String packageName = context.getPackageName();
        StringBuilder sb = new StringBuilder();
        File environment = Environment.getExternalStorageDirectory();
        sb.append(environment);
        sb.append("/Android/data/");
        sb.append(packageName);
        sb.append("/files/");
        return sb.toString();
    }

    // Collects writable vold-mounted volumes from the output of "mount"
    private static HashSet<String> listMountedVolumes() {
        HashSet<String> volumes = new HashSet<String>();
        String output = "";
        try {
            Process process = new ProcessBuilder(new String[0]).command(new String[]{"mount"}).redirectErrorStream(true).start();
            // The output is read before waiting, so a full pipe buffer cannot stall the child; a
            // failure leaves output empty and the set empty.
            InputStream inputStream = process.getInputStream();
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    output = output + new String(buffer, 0, read);
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps lines that mention vold, one of the listed filesystems and "rw"
        // (case-insensitive), skips "asec" lines, and adds every token that starts with "/" and
        // lacks "vold". For "/dev/block/vold/179:1 /mnt/extSd vfat rw,dirsync 0 0" only
        // "/mnt/extSd" is added.
        for (String line : output.split("\n")) {
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    for (String token : line.split(" ")) {
                        if (token.startsWith("/") && !token.toLowerCase(Locale.US).contains("vold")) {
                            volumes.add(token);
                        }
                    }
                }
            }
        }
        return volumes;
    }

    /**
     * Prefers the removable volume's app directory when one exists and accepts size; otherwise it
     * returns the primary app directory if that accepts size, else null. With no removable volume,
     * externalSDAppSpecific starts with "null", but the || short-circuits before it is checked.
     */
    public static String getIntOrExtSDPathBySize(Context context, long size) {
        String removableStoragePath = getRemovableStoragePath(context, false);
        String externalSDAppSpecific = getExternalSDAppSpecific(removableStoragePath, context);
        String internalStoragePath = getInternalStoragePath(context);
        if (removableStoragePath == null || !isCacheStorageAvailable(size, externalSDAppSpecific, context, false)) {
            return isCacheStorageAvailable(size, internalStoragePath, context, true) ? internalStoragePath : null;
        } else {
            return getExternalSDAppSpecific(removableStoragePath, context);
        }
    }

    /**
     * volumePath is expected to end with "/"; a null volumePath yields a path starting with "null".
     */
    public static String getExternalSDAppSpecific(String volumePath, Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(volumePath);
        sb.append("Android/data/");
        sb.append(context.getPackageName());
        sb.append("/files/");
        return sb.toString();
    }

    /**
     * Deletes only the plain files directly inside dstFile and leaves subdirectories alone. The
     * first file that fails to delete stops the loop with an IOException. The directory itself is
     * removed only on request, with the result ignored, so it stays while subdirectories remain; a
     * non-directory dstFile is left untouched.
     */
    public static void deleteDirectory(File dstFile, boolean isDeletedParentDir) throws IOException {
        if (dstFile.isDirectory()) {
            File[] listFiles = dstFile.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (!file.isDirectory() && !file.delete()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Unable to delete the file - ");
                        sb.append(file.getAbsolutePath());
                        throw new IOException(sb.toString());
                    }
                }
            }
            if (isDeletedParentDir) {
                dstFile.delete();
            }
        }
    }

    /**
     * Used bytes are summed over both app directories whichever path is checked, while free bytes
     * come from path alone. As a side effect, "path,freeMB,usedMB" is stored under
     * "internalPathFreeSpace" or "externalPathFreeSpace", with only that volume's usage.
     */
    public static boolean isCacheStorageAvailable(long size, String path, Context context, boolean isInternal) {

        float internalUsed;
        float removableUsed;
        SharedPreferences sdkSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        boolean available = true;
        String removableStoragePath = getRemovableStoragePath(context, true);
        String internalStoragePath = getInternalStoragePath(context);
        if (!TextUtils.isEmpty(internalStoragePath)) {
            internalUsed = usedMemory(internalStoragePath) * AnaConstants.ONE_GB;
        } else {
            internalUsed = 0.0f;
        }
        if (!TextUtils.isEmpty(removableStoragePath)) {
            removableUsed = usedMemory(removableStoragePath) * AnaConstants.ONE_GB;
        } else {
            removableUsed = 0.0f;
        }

        float usedMemory = internalUsed + removableUsed;
        float freeBytes = freeMemory(path) * AnaConstants.ONE_GB;
        if (isInternal) {
            StringBuilder sb = new StringBuilder();
            sb.append(path);
            sb.append(",");
            sb.append(String.valueOf(freeBytes / AnaConstants.ONE_MB));
            sb.append(",");
            sb.append(String.valueOf(internalUsed / AnaConstants.ONE_MB));
            sdkSharedPreferences.edit().putString("internalPathFreeSpace", sb.toString()).apply();
        } else {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(path);
            sb2.append(",");
            sb2.append(String.valueOf(freeBytes / AnaConstants.ONE_MB));
            sb2.append(",");
            sb2.append(String.valueOf(removableUsed / AnaConstants.ONE_MB));
            sdkSharedPreferences.edit().putString("externalPathFreeSpace", sb2.toString()).apply();
        }
        // The limit is a string in GiB that defaults to "3"; a non-numeric value throws
        // NumberFormatException here.
        float storageLimit = Float.parseFloat(sdkSharedPreferences.getString("prefetch_storage_limit", Integer.toString(3))) * AnaConstants.ONE_GB;

        // Three separate checks can each force false: under one MB free, size above the free
        // space, or size plus current SDK usage above the limit. With a 3 GiB limit and 2.5 GiB
        // used, a 0.6 GiB request is refused even on a nearly empty volume.
        if (freeBytes < AnaConstants.ONE_MB) {
            available = false;
        }
        float requiredBytes = size;
        if (requiredBytes > freeMemory(path) * AnaConstants.ONE_GB) {
            available = false;
        }
        if (requiredBytes + usedMemory > storageLimit) {
            available = false;
        }
        return available;
    }
}
