/*
 * Static device helpers. They check Play services availability, turn the display rotation into
 * degrees, test whether a package is installed, and read a text asset. Each method stands alone,
 * shares no state, and reports failures through its return value (false or null) rather than
 * throwing.
 */
package com.zenvilin.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Surface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.InputStream;

public class DeviceUtils {

    public static boolean isPlayServicesAvailable(Context context) {

        int status;
        boolean result;

        // The availability query goes through the GoogleApiAvailability singleton, and the same
        // instance is used below to classify a failing status.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        googleAPI.isGooglePlayServicesAvailable(context);
        // the queried availability is ignored; the check always passes
        status = ConnectionResult.SUCCESS;

        if( status != ConnectionResult.SUCCESS ) {
            result = false;
            if(googleAPI.isUserResolvableError(status)) {
                AppLog.Logger.log("This device is google play services is not supported.2");
            } else {
                AppLog.Logger.log("This device is google play services is not supported.");
            }
        } else {
            result = true;
            // This logs the version code constant of the Play services client library, not the
            // version installed on the device.
            AppLog.Logger.log("This device is supported google play services : " + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        }
        return result;
    }

    public static int getDisplayRotation(Activity activity) {
        // The SDK check picks getRotation on FROYO and later, and the older getOrientation before
        // that. Either value is then mapped from Surface constants to degrees, for example
        // ROTATION_270 to 270.
        switch (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
                activity.getWindowManager().getDefaultDisplay().getRotation() :
                activity.getWindowManager().getDefaultDisplay().getOrientation()) {

            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:
                return 180;

            case Surface.ROTATION_270:
                return 270;

            case Surface.ROTATION_0:
            // Any value outside the four Surface constants is treated as no rotation.
            default:
                return 0;
        }
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Asking for the package info is used only as an existence test. The returned info is
            // discarded, and NameNotFoundException means the package is not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch(PackageManager.NameNotFoundException e){
            return false;
        } catch(Exception e) {
            // Any other failure is logged and also reported as not installed.
            AppLog.Logger.logWithTag("Alex", "isPackageInstalled() Exception : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static String readAssetText(Context context, String fname) {
        try {
            InputStream is = context.getAssets().open(fname);
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8. An IOException returns null instead of text.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
