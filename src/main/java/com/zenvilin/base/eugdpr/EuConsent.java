/*
 * Keeps whether the device is in the EEA, read once from the default shared preferences under
 * "isEEA" and cached statically. loadConsent must run before isInEea to get the stored value; both
 * consent checks return true whatever the context.
 */
package com.zenvilin.base.eugdpr;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenvilin.base.util.AppLog;

public class EuConsent {
    private static Boolean eeaCache;

    public static void loadConsent(Context context) {
        // The cache is filled only once, so later changes to the preference are not seen in this
        // process.
        if (eeaCache == null) {
            eeaCache = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isEEA", false);
        }
    }

    public static boolean isInEea() {
        // Before loadConsent has run, the cache is still null, so this logs that and reports
        // false.
        if (eeaCache == null) {
            AppLog.Logger.log("casey isEEA ? : " + eeaCache);
            return false;
        }
        return eeaCache.booleanValue();
    }

    public static boolean isConsentSupported(Context context) {
        return true;
    }

    public static boolean isConsentNeeded(Context context) {
        return true;
    }
}
