/*
 * Shows a fragment-based exit prompt through the companion show, which passes in a
 * CandySnackbarListener. init fills the labels and click actions for one of two cases, chosen by
 * whether Google Play services are available. When they are available, the prompt offers cancel or
 * exit. When they are not, it offers a way to quit the app or to open the Play Store page for Play
 * services. Every action except cancel first clears the CykikFilterEngine instance. The binding is
 * lateinit, so createView must run before init touches it.
 */
package com.zenvilin.album.camera.home

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.base.CandyBaseFragment
import com.zenvilin.album.camera.base.CandySnackbarFragment
import com.zenvilin.album.camera.binding.FragmentExitBinding
import com.zenvilin.album.camera.config.CameraConfig
import com.zenvilin.album.camera.filter.CykikFilterEngine
import com.zenvilin.base.util.DeviceUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.Locale

class ExitDialog : CandyBaseFragment() {
    /**
     * Set only by show; every button action is skipped or reduced when this is null.
     */
    private var listener: CandySnackbarFragment.CandySnackbarListener? = null
    private lateinit var binding: FragmentExitBinding
    private val disposables = CompositeDisposable()

    // Reads the VIP flag; the value is not used further.
    private fun checkVip() {
        val isVip: Boolean = CameraConfig.defaultFlag
    }

    // Consumer that ignores every value it receives.
    private class ExitConsumer(private val dialog: ExitDialog) : Consumer<Any> { override fun accept(value: Any) {} }

    override fun init() {
        checkVip()
        // With Google Play services the dialog confirms the exit, otherwise it asks to update them.
        if (DeviceUtils.isPlayServicesAvailable(context)) {
            // If getString or the binding fails here, the catch swallows it and the labels and
            // listeners after the failing call stay unset.
            try { binding.messageText.text = getString(R.string.exit_msg).uppercase(Locale.getDefault()); binding.titleText.text = getString(R.string.action_cancel); binding.okText.text = getString(R.string.action_exit)
                // onCanceled and dismiss both run only when a listener is set.
                binding.titleText.setOnClickListener { listener?.apply { onCanceled(); dismiss() } }
                // Clears the filter engine before reporting onAction; the dialog does not dismiss
                // itself here.
                binding.okText.setOnClickListener { CykikFilterEngine.getInstance()?.clearInstance(); listener?.onAction() }
            } catch (e: Exception) {}
        } else {
            try { binding.messageText.text = getString(R.string.plese_update_google).uppercase(Locale.getDefault()); binding.titleText.text = getString(R.string.action_ok); binding.okText.text = getString(R.string.action_google)
                // With a listener set, this finishes every activity in the task and ends the
                // process; activity!! throws if the fragment is detached.
                binding.titleText.setOnClickListener { CykikFilterEngine.getInstance()?.clearInstance(); listener?.apply { activity!!.finishAffinity(); System.exit(0) } }
                // Opens the Play services store page, then clears the engine and reports
                // onDismissed.
                binding.okText.setOnClickListener { startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"))); CykikFilterEngine.getInstance()?.clearInstance(); listener?.onDismissed() }
            } catch (e: Exception) {}
        }
    }

    /**
     * Disposes the subscriptions before the base teardown.
     */
    override fun onDestroy() { disposables.dispose(); super.onDestroy() }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View { binding = FragmentExitBinding.inflate(inflater, container, false); binding.lifecycleOwner = this; return binding.root }

    override fun onDestroyView() { super.onDestroyView() }

    override fun observeViewModel() {}

    companion object {
        val TAG = ExitDialog::class.java.simpleName
        @JvmStatic
        fun show(manager: FragmentManager?, callback: CandySnackbarFragment.CandySnackbarListener) { manager?.let { ExitDialog().apply { listener = callback }.show(it, TAG) } }
    }
}
