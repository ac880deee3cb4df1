/*
 * Exposes a refresh event with no payload: requestRefresh fires it, and observers of
 * getRefreshEvent receive it.
 */
package com.zenvilin.album.camera.home

import androidx.lifecycle.LiveData
import com.zenvilin.album.camera.base.BaseViewModel
import com.zenvilin.album.camera.util.SingleLiveEvent

class HomeEventViewModel : BaseViewModel() {
    private val refreshEvent = SingleLiveEvent<Void>()
    fun requestRefresh() {
        refreshEvent.call()
    }
    fun getRefreshEvent(): LiveData<Void> {
        return refreshEvent
    }
}
