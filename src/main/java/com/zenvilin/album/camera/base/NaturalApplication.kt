/*
 * Sets up the app process. MultiDex is installed when the context attaches. onCreate then applies
 * region settings, installs a global RxJava error handler and runs AppUtil.init, and these steps
 * run in every process. Koin and LeakCanary start only outside LeakCanary's heap-analysis process.
 * Each app state change from the base class is logged, sent to EventTracker and posted on the
 * EventBus as a StatusEvent.
 */
package com.zenvilin.album.camera.base

import android.app.Activity
import android.content.Context
import androidx.multidex.MultiDex
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.zenvilin.album.camera.config.CameraConfig
import com.zenvilin.album.camera.di.AppModules
import com.zenvilin.album.camera.util.AppUtil
import com.zenvilin.base.JPApplication
import com.zenvilin.base.JPApplication.AppState
import com.zenvilin.base.config.HtmlHelper
import com.zenvilin.base.text.EventTracker
import com.zenvilin.base.util.AppLog
import com.zenvilin.base.util.EventBus
import com.squareup.leakcanary.LeakCanary
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import java.io.IOException
import java.net.SocketException

open class NaturalApplication : JPApplication() {
    /**
     * Installed as the global RxJava error handler in onCreate. No branch rethrows, so errors
     * handed to it go no further; I/O, socket, interrupt, null-pointer and illegal-argument errors
     * return early.
     */
    internal object RxErrorHandler : Consumer<Throwable> {
        override fun accept(err: Throwable?) {
            if (err is UndeliverableException) {
            }

            if (err is IOException || err is SocketException) {
                // Skip
                return
            }

            if (err is InterruptedException) {
                return
            }

            if (err is NullPointerException || err is IllegalArgumentException) {
                return
            }

            if (err is IllegalStateException) {
            }
        }
    }

    inner class StatusEvent(val status: AppState)

    internal object InstanceHolder

    /**
     * Successful tasks are ignored; only a failed task is logged, with its exception.
     */
    private object TokenCompleteListener : OnCompleteListener<Any> {
        override fun onComplete(task: Task<Any>) {
            if (!task.isSuccessful) {
                AppLog.Logger.logFailure("getInstanceId failed", task.exception)
                return
            }
        }
    }

    private fun configureRegion() {
        HtmlHelper.sourceTitle = "s_lumera"

        val locale = resources.configuration.locale
        // The timer is enabled only for the KR locale country, compared case-insensitively, so
        // "kr" matches too.
        CameraConfig.timerEnabled = locale.country.equals("KR", ignoreCase = true)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super, so the application already has its base context when MultiDex
        // installs.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        configureRegion()
        // Set before AppUtil.init and the rest of startup, so Rx errors raised later in startup
        // reach it.
        RxJavaPlugins.setErrorHandler(RxErrorHandler)

        //pre process
        AppUtil.init()

        // Leak Canary
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to Lea1kCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        // Reached only outside the analyzer process; the Koin graph is built before
        // LeakCanary.install.
        startKoin {
            androidContext(this@NaturalApplication)
            modules(AppModules.getModules())
        }
        LeakCanary.install(this)
    }

    override fun onAppStateChanged(status: AppState, activity: Activity) {
        // Logging and tracking are wrapped so that a failure in either only logs an error, and the
        // EventBus post below still happens.
        try {
            AppLog.Logger.logInfo(activity.javaClass.simpleName + " / AppStatus : " + status.name)
            EventTracker.getInstance(activity)
                    .trackDetail("Acitivty_" + status, "Application", activity.localClassName, status.toString())
        } catch (exception: Exception) {
            AppLog.Logger.logError("sendFirebaseAnalytics error")
        }

        EventBus.getInstance().post(StatusEvent(status))
    }
}
