/*
 * Runs the home screen: it inflates a data-bound layout tied to HomeViewModel, then reacts to the
 * view model's LiveData to fill sections and to forward user events to a HomeNavigator. init asks
 * for the curation section and the section order. Each sectionHeader emission runs bindSection,
 * which reveals the matching panel, installs a fresh HomeAdapter and then asks the view model for
 * that section's items. The matching items LiveData later fills that adapter. The navigator comes
 * from newInstance or, failing that, from the host activity in onAttach.
 */
package com.zenvilin.album.camera.home

import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import com.zenvilin.album.camera.BuildConfig
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.base.NaturalFragment
import com.zenvilin.album.camera.binding.FragmentHomeUiBinding
import com.zenvilin.album.camera.config.CameraConfig
import com.zenvilin.album.camera.snap.SnapPageListener
import com.zenvilin.album.camera.home.items.HomeSectionItem
import com.zenvilin.base.display.DisplayHelper
import com.zenvilin.base.util.AppLog
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeUIFragment : NaturalFragment(), HomeUiHandler {

    /**
     * Resolved through Koin's viewModel delegate, so the instance is scoped to this fragment.
     */
    private val vm: HomeViewModel by viewModel()
    /**
     * May stay null; every navigation call below goes through ?., so events then do nothing.
     */
    private var activityListener: HomeNavigator? = null
    
    /**
     * Assigned only in getLayoutView; any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentHomeUiBinding
    
    companion object {
        @JvmField
        var TAG: String = HomeUIFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(callback: HomeNavigator?): HomeUIFragment {
            val f = HomeUIFragment()
            f.setActivityListener(callback)
            return f
        }
    }

    override fun getLayoutRes(): Int = 0 // 布局由getLayoutView直接提供

    /**
     * Setting the lifecycle owner lets LiveData expressions in the layout update, and vm is
     * exposed to the layout as its homeState variable.
     */
    override fun getLayoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentHomeUiBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this
        binding.setHomeState(vm)
        return binding.root
    }

    override fun findViews(view: View?) {
        // 通过DataBinding直接绑定
    }

    /**
     * Both loads are skipped when the fragment has no context, while the size adjustment and the
     * scroll hook run regardless.
     */
    override fun init() {
        context?.let {
            vm.loadSection(it, "SECTION_CURATION")
            vm.loadSectionOrder(it)
        }
        adjustButtonSizes()
        // Each scroll passes the new and previous vertical offsets to vm.onScrolled;
        // scrollDownEvent and scrollUpEvent are observed further down.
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

    /**
     * Example: a 1080 px wide screen at density 3 gives 17 dp = 51 px, so each of the four views
     * gets (1080 - 102) / 4 = 244 px, with integer division dropping the remainder.
     */
    private fun adjustButtonSizes() {
        val displayHelper = DisplayHelper(context)
        val basePadding = 17
        val paddingPixels = displayHelper.convertDpIntToPx(basePadding)
        val screenSize = displayHelper.initScreenSize()
        val deviceWidth = screenSize.x

        // 四个功能按钮平分去掉两侧边距后的屏幕宽度
        val widthTake = (deviceWidth - 2 * paddingPixels) / 4
        
        // Each cast assumes the view sits directly in a ConstraintLayout, and reassigning
        // layoutParams is what makes the new width take effect.
        var params = binding.favoriteButton.layoutParams as ConstraintLayout.LayoutParams
        params.width = widthTake
        binding.favoriteButton.layoutParams = params
        
        params = binding.shareButton.layoutParams as ConstraintLayout.LayoutParams
        params.width = widthTake
        binding.shareButton.layoutParams = params
        
        params = binding.bannerImage.layoutParams as ConstraintLayout.LayoutParams
        params.width = widthTake
        binding.bannerImage.layoutParams = params
        
        params = binding.logoImage.layoutParams as ConstraintLayout.LayoutParams
        params.width = widthTake
        binding.logoImage.layoutParams = params
        
        // The close and more buttons get fixed dp sizes instead of a share of the width.
        params = binding.closeButton.layoutParams as ConstraintLayout.LayoutParams
        params.width = displayHelper.convertDpIntToPx(54)
        params.height = displayHelper.convertDpIntToPx(66)
        binding.closeButton.layoutParams = params

        // onResume repeats this check, so the button stays hidden after the fragment returns to
        // the foreground.
        if (CameraConfig.defaultFlag) {
            binding.closeButton.visibility = View.GONE
        }
        
        params = binding.moreButton.layoutParams as ConstraintLayout.LayoutParams
        params.width = displayHelper.convertDpIntToPx(56)
        params.height = displayHelper.convertDpIntToPx(56)
        binding.moreButton.layoutParams = params
    }

    /**
     * Dispatches on the section id, and unknown ids are ignored. Title and subtitle views are made
     * visible only for non-empty text, so an empty value leaves them as the layout defines them.
     * The adapter is installed before loadSection so that the items observer can find it.
     */
    private fun bindSection(section: HomeSectionItem) {
        val sid = section.id
        when (sid) {
            "SECTION_COLLECTION" -> {
                binding.topBar.visibility = View.VISIBLE
                if (!section.title.isNullOrEmpty()) {
                    binding.nameText.visibility = View.VISIBLE
                    binding.nameText.text = section.title
                }
                if (!section.subTitle.isNullOrEmpty()) {
                    binding.countText.visibility = View.VISIBLE
                    binding.countText.text = section.subTitle
                }
                // The listener passed to newInstance takes priority. The hosting activity is used
                // only if it implements HomeNavigator. If neither is set, the adapter has no
                // callback.
                binding.albumList.adapter = HomeAdapter().also { adapter ->
                    activityListener?.let { adapter.setCallback(it) }
                        ?: (activity as? HomeNavigator)?.let { adapter.setCallback(it) }
                }
                // Together with PagerSnapHelper, the horizontal list settles on one item per page.
                binding.albumList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                val snapHelper = PagerSnapHelper()
                snapHelper.attachToRecyclerView(binding.albumList)
                // The callback receives the snapped position, which drives both the view model's
                // title and the dot indicator.
                val pageListener = SnapPageListener(
                    snapHelper,
                    0,
                    true,
                    object : SnapPageListener.OnPageSelectedListener {
                        override fun onPageSnapped(position: Int) {
                            // Negative positions are skipped, so neither the title nor the
                            // indicator is updated for them.
                            if (position > -1) {
                                vm.updateTitleAt(position)
                                binding.pageIndicator.updateSelection(position)
                            }
                        }
                    }
                )
                // Without registering it as a scroll listener, the page listener never sees the
                // list settle.
                binding.albumList.addOnScrollListener(pageListener)
                // Requested last, so collectionItems arrives with the adapter and layout manager
                // already in place.
                context?.let { vm.loadSection(it, sid) }
            }
            "SECTION_FEATURE" -> {
                binding.bottomBar.visibility = View.VISIBLE
                if (!section.title.isNullOrEmpty()) {
                    binding.valueText.visibility = View.VISIBLE
                    binding.valueText.text = section.title
                }
                if (!section.subTitle.isNullOrEmpty()) {
                    binding.summaryText.visibility = View.VISIBLE
                    binding.summaryText.text = section.subTitle
                }
                binding.filterList.adapter = HomeAdapter().also { adapter ->
                    activityListener?.let { adapter.setCallback(it) }
                        ?: (activity as? HomeNavigator)?.let { adapter.setCallback(it) }
                }
                // Nested scrolling is disabled so the list moves with the outer scroll container
                // instead of scrolling on its own.
                binding.filterList.isNestedScrollingEnabled = false
                context?.let { vm.loadSection(it, sid) }
            }
            "SECTION_FAMILY" -> {
                binding.cameraPanel.visibility = View.VISIBLE
                if (!section.title.isNullOrEmpty()) {
                    binding.errorText.visibility = View.VISIBLE
                    binding.errorText.text = section.title
                }
                if (!section.subTitle.isNullOrEmpty()) {
                    binding.tipText.visibility = View.VISIBLE
                    binding.tipText.text = section.subTitle
                }
                binding.photoList.adapter = HomeAdapter().also { adapter ->
                    activityListener?.let { adapter.setCallback(it) }
                        ?: (activity as? HomeNavigator)?.let { adapter.setCallback(it) }
                }
                binding.photoList.isNestedScrollingEnabled = false
                context?.let { vm.loadSection(it, sid) }
            }
            "SECTION_LIKE_FILTER" -> {
                binding.filterPanel.visibility = View.VISIBLE
                if (!section.title.isNullOrEmpty()) {
                    binding.badgeText.visibility = View.VISIBLE
                    binding.badgeText.text = section.title
                }
                if (!section.subTitle.isNullOrEmpty()) {
                    binding.actionText.visibility = View.VISIBLE
                    binding.actionText.text = section.subTitle
                }
                (binding.toolList.layoutManager as? LinearLayoutManager)?.orientation = LinearLayoutManager.HORIZONTAL
                binding.toolList.adapter = HomeAdapter().also { adapter ->
                    activityListener?.let { adapter.setCallback(it) }
                        ?: (activity as? HomeNavigator)?.let { adapter.setCallback(it) }
                }
                context?.let { vm.loadSection(it, sid) }
            }
            else -> {

            }
        }
    }

    override fun setObserveLiveData() {

        // Under the ldu flavor this event calls openSettings on the navigator; other flavors call
        // showAd.
        vm.refreshEvent.observe(this, Observer {
            try {
                // The "ldu" build flavor only hides the loading view on refresh, while other
                // flavors ask the host to show an ad. Any exception from the callback is logged and
                // swallowed.
                if (BuildConfig.FLAVOR == "ldu") {
                    activityListener?.openSettings()
                } else {
                    activityListener?.showAd()
                }
            } catch (e: java.lang.Exception) {
                AppLog.d("error btn_ad")
            }
        })

        vm.sectionHeader.observe(this, Observer { section ->
            bindSection(section)
        })

        // The item id must parse as an Int, and toInt runs only when a view is clicked.
        vm.curationItem.observe(this, Observer { item ->
            if (item != null) {
                binding.statusText.text = item.title
                binding.sizeText.text = item.subTitle
                // The loading view and the title text open the same camera entry for the current
                // curation item.
                binding.loadingView.setOnClickListener {
                    activityListener?.openCamera(false, item.id.toInt(), null)
                }
                binding.titleText.setOnClickListener {
                    activityListener?.openCamera(false, item.id.toInt(), null)
                }
                // Drawable names are the image name with suffix 1 and 2, e.g. "banner" becomes
                // "banner1" and "banner2".
                val res1 = vm.getDrawableId("${item.imageName}1")
                val res2 = vm.getDrawableId("${item.imageName}2")
                binding.loadingView.setImages(res1, res2)
            }
        })
        vm.collectionItems.observe(this, Observer { list ->
            if (list != null) {
                // The safe cast yields null if bindSection has not yet installed an adapter for
                // this section, so items emitted before their header are dropped.
                val adapter = binding.albumList.adapter as? HomeAdapter
                adapter?.setItems(list)
                // One indicator dot is created per item, so the dot count tracks the list size on
                // every emission.
                binding.pageIndicator.createDots(list.size, R.drawable.shape_indicator_gray_corlors, R.drawable.shape_indicator_corlors, 0)
            }
        })
        vm.featureItems.observe(this, Observer { list ->
            if (list != null) {
                val adapter = binding.filterList.adapter as? HomeAdapter
                adapter?.setItems(list)
            }
        })

        vm.likeFilterItems.observe(this, Observer { list ->
            if (list != null) {
                val adapter = binding.toolList.adapter as? HomeAdapter
                adapter?.setItems(list)
            }
        })
        vm.familyItems.observe(this, Observer { list ->
            if (list != null) {
                val adapter = binding.photoList.adapter as? HomeAdapter
                adapter?.setItems(list)
            }
        })

        // Each remaining event maps one-to-one onto a navigator call, and null arguments are
        // passed where the event carries no data.
        vm.retryEvent.observe(this, Observer { activityListener?.openSettings() })
        vm.dismissEvent.observe(this, Observer { activityListener?.openGallery() })
        vm.settingsEvent.observe(this, Observer { activityListener?.openFilterEdit(null) })
        vm.searchEvent.observe(this, Observer { activityListener?.openBodyEdit(null) })
        vm.shareEvent.observe(this, Observer { activityListener?.openBeautyEdit(null, false) })
        // Scrolling down expands the banner and scrolling up collapses it, based on the offsets
        // sent from the scroll listener in init.
        vm.scrollDownEvent.observe(this, Observer { activityListener?.setBannerExpanded(true) })
        vm.scrollUpEvent.observe(this, Observer { activityListener?.setBannerExpanded(false) })

    }

    /**
     * Failures, including a binding not yet inflated, are printed and ignored rather than
     * propagated.
     */
    fun scrollToTop() {
        try {
            binding.scrollContainer.scrollTo(0, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener given through newInstance or setActivityListener wins; the activity is used
        // only when none was set and it implements HomeNavigator.
        if (activityListener == null && activity != null && activity is HomeNavigator) {
            activityListener = activity as HomeNavigator
        }
    }

    /**
     * Position of the named feature in the feature list, or -1.
     */
    override fun codeFor(itemCode: String?): Int = vm.featureItems.value?.indexOfFirst { it.id == itemCode } ?: -1

    /**
     * Because the adapters read this field when bindSection creates them, a change after binding
     * does not reach adapters that already exist.
     */
    fun setActivityListener(callback: HomeNavigator?) {
        activityListener = callback
    }

    /**
     * Reapplies the close-button rule from adjustButtonSizes each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        AppLog.d("mika onResume $TAG")

        if (CameraConfig.defaultFlag) {
            binding.closeButton.visibility = View.GONE
        }
    }
}
