package com.zenvilin.android.engine.gl;

import android.opengl.GLES20;

import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;

import java.nio.IntBuffer;

public class GlConfig extends HtmlHelper
{
    /**
     * Mutable global flags shared by the whole engine.
     */
    public static boolean enabledByDefault = true;
    public static boolean extraFlag = false;
    public static boolean featureFlag = false;
    public static boolean stateFlag = false;

    /**
     * When false, taking a picture first clears the preview callback.
     */
    public static boolean keepPreviewCallback = true;   //default;

    public static boolean modeFlag = false;

    /**
     * 0 means not queried yet.
     */
    public static int maxTextureSize = 0;
    public static int configValue = 0;

    /** Keep front-camera pictures mirrored as in the preview. */
    public static boolean mirror = true;
    /** Mirror pictures of camera 1 taken from the preview. */
    public static boolean flipLeft = false;
    /** Record front-camera video unmirrored. */
    public static boolean flipFrontVideo = false;
    public static boolean frontMirrorDisabled = false;
    public static boolean glEs3Supported = false;
    public static boolean isDebug = false;
    public static boolean isEnabled = false;
    /** Restart the preview after a picture is taken. */
    public static boolean restartAfterCapture = false;
    /** Device rotation in degrees for the camera; hides HtmlHelper.orientation, a panel height. */
    public static int orientation;
    /** Device orientation frozen for the picture being saved. */
    public static int saveOrientation = 0;
    public static boolean saveOrigSupported = true;

    // Queries the GL limit once and caches it
    public static int getMaxTextureSize() {
        // Only a positive cached value is reused, so a 0 result is queried again next time.
        if(0 < GlConfig.maxTextureSize) {
            return GlConfig.maxTextureSize;
        } else {
            IntBuffer intBuffer = IntBuffer.allocate(1);
            // Must run on a thread with a current GL context, or the value read is not meaningful.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, intBuffer);
            GlConfig.maxTextureSize = intBuffer.array()[0];
            Logger.log("testtt " + GlConfig.maxTextureSize);
            return GlConfig.maxTextureSize;
        }
    }
}
