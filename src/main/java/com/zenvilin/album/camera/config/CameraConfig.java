/*
 * Keeps app-wide settings and runtime state in public static fields that any screen can read or
 * overwrite. The values cover mode flags, counters and times, file and folder paths, premium and
 * reward flags, and layout measurements. LayoutHelper.computeLayout writes isTallScreen,
 * isShortScreen, previewOffsetX, bottomMarginPx, toolbarHeight, iconHeight, showGridGuide and
 * dpWidth. The save folder paths are fixed at class load from the API level. restartApp is the
 * only method declared here, and it ends the process.
 */
package com.zenvilin.album.camera.config;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.zenvilin.album.camera.camera.ActivityCamera;
import com.zenvilin.album.camera.camera.FlashMode;
import com.zenvilin.album.camera.folder.CollageLayout;
import com.zenvilin.album.camera.save.MediaLoader;
import com.zenvilin.android.engine.gl.GlConfig;

import java.util.ArrayList;

public class CameraConfig extends GlConfig {

    public static boolean isPremium, videoMode, isDebugMode, faceDetectEnabled, locationEnabled, isVibrate,
            isRecording, timerEnabled, soundEnabled, gridEnabled, beautyEnabled, isNightMode, isHdr, isFrontCamera;

    public static int imageWidth, dpHeight, videoWidth, photoCount, videoCount,
            startHour, startMinute, endHour, endMinute, zoomStep;

    public static String timerTip, splashPath, topScale, folderPath, watermarkPattern,
            cropPath, stickerPath, frameName, languageCode;

    public static Location lastLocation;

    public static float previewOffsetY;

    public static Bitmap lastThumbnail;

    public static Uri lastImageUri;

    public static ArrayList<String> selectedPaths;

    public static Uri outputUri;

    public static boolean isFromNoah;

    /**
     * Unicode code points stored as ints because they lie above the 16-bit char range. Turning one
     * into text needs Character.toChars or StringBuilder.appendCodePoint.
     */
    public static int[] emojiCodePoints = new int[] {
            0x1F601,
            0x1F602,
            0x1F603,
            0x1F604,
            0x1F605,
            0x1F606,
            0x1F609,
            0x1F60A,
            0x1F60B,
            0x1F60C,
            0x1F60D,
            0x1F60F,
            0x1F612,
            0x1F613,
            0x1F614,
            0x1F616,
            0x1F618,
            0x1F61A,
            0x1F61C,
            0x1F61D,
            0x1F61E,
            0x1F620,
            0x1F621,
            0x1F622,
            0x1F623,
            0x1F624,
            0x1F625,
            0x1F628,
            0x1F629,
            0x1F62A,
            0x1F62B,
            0x1F62D,
            0x1F630,
            0x1F631,
            0x1F632,
            0x1F633,
            0x1F635,
            0x1F637,
            0x1F638,
            0x1F639,
            0x1F63A,
            0x1F63B,
            0x1F63C,
            0x1F63D,
            0x1F63E,
            0x1F63F,
            0x1F640,
            0x1F645,
            0x1F646,
            0x1F647,
            0x1F648,
            0x1F649,
            0x1F64A,
            0x1F64B,
            0x1F64C,
            0x1F64D,
            0x1F64E,
            0x1F64F
    };

    /**
     * Chosen once at class load. Below API 30 (Build.VERSION_CODES.R) it is an absolute path under
     * external storage's DCIM folder ending in a slash; from API 30 on it is only the relative
     * path starting with the DCIM directory name.
     */
    public static final String PHOTODIR = Build.VERSION.SDK_INT<Build.VERSION_CODES.R?
            Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_DCIM + "/NaturalCamera/"
            : Environment.DIRECTORY_DCIM + "/NaturalCamera/";

    /**
     * Same directory as PHOTODIR but without the trailing slash, again absolute only below API 30:
     * the default save folder.
     */
    public static final String photoDirPlain =  Build.VERSION.SDK_INT<Build.VERSION_CODES.R?
            Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_DCIM + "/" + "NaturalCamera"
                                            : Environment.DIRECTORY_DCIM + "/" + "NaturalCamera";


    /**
     * The save folder in use: photoDirPlain until the user picks another one.
     */
    public static String photoDirRoot =  Build.VERSION.SDK_INT<Build.VERSION_CODES.R?
            Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_DCIM + "/"
                            + "NaturalCamera"
            : Environment.DIRECTORY_DCIM + "/"
                            + "NaturalCamera";

