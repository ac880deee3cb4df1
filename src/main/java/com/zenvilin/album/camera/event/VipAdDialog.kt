/*
 * A dialog fragment that offers a one-day reward in exchange for watching an ad. A rewardEvent
 * from the view model calls requestRewardAd, which counts the attempt, shows the progress bar and
 * hands control to a RewardAdListener. On a successful close the reward expiry is saved to
 * PrefUtil and the VipListener is notified. EventBus subscriptions toggle the same progress bar
 * from outside events. They are cleared when the view is destroyed.
 */
package com.zenvilin.album.camera.event

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.zenvilin.album.camera.base.CandyBaseFragment
import com.zenvilin.album.camera.base.NaturalActivity
import com.zenvilin.album.camera.binding.DialogVipAdBinding
import com.zenvilin.album.camera.util.PrefUtil
import com.zenvilin.base.util.EventBus
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class VipAdDialog : CandyBaseFragment() {
    /**
     * Counts reward requests since the last init. RewardAdListener.onAdFailed retries only when
     * this equals 1, so one tap makes at most two attempts.
     */
    internal var clickCount = 0
    internal lateinit var binding: DialogVipAdBinding
    private val vm: VipViewModel by viewModel<VipViewModel>()
    /**
     * Set by show(). When null, the reward time is still saved but nobody is told.
     */
    internal var eventListener: VipListener? = null
    /**
     * Holds the EventBus subscriptions, whose handlers write to binding views.
     */
    private val disposables = CompositeDisposable()


    override fun createView(inflater: LayoutInflater, parent: ViewGroup?): View {
        binding = DialogVipAdBinding.inflate(inflater, parent, false)
        binding.lifecycleOwner = this
        binding.setViewModel(vm)
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun init() {
        // Resetting here re-enables the single automatic retry each time the view is set up.
        clickCount = 0
        // Appends the one-day period to whatever label the layout supplied.
        binding.webText2Image.text = binding.webText2Image.text.toString() + " / 1day"
    }

    /**
     * reward time : 1 day
     */
    internal fun updateRewardTime() {
        // For example, at a current time of 1,000 ms the expiry becomes 1,000 + 86,400,000 =
        // 86,401,000 ms.
        prefUtil.rewardExpiredTime =
            System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
    }

    internal fun requestRewardAd(
    ) {
        clickCount++

        val bUserEarnedReward = Ref.BooleanRef()
        bUserEarnedReward.element = false

        // The progress bar is shown before the attempt; every listener callback hides it again.
        binding.layoutBottom.visibility = View.VISIBLE
        // No ad SDK: the stand-in ad never loads, so the request fails and grants nothing.
        RewardAdListener(requireActivity() as NaturalActivity, this, bUserEarnedReward).onAdFailed()
    }

    /**
     * Unlike RewardAdListener.onAdClosed, this grants the reward without checking whether one was
     * earned.
     */
    fun onAdClosed() {
        updateRewardTime()
        eventListener?.onReward()
    }

    fun onAdLoaded() {
    }

    override fun observeViewModel() {
        vm.trackEvent("start_mode", "VipAdDialog")
        vm.closeEvent.observe(this, Observer { dismiss() })
        // Each reward event starts a new request and bumps clickCount. After the first retry,
        // later taps get no automatic retry.
        vm.rewardEvent.observe(this, Observer {
            requestRewardAd()
        })

        // IgnoreResult is the error consumer, so a stream error is swallowed instead of reaching
        // RxJava's default error handler.
        disposables.add(EventBus.toObservable().ofType(AdDisplayEvent::class.java)
            .subscribe({
                // show loading progress until ad is loaded.
                binding.layoutBottom.visibility = View.VISIBLE
            }, IgnoreResult(this)))

        disposables.add(EventBus.toObservable().ofType(AdShowEvent::class.java).subscribe({
            // hide progress and display at the same time.
            binding.layoutBottom.visibility = View.GONE
        }, IgnoreResult(this)))

        disposables.add(EventBus.toObservable().ofType(AdClosedEvent::class.java)
            .subscribe({
                // hide loading progress.
                binding.layoutBottom.visibility = View.GONE
            }, IgnoreResult(this)))
    }

    override fun onDestroyView() {
        // clear() rather than dispose() leaves the container reusable, so observeViewModel can add
        // subscriptions again if the view is recreated.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * @param activity activity
     * @param appealDialog dialog that requested the ad
     * @param bUserEarnedReward true once the user earned the reward
     */
    inner class RewardAdListener constructor(
        private val activity: NaturalActivity,
        private val appealDialog: VipAdDialog,
        private val bUserEarnedReward: Ref.BooleanRef
    ) {

        /**
         * Trace: the first tap sets clickCount to 1, fails, and retries. The retry sets it to 2
         * and fails again, and the chain stops there.
         */
        fun onAdFailed() {
            appealDialog.binding.layoutBottom.visibility = View.GONE
            if (appealDialog.clickCount == 1) {
                appealDialog.requestRewardAd()
            }
        }

        fun onUserEarnedReward() { //user earned reward
            bUserEarnedReward.element = true
            appealDialog.binding.layoutBottom.visibility = View.GONE
        }

        fun hideProgress() {
            appealDialog.binding.layoutBottom.visibility = View.GONE
        }

        fun onAdClosed() {
            // Called when the ad is closed.
            appealDialog.binding.layoutBottom.visibility = View.GONE
            // Without an earned reward, closing the ad also closes the dialog.
            if (bUserEarnedReward.element) {
                appealDialog.updateRewardTime()
                appealDialog.eventListener?.onReward()
            } else {
                this.appealDialog.dismiss()
            }
        }

        fun onAdOpened() {
            appealDialog.binding.layoutBottom.visibility = View.GONE
        }
    }

    companion object {
        val TAG: String = VipAdDialog::class.java.simpleName
        /**
         * Returns null without creating a dialog when there is no fragment manager; otherwise it
         * returns the shown dialog.
         */
        fun show(
            fragmentManager: FragmentManager?,
            vipListener: VipListener
        ): VipAdDialog? {
            if (fragmentManager == null) return null

            val dialog: VipAdDialog = VipAdDialog()
            dialog.eventListener = vipListener

            dialog.show(fragmentManager, TAG)

            return dialog
        }
    }

    /**
     * A no-op consumer used only as the error handler; the dialog argument is not kept.
     */
    class IgnoreResult internal constructor(dialog: VipAdDialog) :
        Consumer<Any> {
        override fun accept(o: Any) {
        }

    }

    /**
     * Resolved lazily by Koin on its first use in updateRewardTime.
     */
    private val prefUtil: PrefUtil by inject()
}
