package com.zenvilin.album.camera.event

import androidx.lifecycle.LiveData
import com.zenvilin.album.camera.base.BaseViewModel
import com.zenvilin.album.camera.util.SingleLiveEvent
import com.zenvilin.base.util.AppLog

/**
 * The reward dialog's view model: its layout's close and reward clicks become one-shot events.
 * There is no purchase: subscribe and empty clicks do nothing.
 */
class VipViewModel : BaseViewModel(), CameraItemPresenter {
    /**
     * SingleLiveEvent delivers each call once, so a recreated screen does not replay a close or a
     * reward.
     */
    private val _closeEvent = SingleLiveEvent<Void>()
    private val _rewardEvent = SingleLiveEvent<Void>()

    val closeEvent: LiveData<Void>
        get() = _closeEvent
    val rewardEvent: LiveData<Void>
        get() = _rewardEvent

    /**
     * Only logs the pair; nothing is sent anywhere.
     */
    fun trackEvent(key: String, value: String) {
        AppLog.log("track $key : $value")
    }

    override fun onCloseClick() {
        _closeEvent.call()
    }

    override fun onRewardClick() {
        _rewardEvent.call()
    }

    override fun onSubscribeClick() {
    }

    override fun onEmptyClick() {
    }
}
