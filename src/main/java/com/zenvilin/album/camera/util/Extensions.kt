/*
 * Small helpers on Context and nullable values. checkPackageExist returns false for a null or
 * empty name without asking DeviceUtils. startApplication launches the package, tries its store
 * listing when no launch intent exists, and opens the web listing if no activity handles either
 * intent.
 */
package com.zenvilin.album.camera.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenvilin.base.util.DeviceUtils

/** Runs block only when both values are non-null. */
inline fun <A : Any, B : Any, R> safeLet(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null

fun Context.checkPackageExist(packageName: String?): Boolean =
    !packageName.isNullOrEmpty() && DeviceUtils.isPackageInstalled(packageName, this)

/** Opens the installed app, or its store page when it is not installed. */
fun Context.startApplication(packageName: String) {
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val intent = launch ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Reached when nothing handles the first intent. FLAG_ACTIVITY_NEW_TASK is set on both
        // intents because the receiver may be a non-Activity Context.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
