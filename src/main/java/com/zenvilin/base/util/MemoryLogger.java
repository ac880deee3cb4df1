/*
 * Logs heap usage in megabytes. The figures are Java heap in use (total minus free) and the native
 * heap size. logHeapUsage builds one line, logs it, and when asked runs a garbage collection and
 * logs the figures again. logMemory is the shortcut that always forces the collection.
 */
package com.zenvilin.base.util;

import android.os.Debug;
import android.view.View;

import java.util.Locale;

public class MemoryLogger {

    private static void appendMegabytes(StringBuilder text, long memoryBytes) {

        // For example, 3,145,728 bytes divided by 1,048,576 prints as "3.0 MB". The default locale
        // may render the decimal point as a comma.
        long megaByte = 1024 * 1024;

        text.append(
                String.format(Locale.getDefault(), "%.1f MB", (float) memoryBytes / megaByte)
        );
    }

    public static void logMemory() {

        logHeapUsage(null, true);
    }

    /**
     * The view argument is not read here, so null is accepted.
     */
    public static void logHeapUsage(View view, boolean forceGC) {

        StringBuilder text = new StringBuilder(1024);
        Runtime runtime = Runtime.getRuntime();

        // get memory info
        long allocatedMemory = runtime.totalMemory() - runtime.freeMemory();

        text.append("Before Heap: ");
        appendMegabytes(text, allocatedMemory);
        text.append(" Java ");
        appendMegabytes(text, Debug.getNativeHeapSize());
        text.append(" native / ");

        AppLog.Logger.log("memory!!!!!!!!!!!!!!!! " + text.toString());

        if (forceGC) {
            runtime.gc();
            allocatedMemory = runtime.totalMemory() - runtime.freeMemory();
            // The after-collection figures are appended to the same builder, so the second log
            // line shows the before and after readings together.
            text.append("Heap: ");
            appendMegabytes(text, allocatedMemory);
            text.append(" Java ");
            appendMegabytes(text, Debug.getNativeHeapSize());
            text.append(" native");
            AppLog.Logger.log("memory gc after!!!!!!!!!!!!!!!! " + text.toString());
        }
    }
}
