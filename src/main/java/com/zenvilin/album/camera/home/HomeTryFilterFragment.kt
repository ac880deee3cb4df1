/*
 * Shows one home item as a trial-filter card and, when the view model fires its refresh event,
 * removes itself and asks the navigator to open the camera with that item's filter. The item and
 * navigator are handed over through newInstance before the fragment attaches, and onAttach falls
 * back to the activity as navigator. In init the item's title, subtitle and icon are bound; the
 * icon is a drawable found by name from the item's image name and index, with the item's color as
 * placeholder. Both the back key and the refresh event call remove().
 */
package com.zenvilin.album.camera.home

import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.zenvilin.album.camera.base.NaturalFragment
import com.zenvilin.album.camera.binding.FragmentTryFilterBinding
import com.zenvilin.album.camera.home.items.HomeUIItem
import com.zenvilin.album.camera.util.GlideApp
import com.zenvilin.base.util.AppLog
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 试用滤镜Fragment
 *
 */
class HomeTryFilterFragment : NaturalFragment() {

    /**
     * Created on first access, which happens when getLayoutView binds it to the layout or
     * setObserveLiveData observes its event.
     */
    private val vm: HomeEventViewModel by lazy {
        getViewModel(clazz = HomeEventViewModel::class)
    }

    private lateinit var binding: FragmentTryFilterBinding

    private var callbacks: HomeNavigator? = null

    /**
     * Set only through setItem; while it is null, init leaves the inflated views untouched and the
     * refresh event does nothing.
     */
    private var item: HomeUIItem? = null

    companion object {
        @JvmField
        var TAG = HomeTryFilterFragment::class.java.simpleName

        /**
         * Create a new instance of this fragment
         *
         * @param callbacks HomeNavigator?
         * @param item HomeUIItem?
         * @return HomeTryFilterFragment
         */
        @JvmStatic
        fun newInstance(callbacks: HomeNavigator?, item: HomeUIItem?): HomeTryFilterFragment {
            val fragment = HomeTryFilterFragment()
            fragment.setCallbacks(callbacks)
            fragment.setItem(item)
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
        binding = FragmentTryFilterBinding.inflate(inflater, container, false)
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
        item?.let {
            val id = resolveDrawableId(it)
            binding.mSubtitle.text = it.title
            binding.mAction.text = it.subTitle
            // Falls back to a light grey when the item has no color; the string is parsed with
            // Color.parseColor to build the placeholder.
            val colorStr = it.color ?: "#e1e1e1"
            // Loads the resolved resource id, cropped to fill the icon view and faded in, with the
            // color placeholder shown until the image arrives.
            GlideApp.with(binding.mIcon)
                .load(id)
                .apply(RequestOptions()
                    .skipMemoryCache(false)  // 启用内存缓存
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)  // 磁盘缓存解码后的图片
                    .transform(CenterCrop())
                    .placeholder(ColorDrawable(Color.parseColor(colorStr)))
                    .signature(ObjectKey(id))
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(binding.mIcon)
        }
    }

    private fun getDrawableId(context: Context, resourceName: String?): Int {
        if (resourceName == null) return -1
        return try {
            // getIdentifier searches this package's drawables by name and returns 0 when none
            // matches, so -1 comes only from a null name or an exception.
            context.resources.getIdentifier(resourceName, "drawable", context.packageName)
        } catch (e: Exception) {
            -1
        }
    }

    private fun resolveDrawableId(home: HomeUIItem?): Int {
        return try {
            if (home?.imageName.isNullOrEmpty()) return -1
            // The lookup name is the image name followed by the index; for example, name "abc" and
            // index 2 give "abc2". Without a context the result is -1.
            val id = getDrawableId(context ?: return -1, home?.imageName + home?.imageIdx)
            id
        } catch (e: Exception) {
            -1
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A callback given to newInstance is kept; the activity is used only when none was given
        // and it implements HomeNavigator.
        if (callbacks == null) {
            callbacks = (activity as? HomeNavigator)
        }
    }

    /**
     * 返回键事件，先移除当前Fragment
     *
     * @return Boolean
     */
    override fun onBackPressed(): Boolean {
        // The fragment is removed before the base class handles the back key, and the base class's
        // result is returned unchanged.
        remove()
        // 调用父类
        return super.onBackPressed()
    }

    override fun setObserveLiveData() {
        vm.getRefreshEvent().observe(this) {
            try {
                item?.let {
                    // Removal happens before the navigator call, and an exception from converting
                    // the id or from openCameraWithFilter is only logged.
                    remove()
                    callbacks?.openCameraWithFilter(it.id.toInt())
                }
            } catch (e: Exception) {
                AppLog.log("error btn_try")
            }
        }
    }

    /**
     * 销毁view
     *
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 设置事件回调
     *
     * @param callbacks HomeNavigator?
     */
    fun setCallbacks(callbacks: HomeNavigator?) {
        this.callbacks = callbacks
    }

    fun setItem(item: HomeUIItem?) {
        this.item = item
    }

}
