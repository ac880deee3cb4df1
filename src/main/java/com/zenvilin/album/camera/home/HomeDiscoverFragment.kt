package com.zenvilin.album.camera.home

import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvilin.album.camera.base.NaturalFragment
import com.zenvilin.album.camera.binding.FragmentHomeDiscoverBinding
import com.zenvilin.album.camera.config.CameraConfig
import com.zenvilin.base.display.DisplayHelper
import com.zenvilin.base.util.AppLog
import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.math.abs

/**
 * 首页发现Fragment
 *
 */
class HomeDiscoverFragment : NaturalFragment(){

    private val vm: DiscoverViewModel by lazy {
        getViewModel(clazz = DiscoverViewModel::class)
    }

    private lateinit var binding: FragmentHomeDiscoverBinding

    private var screenAdapter: DisplayHelper? = null

    private var callbacks: HomeNavigator? = null

    companion object {
        @JvmField
        var TAG = HomeDiscoverFragment::class.java.simpleName

        /**
         * Create a new instance of this fragment
         *
         * @param callbacks HomeNavigator
         * @return HomeDiscoverFragment
         */
        @JvmStatic
        fun newInstance(callbacks: HomeNavigator?): HomeDiscoverFragment {
            val fragment = HomeDiscoverFragment()
            fragment.setCallbacks(callbacks)
            return fragment
        }
    }

    /**
     * 入场动画
     *
     * @param listener AnimatorListenerAdapter
     */
    override fun enterAnim(listener: AnimatorListenerAdapter?) {
        onPreEnterAnim()
        onPostEnterAnim()
    }

    /**
     * 获取根布局
     *
     * @return Int
     */
    override fun getLayoutRes(): Int {
        // The view is inflated through the binding in getLayoutView instead.
        return 0
    }

    /**
     * 获取系统预定义的view对象
     *
     * @param view View
     */
    override fun findViews(view: View) {
    }

    /**
     * 创建view
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup?
     * @return View
     */
    override fun getLayoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentHomeDiscoverBinding.inflate(inflater, container, false)
        // 设置生命周期所有者，确保 LiveData 正确绑定
        binding.setLifecycleOwner(this)
        // 设置 ViewModel
        binding.setViewModel(vm)
        // 返回绑定的根视图
        return binding.root
    }

    /**
     * 初始化
     *
     */
    override fun init() {
        binding.itemList.layoutManager = GridLayoutManager(context, 2)
        val homeAdapter = DiscoverAdapter()
        callbacks?.let { homeAdapter.setCallback(it) }
        binding.itemList.adapter = homeAdapter
        // Loading needs a Context; with no host attached nothing is requested.
        context?.let {
            vm.loadDiscoverContents(it)
        }

        // Created only once; the scroll listener below uses it with !!, so it must exist before
        // that listener is added.
        if (screenAdapter == null) {
            screenAdapter = DisplayHelper(context)
        }

        // Must run after screenAdapter is set, because the let inside skips the resize otherwise.
        updateCandyStoreLayout()

        binding.itemList.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Scrolls under 10dp in either direction are ignored so small jitter does not
                // toggle the state; scrolling down calls setBannerExpanded(false) and scrolling up calls
                // setLoading(true).
                if (abs(dy) < screenAdapter!!.convertDpIntToPx(10)) return

                if (dy > 0) {
                    callbacks?.setBannerExpanded(false)
                } else {
                    callbacks?.setBannerExpanded(true)
                }
            }
        })
    }

    override fun setObserveLiveData() {
        vm.getRefreshEvent().observe(this) {
            // An exception from showAd is only logged and does not leave the observer.
            try {
                callbacks?.showAd()
            } catch (e: Exception) {
                AppLog.log("error btn_ad")
            }
        }

        // Items are dropped if the adapter is not a DiscoverAdapter.
        vm.getSections().observe(this) { items ->
            val list = binding.itemList.adapter as? DiscoverAdapter
            list?.setItems(items)
        }
    }

    private fun updateCandyStoreLayout() {
        screenAdapter?.let {
            // Fixes the cover image to 54 x 66 dp in pixels; it is also hidden when
            // CameraConfig.defaultFlag is set.
            val layoutParams = binding.coverImage.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = it.convertDpIntToPx(54)
            layoutParams.height = it.convertDpIntToPx(66)
            binding.coverImage.layoutParams = layoutParams
            if (CameraConfig.defaultFlag) {
                binding.coverImage.visibility = View.GONE
            }
        }
    }

    fun scrollToTop() {
        binding.itemList.scrollToPosition(0)
    }

    /**
     * 设置事件回调
     *
     * @param callbacks HomeNavigator?
     */
    fun setCallbacks(callbacks: HomeNavigator?) {
        this.callbacks = callbacks
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A callback given to newInstance is kept; the activity is used only when none was given
        // and it implements HomeNavigator.
        if (callbacks == null) {
            callbacks = (activity as? HomeNavigator)
        }
    }

    override fun onResume() {
        super.onResume()
        AppLog.log("robin onResume $TAG")

        // Checked again on every resume, so the cover image is hidden if the flag was set after
        // init.
        if (CameraConfig.defaultFlag) {
            binding.coverImage.visibility = View.GONE
        }
    }

    /**
     * 销毁view
     *
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
