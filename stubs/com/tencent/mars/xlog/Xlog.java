// Stand-in for Tencent Mars' Xlog (its native library cannot load on the JVM): writes the lines as
// text to <prefix>_<yyyyMMdd>.xlog in the log folder given to open; in asynchronous mode they wait
// in memory until a flush or close.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int AppednerModeAsync = 0;

    private static final StringBuilder buffer = new StringBuilder();
    private static File logFile;
    private static int minLevel;
    private static boolean async;

    public static synchronized void open(boolean isLoadLib, int level, int mode, String cacheDir,
                                         String logDir, String namePrefix, String pubKey) {
        minLevel = level;
        async = mode == AppednerModeAsync;
        logFile = new File(logDir, namePrefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".xlog");
    }

    public static synchronized void logWrite2(int level, String tag, String filename, String funcname, int line,
                                              int pid, long tid, long maintid, String log) {
        if (logFile != null && level >= minLevel) {
            buffer.append(String.format(Locale.US, "[%c][%tF %<tT.%<tL][%d, %d][%s][%s, %s, %d][%s%n",
                    " DIWE".charAt(level), new Date(), pid, tid, tag, filename, funcname, line, log));
            if (!async) {
                write();
            }
        }
    }

    private static synchronized void write() {
        if (logFile == null || buffer.length() == 0) {
            return;
        }
        try (Writer out = new FileWriter(logFile, true)) {
            out.write(buffer.toString());
            buffer.setLength(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the waiting lines (instance 0: the default log). */
    public void appenderFlush(long logInstancePtr, boolean isSync) {
        write();
    }

    public void appenderClose() {
        write();
        logFile = null;
    }
}
