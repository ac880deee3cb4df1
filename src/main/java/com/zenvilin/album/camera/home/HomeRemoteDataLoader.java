/*
 * Saves two home-screen flags and reads ad settings, each wrapped in an RxJava source that does
 * its work on a computation thread and delivers results on the Android main thread. The two save
 * methods write to the preferences object passed in. The ad reader uses the preferences file
 * opened in the constructor and falls back to a bundled asset. Nothing runs until a caller
 * subscribes.
 */
package com.zenvilin.album.camera.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.DeviceUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * Reads and writes home-screen settings in the preferences file named by HtmlHelper.sourceTitle.
 */
public class HomeRemoteDataLoader {

    /**
     * Opened once in the constructor and read only by loadAdConfig; the save methods use their own
     * prefs parameter instead.
     */
    private SharedPreferences prefs;

    public HomeRemoteDataLoader(Context context) {
        prefs = context.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
    }

    /**
     * Stores and emits the inverse of result, so passing true writes false under isPreviewPicture2
     * and emits false. If prefs is null, nothing is written, but the inverted value is still
     * emitted.
     */
    public Single<Boolean> savePreviewFlag(final boolean result, final SharedPreferences prefs) {
        return Single.<Boolean>create((subscriber) -> {
            boolean preview = !result;
            if (prefs != null) {
                // apply writes to disk in the background, so onSuccess can fire before the write
                // reaches disk.
                prefs.edit().putBoolean("isPreviewPicture2", preview).apply();
            }
            subscriber.onSuccess(preview);
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Stores flash unchanged under isStartAtCamera and emits the same value; a null prefs skips
     * the write but still emits.
     */
    public Single<Boolean> saveStartAtCamera(final boolean flash, final SharedPreferences prefs) {
        return Single.<Boolean>create((subscriber) -> {
            if (prefs != null) {
                prefs.edit().putBoolean("isStartAtCamera", flash).apply();
            }
            subscriber.onSuccess(flash);
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits no items, only completion or an error. The JSON comes from the saved ad_data string,
     * or from the default_ad.json asset when no ad_data string is saved.
     */
    public Observable<Object> loadAdConfig(Context context, String... keys) {
        return Observable.create((emitter) -> {
            String defaultData = DeviceUtils.readAssetText(context, "default_ad.json");
            String remoteData = prefs.getString("ad_data", defaultData);
            Logger.log("tomas admob remoteData : " + remoteData);

            // Malformed JSON, or a matching key whose value lacks an int type or a string id,
            // throws a JSONException inside create; RxJava turns that into onError instead of
            // onComplete.
            JSONObject appConfig = new JSONObject(remoteData);
            // Keys absent from the JSON are skipped, so an empty keys array goes straight to
            // completion.
            for (String key : keys) {
                if (appConfig.has(key)) {
                    JSONObject adConfig = appConfig.getJSONObject(key);
                    if (adConfig != null) {
                        adConfig.getInt("type");
                        adConfig.getString("id");
                    }
                }
            }

            emitter.onComplete();
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }
}
