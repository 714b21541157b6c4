/*
 * Static logging front end that forwards to android.util.Log only while the public enabled flag is
 * true. Every short- and long-named overload funnels into logChunked with an Android level
 * constant. logChunked prefixes the tag and, when a message is too long, splits it into
 * consecutive pieces, each handed to logAtLevel to pick the matching Log method. The flag is
 * shared static state read on every call, so changing it affects the calls that follow.
 */
package com.elmetra.qws.utils;

import android.util.Log;

/**
 * 带开关的日志工具, 只有 enabled 为 true 时才输出.
 */

public class BoltLogger {

    /**
     * 单条日志的最大长度, 超长的消息会被切分成多段输出.
     */
    private static final int MAX_CHUNK_LENGTH = 3000;
    /**
     * Prepended to every caller tag in logChunked, so a tag "Net" is logged as "Bolt_Net".
     */
    private static final String TAG_PREFIX = "Bolt_";

    /**
     * Public and false by default, so nothing is logged until some code sets it to true.
     */
    public static boolean enabled = false;

    public static final void d(String tag, Throwable e) {
        // The Throwable-only overloads use e.getMessage() as the text and also pass e so its stack
        // trace is printed. e must be non-null, because getMessage() runs here before the enabled
        // check.
        logChunked(Log.DEBUG, tag, e.getMessage(), e);
    }

    public static final void v(String tag, Throwable e) {
        logChunked(Log.VERBOSE, tag, e.getMessage(), e);
    }

    public static final void i(String tag, Throwable e) {
        logChunked(Log.INFO, tag, e.getMessage(), e);
    }

    public static final void e(String tag, Throwable e) {
        logChunked(Log.ERROR, tag, e.getMessage(), e);
    }

    public static final void w(String tag, Throwable e) {
        logChunked(Log.WARN, tag, e.getMessage(), e);
    }

    public static final void d(String tag, String msg) {
        // The String-only overloads pass a null throwable, so only the text is written.
        logChunked(Log.DEBUG, tag, msg, null);
    }

    public static final void v(String tag, String msg) {
        logChunked(Log.VERBOSE, tag, msg, null);
    }

    public static final void i(String tag, String logMsg) {
        logChunked(Log.INFO, tag, logMsg, null);
    }

    public static final void e(String tag, String logMsg) {
        logChunked(Log.ERROR, tag, logMsg, null);
    }

    public static final void w(String tag, String logMsg) {
        logChunked(Log.WARN, tag, logMsg, null);
    }

    public static final void d(String tag, String msg, Throwable e) {
        logChunked(Log.DEBUG, tag, msg, e);
    }

    public static final void v(String tag, String msg, Throwable e) {
        logChunked(Log.VERBOSE, tag, msg, e);
    }

    public static final void i(String tag, String msg, Throwable e) {
        logChunked(Log.INFO, tag, msg, e);
    }

    public static final void e(String tag, String msg, Throwable e) {
        logChunked(Log.ERROR, tag, msg, e);
    }

    public static final void w(String tag, String msg, Throwable e) {
        logChunked(Log.WARN, tag, msg, e);
    }

    // Long names used by the callers.
    public static final void debug(String tag, String msg) { d(tag, msg); }
    public static final void verbose(String tag, String msg) { v(tag, msg); }
    public static final void info(String tag, String msg) { i(tag, msg); }
    public static final void warn(String tag, String msg) { w(tag, msg); }
    public static final void warn(String tag, Throwable e) { w(tag, e); }
    public static final void warn(String tag, String msg, Throwable e) { w(tag, msg, e); }
    public static final void error(String tag, String msg) { e(tag, msg); }
    public static final void error(String tag, Throwable e) { e(tag, e); }
    public static final void error(String tag, String msg, Throwable e) { e(tag, msg, e); }

    private static final void logChunked(int level, String tag, String msg, Throwable e) {
        if (enabled) {
            // The prefix is added inside the enabled check, so no string concatenation happens
            // while logging is off.
            tag = TAG_PREFIX + tag;
            // A null message counts as length 0 and takes the single-call branch, so Log receives
            // the null text as is.
            final int len = msg == null ? 0 : msg.length();
            // Messages of up to exactly 3000 characters go out in one call.
            if (len <= MAX_CHUNK_LENGTH) {
                logAtLevel(level, tag, msg, e);
            } else {

                // 分割并打印.
                final int chunkCount = len % MAX_CHUNK_LENGTH == 0 ? len / MAX_CHUNK_LENGTH : len / MAX_CHUNK_LENGTH + 1;     // integer division

                // The chunk count above rounds up: 7000 chars gives 7000/3000 = 2 with a remainder
                // of 1000, so 3 chunks, while 6000 gives exactly 2.
                for (int i = 0; i < chunkCount; i++) {
                    // max is the exclusive end of chunk i; for 7000 chars the chunks are [0,3000),
                    // [3000,6000) and [6000,7000), the last clipped to len by the branch below.
                    int max = MAX_CHUNK_LENGTH * (i + 1);
                    if (max >= len) {
                        // The throwable is passed with every chunk, so its stack trace is repeated
                        // once per chunk.
                        logAtLevel(level, tag, msg.substring(i * MAX_CHUNK_LENGTH, len), e);
                    } else {
                        logAtLevel(level, tag, msg.substring(i * MAX_CHUNK_LENGTH, max), e);
                    }
                }
            }
        }
    }

    private static void logAtLevel(int level, String tag, String msg, Throwable e) {
        // Only these five levels are handled; any other level value falls through and logs
        // nothing.
        switch (level) {
            case Log.DEBUG:
                Log.d(tag, msg, e);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg, e);
                break;
            case Log.INFO:
                Log.i(tag, msg, e);
                break;
            case Log.ERROR:
                Log.e(tag, msg, e);
                break;
            case Log.WARN:
                Log.w(tag, msg, e);
                break;
        }
    }
}
