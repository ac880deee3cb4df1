/*
 * Holds one process-wide Context and tracks which Activity classes are alive and which are in the
 * foreground, updated by Activity lifecycle callbacks. initialize must run before instance(),
 * which throws otherwise. Created and destroyed events maintain the stacked set, resumed and
 * paused events maintain the running set, and isStacked and isRunning read those sets.
 */
package com.zenvilin.album.camera.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zenvilin.base.util.AppLog.Logger;

import java.util.HashSet;
import java.util.Set;

public class AndroidContext implements Application.ActivityLifecycleCallbacks {

    private final Context                   mContext;
    /**
     * Holds Activity classes between onActivityResumed and onActivityPaused. Entries are tracked
     * per class, so two live instances of one class share a single entry.
     */
    private Set<Class<? extends Activity>> mRunningApps = new HashSet<>();
    /**
     * Holds Activity classes between onActivityCreated and onActivityDestroyed. Destroying any
     * instance removes its class, even if another instance of that class is still alive.
     */
    private Set<Class<? extends Activity>> mStackApps   = new HashSet<>();

    private AndroidContext(Context context) {
        mContext = context;
    }

    private static AndroidContext sInstance;

    /**
     * Only the first call stores a context; later calls are ignored, even with a different
     * context.
     */
    public static void initialize(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new AndroidContext(context);
        }
    }

    public static AndroidContext instance() {
        if (sInstance == null) {
            throw new IllegalStateException("Android context was not initialized.");
        }
        return sInstance;
    }

    //CHECKSTYLE:OFF
    public Context getApplication() {
        return mContext;
    }
    //CHECKSTYLE:ON

    public boolean isRunning(
            Class<? extends Activity> activity
    ) {
        return mRunningApps.contains(activity);
    }

    public boolean isStacked(
            Class<? extends Activity> activity
    ) {
        return mStackApps.contains(activity);
    }

    @Override public void onActivityCreated(final Activity activity, final Bundle bundle) {
        mStackApps.add(activity.getClass());
    }

    @Override public void onActivityDestroyed(final Activity activity) {
        Logger.trace(activity.getClass().getSimpleName());
        mStackApps.remove(activity.getClass());
    }

    @Override public void onActivityPaused(final Activity activity) {
        Logger.trace(activity.getClass().getSimpleName());
        mRunningApps.remove(activity.getClass());
    }

    @Override public void onActivityResumed(final Activity activity) {
        Logger.trace(activity.getClass().getSimpleName());
        mRunningApps.add(activity.getClass());
    }

    @Override public void onActivitySaveInstanceState(
            final Activity activity,
            final Bundle bundle
    ) {
        Logger.trace(activity.getClass().getSimpleName());
    }

    @Override public void onActivityStarted(final Activity activity) {
    }

    @Override public void onActivityStopped(final Activity activity) {
        Logger.trace(activity.getClass().getSimpleName());
    }


    /**
     * Returns false unconditionally, whatever the device layout direction.
     */
    public boolean isRtlMode() {
        return false;
    }
}
