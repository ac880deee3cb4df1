/*
 * Holds the chosen picture ratio and collage layout in BehaviorSubjects, starting at PIC_4X3 and
 * CollageLayout.EMPTY. Each new subscriber to getRatio or getCollage gets the current value at
 * once and then every later value passed to the setters.
 */
package com.zenvilin.album.camera.camera.state

import androidx.lifecycle.ViewModel
import com.zenvilin.album.camera.camera.PictureRatio
import com.zenvilin.album.camera.folder.CollageLayout
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class CameraSelectionViewModel : ViewModel() {

    private val ratio: BehaviorSubject<PictureRatio> =
        BehaviorSubject.createDefault(PictureRatio.PIC_4X3)
    private val collage: BehaviorSubject<CollageLayout> =
        BehaviorSubject.createDefault(CollageLayout.EMPTY)

    fun getRatio(): Observable<PictureRatio> = ratio
    fun getCollage(): Observable<CollageLayout> = collage

    fun setRatio(newRatio: PictureRatio) {
        ratio.onNext(newRatio)
    }

    fun setCollage(newCollage: CollageLayout) {
        collage.onNext(newCollage)
    }
}
