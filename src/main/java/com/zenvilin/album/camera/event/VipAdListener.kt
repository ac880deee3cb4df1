/*
 * Reward-ad callbacks bound to a VipAdDialog, mirroring its inner RewardAdListener. They hide the
 * dialog's progress bar and retry a failed load once, while clickCount is 1. On close they grant
 * the one-day reward only if onUserEarnedReward set the shared flag. Unlike the inner listener, a
 * close without a reward leaves the dialog open. Every callback reads owner.binding, so they must
 * run only while the dialog's view exists.
 */
package com.zenvilin.album.camera.event

import android.view.View
import com.zenvilin.album.camera.base.NaturalActivity
import kotlin.jvm.internal.Ref

class VipAdListener(
    private val activity: NaturalActivity,
    private val owner: VipAdDialog,
    private val bUserEarnedReward: Ref.BooleanRef,
) {
    fun onAdFailed() {
        owner.binding.layoutBottom.visibility = View.GONE
        if (owner.clickCount == 1) {
            owner.requestRewardAd()
        }
    }

    fun onUserEarnedReward() { //user earned reward
        bUserEarnedReward.element = true
        owner.binding.layoutBottom.visibility = View.GONE
    }

    fun hideProgress() {
        owner.binding.layoutBottom.visibility = View.GONE
    }

    fun onAdClosed() {
        // Called when the ad is closed.
        owner.binding.layoutBottom.visibility = View.GONE
        if (bUserEarnedReward.element) {
            owner.updateRewardTime()
            owner.eventListener?.onReward()
        }
    }

    fun onAdOpened() {
        owner.binding.layoutBottom.visibility = View.GONE
    }
}
