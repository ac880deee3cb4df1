package com.zenvilin.album.camera.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.DeviceUtils;

import f.a.h_2;

import f.a.n;

import org.json.JSONObject;

/**
 * Reads and writes home-screen settings in the preferences file named by HtmlHelper.PREFS_NAME.
 */
public class HomeRemoteDataLoader {

    private SharedPreferences prefs;

    public HomeRemoteDataLoader(Context context) {
        prefs = context.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
    }

    /**
     * Stores the inverse of result, so true stores false, and emits that stored value. A null
     * prefs skips the write but still emits.
     */
    public n<Boolean> savePreviewFlag(final boolean result, final SharedPreferences prefs) {
        return n.b((subscriber) -> {
            boolean preview = !result;
            if (prefs != null) {
                prefs.edit().putBoolean("isPreviewPicture2", preview).apply();
            }
            subscriber.onSuccess(preview);
        }).g(f.a.y.a.a())
                .c(f.a.s.b.a.a());
    }

    /**
     * Stores and emits the flag unchanged. A null prefs skips the write but still emits.
     */
    public n<Boolean> saveStartAtCamera(final boolean flash, final SharedPreferences prefs) {
        return n.b((subscriber) -> {
            if (prefs != null) {
                prefs.edit().putBoolean("isStartAtCamera", flash).apply();
            }
            subscriber.onSuccess(flash);
        }).g(f.a.y.a.a())
                .c(f.a.s.b.a.a());
    }

    /**
     * Uses the saved "ad_data" JSON, or the bundled default_ad.json when nothing is saved, and
     * checks each requested key.
     */
    public h_2 loadAdConfig(Context context, String... keys) {
        return h_2.g((emitter) -> {
            String defaultData = DeviceUtils.readAssetText(context, "default_ad.json");
            String remoteData = prefs.getString("ad_data", defaultData);
            Logger.log("tomas admob remoteData : " + remoteData);

            // Malformed JSON throws here and ends the stream instead of completing it.
            JSONObject appConfig = new JSONObject(remoteData);
            for (String key : keys) {
                if (appConfig.has(key)) {
                    JSONObject adConfig = appConfig.getJSONObject(key);
                    if (adConfig != null) {
                        // These reads keep nothing. They only make the stream fail when a listed
                        // entry lacks "type" or "id".
                        adConfig.getInt("type");
                        adConfig.getString("id");
                    }
                }
            }

            emitter.onComplete();
        }).E(f.a.y.a.a()).w(f.a.s.b.a.a());
    }
}
