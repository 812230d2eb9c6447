/*
 * Wraps the Mars Xlog library as a process-wide file logger. init must run before anything is
 * written: it creates a log directory under the files dir and a cache directory, deletes log files
 * older than 15 days, and opens Xlog in async mode. The static isInitialized flag gates log, flush
 * and close, so all three do nothing until init succeeds, and close resets the flag so init can
 * run again. d, i, w and e pass a level to log, which takes the caller's file, method and line
 * from the stack trace and writes them with process and thread IDs.
 */
package com.fenlarix.tigoenglish.parent.util;

import android.content.Context;
import android.util.Log;

import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class XLogger {
    /**
     * Set only after Xlog.open returns without throwing, and cleared again by close.
     */
    private static boolean isInitialized = false;
    /**
     * Passed unchanged to Xlog.open as its last argument.
     */
    private static final String pubKey = "edd7caf70a16a6dd88f658b7bb7c1a0aeaac576f5927ded5b3d8678410165240bf3465609cefce947747e548063a872ca1bb745768e19363e01a2cec1ce0cbeb";

    public static void init(Context context) {
        if(!isInitialized){
            try {
                String logPath = getLogPath(context);
                String cachePath = context.getCacheDir().getAbsolutePath() + "/xlog";

                // The log directory under the files dir, created and pruned before Xlog opens it.
                File logDir = new File(logPath);
                if (!logDir.exists()) logDir.mkdirs();
                cleanOldLogs(logDir);

                File cacheDir = new File(cachePath);
                if (!cacheDir.exists()) cacheDir.mkdirs();

                //xlog初始化
                Xlog.open(true, Xlog.LEVEL_DEBUG, Xlog.AppednerModeAsync,
                        cachePath, logPath, "ExampleApp", pubKey);

                // Stays false if any step above throws, so a later init call tries again.
                isInitialized = true;
                Log.d("XLogManager", "XLog initialized successfully");

            } catch (Exception e) {
                Log.e("XLogManager", Objects.requireNonNull(e.getMessage()));
            }

        }
    }

    private static String getLogPath(Context context) {
        // This method creates the directory itself, so init's own exists check normally finds it
        // already present.
        File logDir = new File(context.getFilesDir(), "xLogs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDir.getAbsolutePath();
    }

    private static void cleanOldLogs(File logDir) {
        if (logDir == null || !logDir.exists() || !logDir.isDirectory()) {
            return;
        }

        try {
            // 15 days is 1,296,000,000 ms. A file last modified 16 days ago falls below this
            // cutoff and is deleted, while one 14 days old is kept.
            long cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15);
            // listFiles returns null if the directory cannot be read, hence the null check below.
            File[] files = logDir.listFiles();
            int deletedCount = 0;

            if (files != null) {
                for (File file : files) {
                    // Only plain files are considered; subdirectories are never removed.
                    if (file.isFile() && file.lastModified() < cutoffTime) {
                        if (file.delete()) {
                            deletedCount++;
                        }
                    }
                }
            }

            if (deletedCount > 0) {
                Log.d("XLogManager", "Cleaned " + deletedCount + " old log files (older than 15 days)");
            }
        } catch (Exception e) {
            Log.e("XLogManager", "Failed to clean old logs: " + e.getMessage());
        }
    }

    public static void flush(long timeout, boolean isSync) {
        if(isInitialized) {
            try {
                // Each call goes through a newly created Xlog object, and timeout and isSync are
                // passed along unchanged.
                new Xlog().appenderFlush(timeout, isSync);
            } catch (Exception e) {
                // Reported through this class's own error level, so the entry is written only
                // while the logger is still initialized.
                e("XLogManager", e.getMessage());
            }
        }
    }

    public static void flush() {
        // Zero timeout in synchronous mode.
        flush(0, true);
    }

    public static void close() {
        if(isInitialized) {
            try {
                // Flushes first so buffered async entries reach the file before the appender is
                // closed.
                flush();
                new Xlog().appenderClose();
                // Reset only when flushing and closing did not throw.
                isInitialized = false;
            } catch (Exception e) {
                e("XLogManager", e.getMessage());
            }
        }
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void log(int level, String tag, String message) {

        // Entries sent before init or after close are dropped without notice.
        if(!isInitialized) return;

        // 调用位置为 XLogger 自身栈帧之后的第一层
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The runtime's own frames come first (one on a JVM, two on Android), then log and
        // d/i/w/e; both are skipped, so a direct call to log records its caller as well.
        int index = 0;
        while (index < stackTrace.length - 1 && !stackTrace[index].getClassName().equals(XLogger.class.getName())) index++;
        while (index < stackTrace.length - 1 && stackTrace[index].getClassName().equals(XLogger.class.getName())) index++;
        // Example on Android with foo calling d: the frames are VMStack, Thread, log, d, foo. The
        // first loop stops at log (index 2), and the second skips log and d and stops at foo
        // (index 4). If no XLogger frame is found, index ends at the last element, so it stays in
        // range.
        StackTraceElement caller = stackTrace[index];

        int pid = android.os.Process.myPid();
        // tid is the Java Thread ID, while the value passed as maintid is the calling thread's
        // native ID from myTid.
        long tid = Thread.currentThread().getId();
        int maintid = android.os.Process.myTid();

        Xlog.logWrite2(level, tag, caller.getFileName(), caller.getMethodName(),
                caller.getLineNumber(), pid, tid, maintid, message);
    }

    /**
     * Each level helper adds one XLogger frame, which the stack walk in log skips.
     */
    public static void d(String tag, String message) {
        log(Xlog.LEVEL_DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(Xlog.LEVEL_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Xlog.LEVEL_WARNING, tag, message);
    }

    public static void e(String tag, String message) {
        log(Xlog.LEVEL_ERROR, tag, message);
    }
}