    /**
     * Null until something assigns a list, so readers must check for null.
     */
    public static ArrayList<CollageLayout> mediaItems = null;

    public static CameraPage startPage = CameraPage.START_PAGE_MAIN;
    public static boolean isLoggedIn = false, isFirstLaunch = false;

    public static String aspectRatioName = "1:0.25";

    public static Quality qualityLevel = Quality.HIGH;

    public static int selectedIndex = -1;

    public static boolean splashShown = false;

    /**
     * headerStyle keeps an ordinal of MediaLoader.LayoutMode, so reordering that enum's constants
     * changes which mode a stored value means.
     */
    public static int lastFilterId = -1,
            headerStyle = MediaLoader.LayoutMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal(),
            maxPhotos = 5;

    public static boolean isSelectionMode = false;

    static {
        // results are discarded
        String.valueOf(33205);
        String.valueOf(11221);
    }

    public static boolean isTallScreen = false, isShortScreen = false;

    public static int bottomMarginPx = 0, toolbarHeight = 0;

    public static float previewOffsetX = 0f;

    public static boolean showGridGuide = false;

    public static int statusBarHeight = 0, iconHeight = 0,
            primaryColor = -14755643, accentColor = -12237499, overlayColor = 2135246149;

    public static boolean isTorchOn = false;

    public static int filterIndex = 0;

    public static boolean isLoopMode = false, internalStorage = false;

    public static FlashMode flashMode = FlashMode.OFF;

    public static int colorIndex = 0, cameraId = -1;

    public static boolean watermarkEnabled = false;

    public static int captureDelay = 5, dpWidth = 0;

    public static String freepassRenewalKey = "sales_freepass_year_renewal";

    /**
     * freepassFlag copies the reference renewalFlag holds at class load. Boolean values are
     * immutable, so later assignments to either field do not affect the other.
     */
    public static Boolean renewalFlag = true, freepassFlag = renewalFlag;

    /**
     * defaultFlag: the user is VIP; premiumFlag: a one-day reward is running. NaturalActivity sets
     * both from PrefUtil when a screen opens.
     */
    public static boolean defaultFlag = false, premiumFlag = false;

    /**
     * gestureEnabled: save the original next to the edited photo (pref isSaveOrig).
     */
    public static boolean gestureEnabled, isShowingAd, brightnessVisible, touchShot, quickRelease,
            defaultConShot, smileShutter, autoSaveEnabled, finishAfterSave, imageSaved, pendingReload,
            isPickMode;

    public static int saveQuality, zoomLevel, nativeBannerPreloadSize = 5, timer, collageShotCount,
            previewVignette = -1, previewBlur = -1, sortOrder, burstCount = 5, selectedLogoIndex = -1,
            gridType = -1;

    public static float topOffset, bottomOffset, ratioOffset;

    /**
     * defaultSavePath starts as photoDirPlain, which is declared earlier and so already has its
     * value when this initializer runs.
     */
    public static String lastPhotoPath, lastVideoPath, promotionLink, promotionLinkKey, promotionImage,
            imageName, videoName, folderName, savedImageId, defaultSavePath = photoDirPlain;

    public static Uri lastSavedUri, saveResult;

    /**
     * Screens the camera can open to; startPage holds the current choice and defaults to
     * START_PAGE_MAIN.
     */
    public enum CameraPage {
        START_PAGE_MAIN,
        FILTER_CAMERA_BACK,
        BEAUTY_CAMERA_FRONT,
    }

    public static void restartApp(Activity activity) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the task runs 1000 ms later.
        new Handler().postDelayed(() -> {
            // Finishes every activity in the task's affinity and starts ActivityCamera from the
            // finishing activity. System.exit(0) then ends the process, which resets every static
            // field here to its initializer for the activity that comes up next.
            ActivityCompat.finishAffinity(activity);
            Intent mStartActivity = new Intent(activity, ActivityCamera.class);
            activity.startActivity(mStartActivity);
            System.runFinalization();
            System.exit(0);
        }, 1000);
    }

    public static String shareText;

    /**
     * Quality levels; qualityLevel defaults to HIGH.
     */
    public enum Quality{
        HIGH, MEDIUM, NORMAL, NONE
    }

}
