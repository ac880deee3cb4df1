/*
 * Holds shared static device, memory and texture levels plus a fallback value, and on SDK 18 or
 * later runs the device-model check when the class loads.
 */
package com.zenvilin.android.engine.base;

import com.zenvilin.android.engine.base.gl.DeviceUtil;

public class BaseConfig
{

    public static int fallbackValue = 9999;

    public static int deviceLevel;
    public static int memoryLevel;
    public static int textureLevel;

    static {
        if (DeviceUtil.isSdkAtLeast18()) {
            DeviceUtil.isProblematicDevice();
        }
    }
}
