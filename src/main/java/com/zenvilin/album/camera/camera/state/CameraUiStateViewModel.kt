/*
 * Keeps four Boolean screen-state flags in BehaviorSubjects, all starting false, and sets them
 * from a layout rectangle. The getters read the current value with false as a fallback, while
 * flagStream and compactStream let observers follow two of the flags over time.
 */
package com.zenvilin.album.camera.camera.state

import android.graphics.Rect
import androidx.lifecycle.ViewModel
import com.zenvilin.album.camera.config.CameraConfig
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class CameraUiStateViewModel : ViewModel() {

    private val compactMode = BehaviorSubject.createDefault(false)
    private val expandedMode = BehaviorSubject.createDefault(false)
    private val flagValue = BehaviorSubject.createDefault(false)
    private val largeScreen = BehaviorSubject.createDefault(false)

    fun flagStream(): Observable<Boolean> = flagValue
    fun isFlag(): Boolean = flagValue.value ?: false
    fun compactStream(): Observable<Boolean> = compactMode
    fun isCompact(): Boolean = compactMode.value ?: false
    fun isExpanded(): Boolean = expandedMode.value ?: false
    fun isLarge(): Boolean = largeScreen.value ?: false

    /**
     * The branch depends on rect.bottom. Above 2000, for example 2400, the large flag is set, the
     * expanded flag is cleared, and flag goes to flagValue and CameraConfig.isFrontCamera while
     * compactMode keeps its value. At 2000 or below, flag goes to compactMode and flagValue keeps
     * its value.
     */
    fun updateLayout(flag: Boolean, rect: Rect) {
        // Layouts reaching below 2000 px count as the large screen
        if (rect.bottom > 2000) {
            largeScreen.onNext(true)
            expandedMode.onNext(false)
            CameraConfig.isFrontCamera = flag
            flagValue.onNext(flag)
        } else {
            largeScreen.onNext(false)
            expandedMode.onNext(true)
            compactMode.onNext(flag)
        }
    }
}
