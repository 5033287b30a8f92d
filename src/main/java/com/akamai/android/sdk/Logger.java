package com.akamai.android.sdk;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

/**
 * SDK logging to android.util.Log under one tag, filtered by the current level.
 */
public final class Logger {

    /**
     * Ordered from most to least verbose. DEBUG prints everything, INFO drops the detailed dd()
     * lines, WARN and ERROR print errors only, NONE prints nothing.
     */
    public enum LEVEL {
        /**
         * isEnabled compares ordinals, so this order is the filter order; inserting or moving a
         * constant changes what each level prints.
         */
        DEBUG, INFO, WARN, ERROR, NONE
    }

    private static final String TAG = "VocSDK";

    // android.util.Log cuts a single entry at about 4 KB, so longer messages go out in pieces.
    private static final int MAX_ENTRY_LENGTH = 4000;

    // Debug output is opt-in (sdk.properties "setLogLevelDebug", or setLevel), so only errors are
    // printed by default.
    private static volatile LEVEL currentLevel = LEVEL.ERROR;

    private Logger() {
    }

    public static LEVEL getCurrentLogLevel() {
        return currentLevel;
    }

    /**
     * A null level is ignored.
     */
    public static void setLevel(LEVEL level) {
        if (level != null) {
            currentLevel = level;
        }
    }

    public static void d(String msg) {
        // d() asks for INFO, so it prints at DEBUG and INFO and is dropped at WARN, ERROR and
        // NONE.
        if (isEnabled(LEVEL.INFO)) {
            write(Log.DEBUG, msg, null);
        }
    }

    public static void d(String msg, Throwable tr) {
        if (isEnabled(LEVEL.INFO)) {
            write(Log.DEBUG, msg, tr);
        }
    }

    public static void e(String msg) {
        if (isEnabled(LEVEL.ERROR)) {
            write(Log.ERROR, msg, null);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (isEnabled(LEVEL.ERROR)) {
            write(Log.ERROR, msg, tr);
        }
    }

    /**
     * Detailed debug line, printed only at DEBUG. The arguments are joined with spaces; a trailing
     * Throwable is logged with its stack trace instead of being joined.
     */
    public static void dd(Object... args) {
        if (!isEnabled(LEVEL.DEBUG)) {
            return;
        }
        if (args == null) {
            // A null array, as from dd((Object[]) null), still gives one line reading "null".
            write(Log.VERBOSE, "null", null);
            return;
        }
        int count = args.length;
        Throwable tr = null;
        // Only the last argument is taken as the stack trace; a Throwable anywhere else is joined
        // as text.
        if (count > 0 && args[count - 1] instanceof Throwable) {
            tr = (Throwable) args[count - 1];
            count--;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.valueOf(args[i]));
        }
        write(Log.VERBOSE, sb.toString(), tr);
    }

    /**
     * Dumps the SDK configuration and device state.
     */
    public static void logCurrentConfiguration(Context context) {
        AnaUtils.logCurrentState(context);
    }

    /**
     * Dumps every stored feed item.
     */
    public static void logExistingContent(Context context) {
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                null, null, null, null);
        if (cursor == null) {
            d("Logger: no feed content available");
            return;
        }
        try {
            d("Logger: feed items: " + cursor.getCount());
            while (cursor.moveToNext()) {
                AnaFeedItem item = new AnaFeedItem(cursor);
                d("Logger: id: " + item.getId()
                        + ", title: " + item.getTitle()
                        + ", type: " + item.getType()
                        + ", resourceready: " + item.isResourceReady()
                        + ", size: " + item.getSize()
                        + ", sourcePath: " + item.getSourcePath()
                        + ", downloadState: " + item.getDownloadState());
            }
        } finally {
            // Closed in finally so the cursor is released even if building an AnaFeedItem throws.
            cursor.close();
        }
    }

    private static boolean isEnabled(LEVEL level) {
        // A request prints when the current level is at or before it. For example, at WARN, e()
        // (ERROR) prints and d() (INFO) does not. The NONE test keeps output off even for a
        // request made at NONE.
        return currentLevel.ordinal() <= level.ordinal() && currentLevel != LEVEL.NONE;
    }

    private static void write(int priority, String msg, Throwable tr) {
        String text = msg == null ? "null" : msg;
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        // Splits into 4000-character entries. For example, 9000 characters go out as 4000, 4000
        // and 1000.
        for (int start = 0; start < text.length(); start += MAX_ENTRY_LENGTH) {
            Log.println(priority, TAG, text.substring(start, Math.min(text.length(), start + MAX_ENTRY_LENGTH)));
        }
        // For empty text the loop runs zero times, so one empty entry is written here instead.
        if (text.isEmpty()) {
            Log.println(priority, TAG, text);
        }
    }
}
