/*
 * Writes messages to the Android log, each method at a fixed priority. Every public call ends in
 * Logger.write, which turns the message into text and hands it to Log.println; the one exception
 * is logFailure, which passes a Throwable to Log.e. Calls without a tag use TAG. The trace and
 * mark calls prefix the location of the calling method, found from a stack trace.
 */
package com.zenvilin.base.util;

import android.util.Log;

/**
 * The app's logger. Messages go to the Android log under {@link #TAG}, or under the tag that the
 * caller gives. {@link Logger} holds the same calls under the names that most callers use.
 */
public final class AppLog {

    public static final String TAG = "AppLog";

    private AppLog() {
    }

    /**
     * Each AppLog method only forwards to the Logger method of the same priority, so both classes
     * write identical lines.
     */
    public static void log(Object msg) {
        Logger.log(msg);
    }

    public static void log(String tag, Object msg) {
        Logger.log(tag, msg);
    }

    public static void logTagged(String tag, Object msg) {
        Logger.log(tag, msg);
    }

    public static void verbose(Object msg) {
        Logger.verbose(msg);
    }

    public static void debug(Object msg) {
        Logger.debug(msg);
    }

    public static void d(Object msg) {
        Logger.debug(msg);
    }

    public static void d(String tag, Object msg) {
        Logger.d(tag, msg);
    }

    public static void info(Object msg) {
        Logger.info(msg);
    }

    public static void warn(Object msg) {
        Logger.warn(msg);
    }

    public static void error(Object msg) {
        Logger.error(msg);
    }

    public static void error(String tag, Object msg) {
        Logger.error(tag, msg);
    }

    public static void e(Object msg) {
        Logger.error(msg);
    }

    public static final class Logger {

        private Logger() {
        }

        private static void write(int priority, String tag, Object msg) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            Log.println(priority, tag, String.valueOf(msg));
        }

        /** The calling method, as "Class.method:line". */
        private static String caller() {
            // In this trace, index 0 is caller() itself, 1 is the Logger method that called it
            // (trace or mark), and 2 is the code that called that method.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            // A trace shorter than three frames falls back to its last, outermost frame.
            StackTraceElement at = stack.length > 2 ? stack[2] : stack[stack.length - 1];
            String cls = at.getClassName();
            return cls.substring(cls.lastIndexOf('.') + 1) + "." + at.getMethodName() + ":" + at.getLineNumber();
        }

        public static void log(Object msg) {
            write(Log.DEBUG, TAG, msg);
        }

        public static void log(String tag, Object msg) {
            write(Log.DEBUG, tag, msg);
        }

        public static void logWithTag(String tag, Object msg) {
            write(Log.DEBUG, tag, msg);
        }

        public static void debugWithTag(String tag, Object msg) {
            write(Log.DEBUG, tag, msg);
        }

        public static void d(String tag, Object msg) {
            write(Log.DEBUG, tag, msg);
        }

        public static void verbose(Object msg) {
            write(Log.VERBOSE, TAG, msg);
        }

        public static void debug(Object msg) {
            write(Log.DEBUG, TAG, msg);
        }

        public static void debug(String tag, Object msg) {
            write(Log.DEBUG, tag, msg);
        }

        /** Debug output of the engine's drawing path. */
        public static void dm(Object msg) {
            write(Log.DEBUG, TAG, msg);
        }

        public static void print(Object msg) {
            write(Log.DEBUG, TAG, msg);
        }

        public static void info(Object msg) {
            write(Log.INFO, TAG, msg);
        }

        public static void logInfo(Object msg) {
            write(Log.INFO, TAG, msg);
        }

        public static void warn(Object msg) {
            write(Log.WARN, TAG, msg);
        }

        public static void error(Object msg) {
            write(Log.ERROR, TAG, msg);
        }

        public static void error(String tag, Object msg) {
            write(Log.ERROR, tag, msg);
        }

        public static void c(Object msg) {
            write(Log.ERROR, TAG, msg);
        }

        public static void logError(Object msg) {
            write(Log.ERROR, TAG, msg);
        }

        public static void logFailure(Object msg, Throwable cause) {
            // Log.e adds the stack trace of cause to the line; this is the one call that skips
            // write.
            Log.e(TAG, String.valueOf(msg), cause);
        }

        /** Logs the calling method. */
        public static void trace() {
            write(Log.VERBOSE, TAG, caller());
        }

        public static void trace(Object msg) {
            write(Log.VERBOSE, TAG, caller() + " " + msg);
        }

        /** Logs the calling method as a mark in the log. */
        public static void mark() {
            // The leading dashes set the line apart from other log output.
            write(Log.DEBUG, TAG, "---- " + caller());
        }
    }
}
