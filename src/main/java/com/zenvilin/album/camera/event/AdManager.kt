/*
 * A fragment that shows the VIP exit layout and restarts the app through CameraConfig.restartApp
 * when the title is clicked or back is pressed. The companion show() is the entry point. On
 * Lollipop and later it adds a new fragment under TAG. On older SDKs it skips the screen and
 * restarts at once if an activity is given. It returns Unit when either action happens and null
 * when nothing happens.
 */
package com.zenvilin.album.camera.event

import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.zenvilin.album.camera.base.CandyBaseFragment
import com.zenvilin.album.camera.binding.FragmentVipExitBinding
import com.zenvilin.album.camera.config.CameraConfig
import io.reactivex.disposables.CompositeDisposable

class AdManager : CandyBaseFragment() {
    private val disposables = CompositeDisposable()
    private lateinit var binding: FragmentVipExitBinding

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?): View {
        binding = FragmentVipExitBinding.inflate(inflater, parent, false)
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun observeViewModel() {
    }

    override fun init() {
        // If wiring the click listener throws, init returns quietly and the title stays inert.
        try {
            binding.mTitle.setOnClickListener {
                activity?.let { CameraConfig.restartApp(it) }
            }
        } catch (e: Exception) {
            return
        }
    }


    override fun onBackPressed(): Boolean {
        // The restart is requested first; the base class's back handling still decides the
        // returned value.
        activity?.let { CameraConfig.restartApp(it) }
        return super.onBackPressed()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        @JvmField
        var TAG: String = AdManager::class.java.simpleName

        @JvmStatic
        fun show(
            manager: FragmentManager?,
            activity: Activity?
        ): Unit? {
            // A null manager means neither showing nor restarting is possible.
            if (manager == null) {
                return null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AdManager().show(manager, TAG)
                return Unit
            } else if (activity != null) {
                activity.let { CameraConfig.restartApp(it) }
                return Unit
            }
            return null
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
