package com.zenvilin.album.camera.home

import android.animation.AnimatorListenerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import com.zenvilin.album.camera.BuildConfig
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.base.NaturalFragment
import com.zenvilin.album.camera.binding.FragmentHomeUiBinding
import com.zenvilin.album.camera.config.C
import com.zenvilin.album.camera.util.SnapPageListener
import com.zenvilin.album.camera.home.items.HomeSectionItem
import com.zenvilin.base.display.DisplayHelper
import com.zenvilin.base.util.AppLog
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeUIFragment : NaturalFragment() {

    private val vm: HomeUIViewModel by viewModel()
    private var activityListener: FilterCallback? = null
    
    private lateinit var binding: FragmentHomeUiBinding
    
    companion object {
        @JvmField
        var TAG: String = HomeUIFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(callback: FilterCallback?): HomeUIFragment {
            val f = HomeUIFragment()
            f.setActivityListener(callback)
            return f
        }
    }

    /**
     * Returning 0 tells the base class that no layout resource is used. The view comes from
     * getLayoutView instead.
     */
    override fun getLayoutRes(): Int = 0 // 布局由getLayoutView直接提供

    override fun getLayoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentHomeUiBinding.inflate(inflater, container, false)
        // Setting the lifecycle owner lets LiveData in homeState update the bound views
        // automatically.
        binding.lifecycleOwner = this
        binding.homeState = vm
        return binding.root
    }

    override fun findViews(view: View?) {
        // 通过DataBinding直接绑定
    }

    override fun init() {
        context?.let {
            // The curation section is requested first and outside bindSection, because its views
            // do not depend on the section order. Every other section is loaded only after the
            // order arrives and bindSection runs for it.
            vm.loadSection(it, "SECTION_CURATION")
            vm.loadSectionOrder(it)
        }
        adjustButtonSizes()
        // Both the old and new offsets are passed on so the view model can tell scroll direction.
        // That direction drives scrollDownEvent and scrollUpEvent below.
        binding.scrollContainer.setOnScrollChangeListener { _: NestedScrollView, _, scrollY, _, oldScrollY ->
            context?.let {
                vm.onScrolled(it, scrollY, oldScrollY)
            }
        }
    }

    override fun onClickView(v: View) {
    }

    override fun enterAnim(listener: AnimatorListenerAdapter?) {
        onPreEnterAnim()
        onPostEnterAnim()
    }

    private fun adjustButtonSizes() {
        val displayHelper = DisplayHelper(context)
        val basePadding = 17
        val paddingPixels = displayHelper.convertDpIntToPx(basePadding)
        val screenSize = displayHelper.initScreenSize()
        val deviceWidth = screenSize.x

        // 四个功能按钮平分去掉两侧边距后的屏幕宽度
        val widthTake = (deviceWidth - 2 * paddingPixels) / 4
        
        var params = binding.btnGallery.layoutParams as ConstraintLayout.LayoutParams
        params.width = widthTake
        binding.btnGallery.layoutParams = params
        
        params = binding.btnFilter.layoutParams as ConstraintLayout.LayoutParams
        params.width = widthTake
        binding.btnFilter.layoutParams = params
        
        params = binding.btnBody.layoutParams as ConstraintLayout.LayoutParams
        params.width = widthTake
        binding.btnBody.layoutParams = params
        
        params = binding.btnBeauty.layoutParams as ConstraintLayout.LayoutParams
        params.width = widthTake
        binding.btnBeauty.layoutParams = params
        
        params = binding.ivCandyStore.layoutParams as ConstraintLayout.LayoutParams
        params.width = displayHelper.convertDpIntToPx(54)
        params.height = displayHelper.convertDpIntToPx(66)
        binding.ivCandyStore.layoutParams = params

        // VIP users never see the store entry. onResume repeats this check so a VIP state gained
        // while away takes effect on return.
        if (C.IS_VIP) {
            binding.ivCandyStore.visibility = View.GONE
        }
        
        params = binding.btnSetting.layoutParams as ConstraintLayout.LayoutParams
        params.width = displayHelper.convertDpIntToPx(56)
        params.height = displayHelper.convertDpIntToPx(56)
        binding.btnSetting.layoutParams = params
    }

    private fun bindSection(section: HomeSectionItem) {
        val sid = section.id
        // Unknown section ids are ignored, so their layouts stay in the default state from the
        // layout XML.
        when (sid) {
            "SECTION_COLLECTION" -> {
                binding.layoutCollection.visibility = View.VISIBLE
                // Title and subtitle views are only ever made visible here, never hidden again. An
                // empty value leaves the view in its layout-defined state.
                if (!section.title.isNullOrEmpty()) {
                    binding.tvCollectionTitle.visibility = View.VISIBLE
                    binding.tvCollectionTitle.text = section.title
                }
                if (!section.subTitle.isNullOrEmpty()) {
                    binding.tvCollectionSubTitle.visibility = View.VISIBLE
                    binding.tvCollectionSubTitle.text = section.subTitle
                }
                // The listener passed to newInstance takes priority. The hosting activity is used
                // only if it implements FilterCallback. If neither is set, the adapter has no
                // callback.
                binding.rvCollection.adapter = HomeAdapter().also { adapter ->
                    activityListener?.let { adapter.setCallback(it) }
                        ?: (activity as? FilterCallback)?.let { adapter.setCallback(it) }
                }
                binding.rvCollection.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // A new PagerSnapHelper and scroll listener are attached each time this section
                // header arrives. Repeated emissions for SECTION_COLLECTION stack extra scroll
                // listeners on the same RecyclerView.
                val snapHelper = PagerSnapHelper()
                snapHelper.attachToRecyclerView(binding.rvCollection)
                val pageListener = SnapPageListener(
                    snapHelper,
                    0,
                    true,
                    object : SnapPageListener.OnPageSelectedListener {
                        override fun onPageSelected(position: Int) {
                            // A position of -1 means no snapped page, so neither the title nor the
                            // indicator is updated.
                            if (position > -1) {
                                vm.updateTitleAt(position)
                                binding.pageIndicator.setCurrentPage(position)
                            }
                        }
                    }
                )
                binding.rvCollection.addOnScrollListener(pageListener)
                // Items are requested only after the adapter is installed. The collectionItems
                // observer finds the adapter with a safe cast, and items that arrive earlier would
                // otherwise be dropped silently.
                context?.let { vm.loadSection(it, sid) }
            }
            "SECTION_FEATURE" -> {
                binding.layoutFeatures.visibility = View.VISIBLE
                if (!section.title.isNullOrEmpty()) {
                    binding.tvFeaturesTitle.visibility = View.VISIBLE
                    binding.tvFeaturesTitle.text = section.title
                }
                if (!section.subTitle.isNullOrEmpty()) {
                    binding.tvFeaturesSubTitle.visibility = View.VISIBLE
                    binding.tvFeaturesSubTitle.text = section.subTitle
                }
                binding.rvFeatures.adapter = HomeAdapter().also { adapter ->
                    activityListener?.let { adapter.setCallback(it) }
                        ?: (activity as? FilterCallback)?.let { adapter.setCallback(it) }
                }
                // This list sits inside the outer NestedScrollView. Turning off nested scrolling
                // lets the outer container handle vertical drags as one continuous scroll.
                binding.rvFeatures.isNestedScrollingEnabled = false
                context?.let { vm.loadSection(it, sid) }
            }
            "SECTION_FAMILY" -> {
                binding.layoutFamily.visibility = View.VISIBLE
                if (!section.title.isNullOrEmpty()) {
                    binding.tvFamilyTitle.visibility = View.VISIBLE
                    binding.tvFamilyTitle.text = section.title
                }
                if (!section.subTitle.isNullOrEmpty()) {
                    binding.tvFamilySubTitle.visibility = View.VISIBLE
                    binding.tvFamilySubTitle.text = section.subTitle
                }
                binding.rvFamily.adapter = HomeAdapter().also { adapter ->
                    activityListener?.let { adapter.setCallback(it) }
                        ?: (activity as? FilterCallback)?.let { adapter.setCallback(it) }
                }
                binding.rvFamily.isNestedScrollingEnabled = false
                context?.let { vm.loadSection(it, sid) }
            }
            "SECTION_LIKE_FILTER" -> {
                binding.layoutLikeFilter.visibility = View.VISIBLE
                if (!section.title.isNullOrEmpty()) {
                    binding.tvFilterTitle.visibility = View.VISIBLE
                    binding.tvFilterTitle.text = section.title
                }
                if (!section.subTitle.isNullOrEmpty()) {
                    binding.tvFilterSubTitle.visibility = View.VISIBLE
                    binding.tvFilterSubTitle.text = section.subTitle
                }
                (binding.rvLikeFilter.layoutManager as? LinearLayoutManager)?.orientation = LinearLayoutManager.HORIZONTAL
                binding.rvLikeFilter.adapter = HomeAdapter().also { adapter ->
                    activityListener?.let { adapter.setCallback(it) }
                        ?: (activity as? FilterCallback)?.let { adapter.setCallback(it) }
                }
                context?.let { vm.loadSection(it, sid) }
            }
            else -> {

            }
        }
    }

    override fun setObserveLiveData() {

        vm.refreshEvent.observe(this, Observer {
            try {
                // The "ldu" build flavor only hides the loading view on refresh, while other
                // flavors ask the host to refresh. Any exception from the callback is logged and
                // swallowed.
                if (BuildConfig.FLAVOR == "ldu") {
                    activityListener?.hideLoading()
                } else {
                    activityListener?.refresh()
                }
            } catch (e: java.lang.Exception) {
                AppLog.d("error btn_ad")
            }
        })

        vm.sectionHeader.observe(this, Observer { section ->
            bindSection(section)
        })

        vm.curationItem.observe(this, Observer { item ->
            if (item != null) {
                binding.tvCurationTitle.text = item.title
                binding.tvCurationSubTitle.text = item.subTitle
                binding.loadingView.setOnClickListener {
                    // item.id is converted with toInt(). An id that cannot be parsed throws inside
                    // the click handler, not when the item is bound.
                    activityListener?.onResult(false, item.id.toInt(), null)
                }
                binding.titleText.setOnClickListener {
                    activityListener?.onResult(false, item.id.toInt(), null)
                }
                // Two drawables are looked up by appending "1" and "2" to imageName. Both
                // resources must follow that naming for loadingView to get valid images.
                val res1 = vm.getDrawableId("${item.imageName}1")
                val res2 = vm.getDrawableId("${item.imageName}2")
                binding.loadingView.setImages(res1, res2)
            }
        })
        vm.collectionItems.observe(this, Observer { list ->
            if (list != null) {
                val adapter = binding.rvCollection.adapter as? HomeAdapter
                adapter?.setItems(list)
                // The indicator count is rebuilt from the list size on every emission, starting at
                // page 0, so it stays in step with the adapter contents.
                binding.pageIndicator.initIndicators(list.size, R.drawable.shape_indicator_corlors, R.drawable.shape_indicator_gray_corlors, 0)
            }
        })
        vm.featureItems.observe(this, Observer { list ->
            if (list != null) {
                val adapter = binding.rvFeatures.adapter as? HomeAdapter
                adapter?.setItems(list)
            }
        })

        vm.likeFilterItems.observe(this, Observer { list ->
            if (list != null) {
                val adapter = binding.rvLikeFilter.adapter as? HomeAdapter
                adapter?.setItems(list)
            }
        })
        vm.familyItems.observe(this, Observer { list ->
            if (list != null) {
                val adapter = binding.rvFamily.adapter as? HomeAdapter
                adapter?.setItems(list)
            }
        })

        vm.retryEvent.observe(this, Observer { activityListener?.hideLoading() })
        vm.dismissEvent.observe(this, Observer { activityListener?.onDismiss() })
        vm.settingsEvent.observe(this, Observer { activityListener?.showMessage(null) })
        vm.searchEvent.observe(this, Observer { activityListener?.showToast(null) })
        vm.shareEvent.observe(this, Observer { activityListener?.updateItem(null, false) })
        vm.scrollDownEvent.observe(this, Observer { activityListener?.setLoading(true) })
        vm.scrollUpEvent.observe(this, Observer { activityListener?.setLoading(false) })

    }

    fun scrollToTop() {
        try {
            // scrollTo may run before getLayoutView has initialized binding. The resulting
            // exception is caught and only printed.
            binding.scrollContainer.scrollTo(0, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // The host activity is adopted only as a fallback when no listener was given through
        // newInstance or setActivityListener. An explicit listener is never overwritten.
        if (activityListener == null && activity != null && activity is FilterCallback) {
            activityListener = activity as FilterCallback
        }
    }

    fun setActivityListener(callback: FilterCallback?) {
        activityListener = callback
    }

    override fun onResume() {
        super.onResume()
        AppLog.d("mika onResume " + HomeDiscoverFragment.status)

        if (C.IS_VIP) {
            binding.ivCandyStore.visibility = View.GONE
        }
    }
}
