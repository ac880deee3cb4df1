/*
 * Tracks whether the app is in the foreground by counting started activities through lifecycle
 * callbacks registered in onCreate. When the count reaches 1 it reports RETURNED_TO_FOREGROUND,
 * any higher count reports FOREGROUND, and a drop to 0 reports BACKGROUND, each through
 * onAppStateChanged, which subclasses override. getAppState returns the last value, which is null
 * before any activity starts.
 */
package com.zenvilin.base;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zenvilin.base.util.AppLog.Logger;

public class JPApplication extends Application {

    public enum AppState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    /**
     * Null until the first activity starts; written only by LifecycleCallbacks.
     */
    private AppState appState;

    public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Counts activities between onStart and onStop. For example, if A starts (1), B starts (2)
         * and A stops (1), the reports are RETURNED_TO_FOREGROUND, then FOREGROUND, and nothing
         * for the stop.
         */
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Logger.trace(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.trace(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.trace(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.trace(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Logger.trace(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.trace(activity.getClass().getSimpleName());
            startedCount++;
            if (startedCount == 1) {
                appState = AppState.RETURNED_TO_FOREGROUND;
                onAppStateChanged(appState, activity);
                Logger.verbose("return foreground");
            } else if (startedCount > 1) {
                appState = AppState.FOREGROUND;
                onAppStateChanged(appState, activity);
                Logger.verbose("foreground");
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.trace(activity.getClass().getSimpleName());
            startedCount--;
            if (startedCount == 0) {
                appState = AppState.BACKGROUND;
                onAppStateChanged(appState, activity);
                Logger.verbose("to background");
            }
        }
    }

    /**
     * Called on every activity start and when the last started activity stops, with the activity
     * whose callback triggered it.
     */
    protected void onAppStateChanged(AppState appState, Activity activity) {

        Logger.trace(activity.getClass().getSimpleName());
    }

    public AppState getAppState() {
        return appState;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single callbacks instance holds the started count for the whole process.
        registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
