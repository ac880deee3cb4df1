/*
 * Gathers device facts from the Android build info, StatFs, the runtime and the Linux files under
 * /proc and /sys, and turns them into coarse levels from 1 to 3. The init method combines the
 * memory, core and CPU levels into one performance level that getPerformanceLevel then returns.
 * The other methods answer one question each: the SDK version, 64-bit support, screen density,
 * low-RAM status, or whether Build.MODEL matches a case-insensitive list of model prefixes. The
 * only shared state is the performance level, the RAM input that init stores and the cached 64-bit
 * answer.
 */
package com.zenvilin.android.engine.base.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.zenvilin.base.util.AppLog.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceUtil
{
    /**
     * Stays 0 until init runs, then holds 1 to 3.
     */
    private static int performanceLevel = 0;
    /**
     * Set only by init, and read by getMemoryLevel.
     */
    private static int ramLevelInput = 0;
    /**
     * Stays null until the first is64Bit call, so os.arch is read only once.
     */
    private static Boolean is64BitCache;

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static float getAvailableStorageMb(File output) {
        long blockSize;
        long availableBlocks;
        // The long-returning StatFs getters exist from API 18; the older branch widens the int
        // getters to long and gives the same product.
        if(getSdkVersion() >= 18) {
            StatFs statFs = new StatFs(output.getPath());
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            StatFs statFs = new StatFs(output.getPath());
            availableBlocks = (long)statFs.getBlockSize();
            long blocks = (long)statFs.getAvailableBlocks();
            blockSize = availableBlocks;
            availableBlocks = blocks;
        }

        // Divides by 1024 × 1024 bytes; for example, 4096-byte blocks × 256 free blocks =
        // 1,048,576 bytes, which gives 1.0.
        return blockSize * availableBlocks / 1.048576E06F;
    }

    public static int getCpuCoreLevel() {
        int processors = Runtime.getRuntime().availableProcessors();
        // One core gives level 1, two or three cores give level 2, and four or more give level 3.
        return 1 >= processors?1:(4 > processors?2:3);
    }

    /**
     * Reads the first line of cpu0's cpuinfo_max_freq, which Linux reports in kHz, and parses it.
     */
    public static long getMaxCpuFreq() {
        String digits = "";

        try {
            RandomAccessFile file = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String line = file.readLine();
            file.close();

            // Keeps only the digit characters, so surrounding whitespace or text is dropped before
            // parsing.
            for(int index = 0; index < line.length(); ++index) {
                char ch = line.charAt(index);
                if('0' <= ch && '9' >= ch) {
                    digits = digits + ch;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        long result;
        try {
            // If no digits were collected, parsing the empty string throws and the result falls
            // back to 0.
            result = Long.parseLong(digits);
        } catch (Exception e) {
            result = 0L;
        }

        return result;
    }

    public static int getPerformanceLevel() {
        return performanceLevel;
    }

    private static int getCpuFreqLevel() {
        // Compares the value from getTotalMemory with fixed thresholds. For example, 1,800,000 is
        // below 2,000,000 but not below 1,500,000, so the result is 2.
        long totalMemory = getTotalMemory();
        return 1500000L > totalMemory?1:(2000000L > totalMemory?2:3);
    }

    private static int getMemoryLevel() {
        int ram = ramLevelInput;
        // For example, an input of 3000 is at least 2048 but below 4096, which gives level 2.
        return 2048 > ram?1:(4096 > ram?2:3);
    }

    /**
     * The first line of /proc/meminfo is MemTotal in kB. For example, "MemTotal: 3912345 kB"
     * yields 3912345, and any read or parse failure yields 0.
     */
    public static long getTotalMemory() {
        String digits = "";

        try {
            RandomAccessFile file = new RandomAccessFile("/proc/meminfo", "r");
            String line = file.readLine();
            file.close();

            for(int index = 0; index < line.length(); ++index) {
                char ch = line.charAt(index);
                if('0' <= ch && '9' >= ch) {
                    digits = digits + ch;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        long result;
        try {
            result = Long.parseLong(digits);
        } catch (Exception e) {
            result = 0L;
        }

        return result;
    }

    public static boolean is64Bit() {
        if(is64BitCache == null) {
            // An arch such as "aarch64" or "x86_64" gives true, and "armv7l" gives false.
            is64BitCache = Boolean.valueOf(System.getProperty("os.arch").contains("64"));
        }

        return is64BitCache.booleanValue();
    }

    public static boolean isHighEndApi() {
        return isSdkAtLeast18Alt();
    }

    public static boolean isLgF310lModel() {
        // String.matches needs the whole string to match, so the trailing .* turns each pattern
        // into a case-insensitive prefix test.
        return (Build.MODEL.matches("(?i)(LG-F310L).*"));
    }

    public static boolean isNexusLegacy() {
        return isNexus();
    }

    /**
     * True when the model matches any of the six model lists.
     */
    public static boolean isProblematicDevice() {
        return (isLgLowEnd() || isLgMidEnd() ||
            isLgF310lModel() || isImA870Model() ||
            isImA850Model() || isImA860Model());
    }

    public static boolean isNexus() {
        if(Build.MODEL.matches("(?i)(Nexus).*")) {
            return true;
        }
        return false;
    }

    public static boolean isSamsungLowEnd()
    {
        if(Build.MODEL.matches("(?i)(SM-G850S|SM-G850K|SM-G850L|SM-G850A|SM-G8508S|SM-J500M|SM-J500F|SM-J510MN).*")) {
            return true;
        }
        return false;
    }

    public static boolean isHighDensity(Context context) {
        Logger.d("David", "density : " + context.getResources().getDisplayMetrics().density + " SDK_INT : " + Build.VERSION.SDK_INT);

        try {
            // A density of 3.0 or more, or any SDK from Q (29) on, gives true; an exception while
            // reading the metrics gives false.
            return context.getResources().getDisplayMetrics().density >= 3.0D || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True on devices the system itself counts as low on memory.
     */
    public static boolean isLowMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.isLowRamDevice();
    }

    public static boolean isLgLowEnd() {
        return (Build.MODEL.matches("(?i)(LG-E973|LG-E975|LG-E977|LG-E971|LG-E970|LG-LS970|L-01E|LG-F180|LG-F180S|LG-F180K|LG-F180L).*"));
    }

    public static boolean isLgMidEnd() {
        return (Build.MODEL.matches("(?i)(LG-F240S|LG-F240K|LG-F240L|LG-F220K|L-04E|LG_E985T|LG-E980|LG-E988|LG-E975).*"));
    }

    public static boolean isSdkAtLeast18() {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT;
    }

    public static boolean isSdkAtLeast18Alt() {
        return Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT;
    }

    public static boolean isSdkAtLeast18Base() {
        return Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT;
    }

    public static boolean isImA870Model() {
        return (Build.MODEL.matches("(?i)(IM-A870S|IM-A870K|IM-A870L).*"));
    }

    public static boolean isImA860Model() {
        return (Build.MODEL.matches("(?i)(IM-A860S|IM-A860K|IM-A860L).*"));
    }

    public static boolean isImA850Model() {
        return (Build.MODEL.matches("(?i)(IM-A850S|IM-A850K|IM-A850L).*"));
    }

    /**
     * Must run before getPerformanceLevel, which returns 0 until this is called.
     */
    public static void init(int ramLevel) {
        ramLevelInput = ramLevel;
        // Takes the weakest of the three levels. For example, memory 3, eight cores (3) and
        // frequency level 2 give 2.
        performanceLevel = Math.min(Math.min(getMemoryLevel(), getCpuCoreLevel()), getCpuFreqLevel());
        // Level 2 moves up to 3 when cpu0's maximum frequency is above 2,000,000 kHz, for example
        // 2,400,000.
        if(2 == performanceLevel && 2000000L < getMaxCpuFreq()) {
            performanceLevel = 3;
        }

    }
}
