/*
 * Fills the static CameraConfig.lastLocation from the network provider for the activity it is
 * built with. init must run first; until then requestLocation and destory do nothing.
 * requestLocation stores the last known fix at once and registers this object for one fresh fix,
 * which onLocationChanged writes to the same field. destory removes that registration.
 * convertToDegree is a separate static helper for EXIF coordinate strings.
 */
package com.zenvilin.album.camera.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.base.util.AppLog.Logger;

/**
 * Keeps CameraConfig.lastLocation up to date from the network provider for geotagged photos.
 */
public class LocationService implements LocationListener {
    private final Activity activity;
    private LocationManager locationManager;

    public LocationService(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes the last known network location at once, then asks for one fresh update.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation() {
        // With the network provider off nothing is requested, and lastLocation keeps its old
        // value.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A null last fix leaves an older stored location in place rather than clearing it.
            if (last != null) {
                CameraConfig.lastLocation = last;
            }
            // Delivered on the main looper, so onLocationChanged runs on the UI thread.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, activity.getMainLooper());
        } catch (SecurityException e) {
            // Thrown without the location permission; lastLocation is then left as it was.
            Logger.log("location permission missing: " + e);
        }
    }

    /**
     * Opens the system location settings; the result comes back to the activity as request 9.
     */
    public void checkLocationSettings() {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9);
    }

    public void destory() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        CameraConfig.lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Turns an EXIF rational triple "d/1,m/1,s/100" into decimal degrees.
     */
    public static Double convertToDegree(String stringDMS) {
        String[] dms = stringDMS.split(",", 3);
        double result = 0;
        for (int i = 0; i < dms.length; i++) {
            String[] rational = dms[i].trim().split("/", 2);
            // Each part is numerator over denominator; a part without a slash makes rational[1]
            // throw.
            double value = Double.parseDouble(rational[0]) / Double.parseDouble(rational[1]);
            // Part i is divided by 60^i: degrees, minutes, seconds. For example,
            // "34/1,3/1,3000/100" gives 34 + 3/60 + 30/3600 ≈ 34.0583.
            result += value / Math.pow(60, i);
        }
        return result;
    }
}
