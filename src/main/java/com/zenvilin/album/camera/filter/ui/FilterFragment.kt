/*
 * Shows a horizontal strip of filters above a strip of filter packs and keeps the two in step:
 * tapping a pack jumps the filter strip, and dragging the filter strip moves the pack selection. A
 * companion factory must inject the view model and callback before the fragment is shown. When
 * they are missing, init() hands off to the callback or removes the fragment, for example after
 * the system recreates it with the no-argument constructor. Event-bus messages for selection,
 * timer and exposure refresh both adapters. Display state from two activity-scoped view models
 * sets the dimmed background, and selected filters are saved on destroy or on stop while the app
 * is in the background.
 */
package com.zenvilin.album.camera.filter.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.base.NaturalFragment
import com.zenvilin.album.camera.camera.ExposureHolder
import com.zenvilin.album.camera.camera.FilterSelection
import com.zenvilin.album.camera.camera.PictureRatio
import com.zenvilin.album.camera.camera.TimerHolder
import com.zenvilin.album.camera.camera.state.CameraSelectionViewModel
import com.zenvilin.album.camera.camera.state.CameraUiStateViewModel
import com.zenvilin.album.camera.filter.FilterItem as Filter
import com.zenvilin.album.camera.filter.FilterViewModel
import com.zenvilin.base.JPApplication
import com.zenvilin.base.config.HtmlHelper
import com.zenvilin.base.display.DisplayHelper
import com.zenvilin.base.text.EventTracker
import com.zenvilin.base.util.EventBus
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

class FilterFragment : NaturalFragment() {

    /**
     * Host hooks: onNoFilters when init finds no view model, onSettingsRequested when a disabled
     * filter is tapped, and onDismissRequested when the favorites pack is chosen while there are
     * no favorites.
     */
    interface FilterCallback {
        fun onNoFilters()

        fun onSettingsRequested()

        fun onDismissRequested()
    }

    private lateinit var vibrator: Vibrator
    private lateinit var callback: FilterCallback
    private lateinit var filterManager: FilterViewModel
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var layoutManager: FilterLinearLayoutManager
    private lateinit var packAdapter: FilterPackAdapter
    private lateinit var packLayoutManager: FilterLinearLayoutManager
    private lateinit var tableModeViewModel: CameraUiStateViewModel
    private lateinit var cameraViewModel: CameraSelectionViewModel
    private lateinit var rv_filter: RecyclerView
    private lateinit var rv_pack: RecyclerView
    private lateinit var ly_root: ConstraintLayout
    private lateinit var space: View
    /**
     * Nullable because it is looked up without a non-null assertion; refreshBackground skips it
     * when the layout has no such view.
     */
    private var bg_filter: View? = null
    /**
     * Kept so that a value set before the views exist can be applied at the end of init().
     */
    var slideOffset = 0.0F
    var compact = false
    var dimmed = false
    /**
     * Stays -1 until computePackOffset caches a pixel value; the pack strip's first-layout scroll
     * reads this field directly rather than calling computePackOffset.
     */
    var packOffset = -1
        private set

    companion object {
        /**
         * Leaves compact false, so the fragment inflates the card layout.
         */
        fun create(
            filterManager: FilterViewModel,
            callback: FilterCallback,
            slideOffset: Float,
        ): FilterFragment {
            val instance = FilterFragment()
            instance.filterManager = filterManager
            instance.callback = callback
            instance.slideOffset = slideOffset

            return instance
        }

        /**
         * Sets compact to true, which selects the compact layout and the half-height spacer.
         */
        fun createWithMode(
            filterManager: FilterViewModel,
            callback: FilterCallback,
            dimmed: Boolean,
            slideOffset: Float,
        ): FilterFragment {
            val instance = FilterFragment()
            instance.filterManager = filterManager
            instance.callback = callback
            instance.compact = true
            instance.dimmed = dimmed
            instance.slideOffset = slideOffset

            return instance
        }
    }

    /**
     * Holds the three event-bus subscriptions from the init block and the display-state
     * subscription; all are disposed together in onDestroy.
     */
    private val disposables = CompositeDisposable()

    /**
     * These subscriptions start at construction, before any view or adapter exists, so each
     * handler checks isInitialized and drops events that arrive too early.
     */
    init {
        disposables.add(
            EventBus.getInstance().subscribe(
                FilterSelection::class.java,
            ) { selection: FilterSelection ->
                if (::filterAdapter.isInitialized) {
                    filterAdapter.selectAndNotify(selection.index + selection.filter.listIndex, selection.isEnabled)
                    if (::packAdapter.isInitialized) {
                        // Built filters live in the favorites section, so the pack strip
                        // highlights the favorites pack rather than the filter's own group.
                        if (selection.filter.isBuild) {
                            // 99 is the favorites group
                            packAdapter.selectPack(99)
                        } else {
                            packAdapter.selectPack(selection.filter.groupId)
                        }
                    }
                }
            },
        )
        disposables.add(
            EventBus.getInstance().subscribe(
                TimerHolder::class.java,
            ) { _: TimerHolder? ->
                if (::filterAdapter.isInitialized) {
                    // Timer events rebuild the row list and reload the packs, while exposure
                    // events below only rebind the existing rows.
                    filterAdapter.refreshItems()
                }
                if (::packAdapter.isInitialized) {
                    packAdapter.loadPacks()
                }
            },
        )
        disposables.add(
            EventBus.getInstance().subscribe(
                ExposureHolder::class.java,
            ) { _: ExposureHolder? ->
                if (::filterAdapter.isInitialized) {
                    filterAdapter.notifyDataSetChanged()
                }
                if (::packAdapter.isInitialized) {
                    packAdapter.notifyDataSetChanged()
                }
            },
        )
    }

    /**
     * The compact flag must already be set when the view is inflated, which the factory methods
     * ensure.
     */
    override fun getLayoutRes(): Int = if (compact) R.layout.fragment_filter else R.layout.fragment_filter_card

    /**
     * The four required views are unwrapped with !!, so a layout missing any of them throws here;
     * only bg_filter is optional.
     */
    override fun findViews(view: View) {
        rv_filter = view.findViewById<RecyclerView>(R.id.rv_filter)!!
        rv_pack = view.findViewById<RecyclerView>(R.id.rv_pack)!!
        ly_root = view.findViewById<ConstraintLayout>(R.id.ly_root)!!
        space = view.findViewById<View>(R.id.space)!!
        bg_filter = view.findViewById(R.id.bg_filter)
    }

    /**
     * Order matters: the adapters are built only after the view model is confirmed, layout
     * constraints are applied before the lists, and the stored dimmed state and slide offset are
     * pushed last, once the adapters exist.
     */
    override fun init() {
        if (!::filterManager.isInitialized) {
            if (::callback.isInitialized) {
                callback.onNoFilters()
            } else {
                remove()
            }
            return
        }
        observeDisplayState()
        // Without a context the vibrator stays uninitialized, and performVibration then does
        // nothing.
        context?.let { vibrator = it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
        applyLayoutConstraints()
        val currentListPosition = filterManager.getCurrentListPosition()
        filterAdapter = FilterAdapter(this, currentListPosition, filterListener)
        layoutManager = FilterLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rv_filter.layoutManager = layoutManager
        rv_filter.adapter = filterAdapter
        // The pack strip follows only scrolls the user started: dragging turns true on DRAGGING
        // and stays true through the fling's SETTLING until IDLE. Programmatic scrolls go straight
        // to SETTLING, so they never move the pack selection.
        rv_filter.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = RecyclerView.SCROLL_STATE_IDLE
            private var dragging = false
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    dragging = true
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    dragging = false
                }
                scrollState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dragging && (scrollState == RecyclerView.SCROLL_STATE_DRAGGING || scrollState == RecyclerView.SCROLL_STATE_SETTLING)) {
                    val first: Int = filterAdapter.getFilterIdAt(layoutManager.findFirstVisibleItemPosition())
                    // A value of -1 for the first visible row is skipped, so no pack is selected
                    // for it.
                    if (first != -1) {
                        packAdapter.selectPack(first)
                    }
                }
            }
        })
        val currentGroupIndex = filterManager.indexOfPack(filterManager.getCurrentGroupId())
        packAdapter = FilterPackAdapter(this, currentGroupIndex, packListener)
        packLayoutManager = FilterLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rv_pack.layoutManager = packLayoutManager
        rv_pack.adapter = packAdapter
        // A one-shot listener: after the first layout it places the current filter
        // computePackOffset pixels from the start, then removes itself so later layouts do not
        // undo the user's scrolling.
        rv_filter.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutManager.scrollToPositionWithOffset(filterManager.getCurrentListPosition(), computePackOffset())
                rv_filter.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        rv_pack.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                packLayoutManager.scrollToPositionWithOffset(currentGroupIndex, packOffset)
                rv_pack.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        },)
        refreshBackground()
        updateSlideOffset(slideOffset)
    }

    private val filterListener: FilterAdapter.Listener =
        object : FilterAdapter.Listener {
            // Example: non-built filters A, A, B followed by built filters F, F give the rows
            // spacer, A(0), A(1), spacer, B(2), spacer, F(3), F(4). A non-built filter that comes
            // after the built ones starts a new spacer, because currentGroupId is then 99.
            override fun getItems(): ArrayList<FilterItem> {
                val result = ArrayList<FilterItem>()
                // Builds the row list: one spacer before each new non-built group (Original's
                // too), and a single spacer before the first built filter. ItemFilter keeps i, the index in
                // filterManager.list, not the row index.
                var currentGroupId = -1
                var spacerAdded = false
                for (i in filterManager.getFilterListItems().indices) {
                    val item: Filter = filterManager.getFilterListItems()[i]
                    if (!item.isBuild) {
                        if (item.groupId != currentGroupId) {
                            currentGroupId = item.groupId
                            // Add spacer
                            result.add(FilterItem.SpacerItem())
                        }
                    } else if (!spacerAdded) {
                        // 99 is the favorites group
                        currentGroupId = 99
                        // Add favor spacer
                        spacerAdded = true
                        result.add(FilterItem.SpacerItem())
                    }
                    result.add(FilterItem.ItemFilter(item, i))
                }
                return result
            }

            // item.position is the index in the filter list, not the row index. A disabled item
            // opens settings instead of being selected.
            override fun onItemClick(
                item: FilterItem.ItemFilter,
                disable: Boolean,
            ) {
                if (!disable) {
                    filterManager.selectIndex(item.position)
                } else {
                    callback.onSettingsRequested()
                }
            }

            override fun onItemLongClick(position: Int): Boolean {
                // A null result means nothing was toggled, and false is returned so the long click
                // is not consumed.
                val favorite = filterManager.toggleFavorite(position)
                if (favorite != null) {
                    val isFavorite = favorite
                    context?.let { ctx ->
                        try {
                            EventTracker.getInstance(ctx).trackEvent(
                                "filter_favorite2",
                                EventTracker.EventType.ACTION,
                                "filter_id", position.toString(),
                                "is_add", isFavorite.toString(),
                            )
                        } catch (e: Exception) { /* ignore */ }
                    }
                    // Favorites change the built section and therefore every row index after it,
                    // so the rows and packs are rebuilt and the current selection is mapped to its
                    // new row.
                    filterAdapter.refreshItems()
                    packAdapter.loadPacks()
                    // Reselect current item.
                    filterAdapter.selectPosition(filterManager.getCurrentListPosition())
                    performVibration()
                    return true
                }
                return false
            }

            override fun onMoreClick() {
            }

            // With needScroll the strip glides so that the item ends up centred. Without it, the
            // strip jumps and leaves the item computePackOffset pixels from the start.
            override fun onSelectPosition(
                position: Int,
                needScroll: Boolean,
            ) {
                if (::layoutManager.isInitialized) {
                    if (needScroll) {
                        layoutManager.scrollSmoothlyTo(position)
                    } else {
                        layoutManager.scrollToPositionWithOffset(position, computePackOffset())
                    }
                }
            }
        }
    private val packListener: FilterPackAdapter.FilterPackCallback =
        object : FilterPackAdapter.FilterPackCallback {
            // A fresh list of wrappers is built on every read, so each read reflects the view
            // model's current packs.
            override val packs: ArrayList<FilterPackItem>
                get() {
                    val packs = ArrayList<FilterPackItem>()
                    for (pack in filterManager.getPacks()) {
                        packs.add(FilterPackItem(pack))
                    }
                    return packs
                }

            override fun onPackSelected(packItem: FilterPackItem) {
                if (::layoutManager.isInitialized) {
                    // 99 is the favorites group
                    if (packItem.id == 99 && filterManager.getFavorCount() <= 0) {
                        callback.onDismissRequested()
                        return
                    }
                    // Favorites jump to row 1, just after the first spacer. Other packs look up
                    // their first row, and a negative result skips the scroll. The target is
                    // placed flush at the start (offset 0), unlike the centred-style offset used
                    // at startup.
                    val pos = if (packItem.id == 99) 1 else filterAdapter.findPositionOfFilter(packItem.id)
                    if (pos >= 0) {
                        layoutManager.scrollToPositionWithOffset(pos, 0)
                    }
                }
                packAdapter.selectPack(packItem.id)
            }

            // Smooth scrolls on this strip use the centring branch of PositionScroller.
            override fun onPackPositionChanged(position: Int) {
                if (::packLayoutManager.isInitialized) {
                    packLayoutManager.scrollSmoothlyTo(position)
                }
            }
        }

    private fun performVibration() {
        if (::vibrator.isInitialized) {
            // VibrationEffect requires API 26, the first level above N_MR1; older devices use the
            // duration-only call. Both vibrate for 40 ms.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(40)
            }
        }
    }

    /**
     * combineLatest emits only after both streams have produced a value, and distinctUntilChanged
     * drops repeats. The result is dimmed only when the UI is not compact and the ratio is full:
     * (full, not compact) gives dimmed, and any compact state gives not dimmed. The local compact
     * shadows the field chosen at creation.
     */
    private fun observeDisplayState() {
        disposables.add(
            Observable.combineLatest(
                cameraViewModel.getRatio().distinctUntilChanged(),
                tableModeViewModel.compactStream().distinctUntilChanged(),
                BiFunction<PictureRatio, Boolean, Pair<PictureRatio, Boolean>> { first, second -> Pair(first, second) },
            ).subscribe { modeState: Pair<PictureRatio, Boolean> ->
                val compact = modeState.second ?: false
                val fullScreen = modeState.first?.isFull ?: false
                applyDimmed(if (!compact) fullScreen else false)
            },
        )
    }

    private fun applyLayoutConstraints() {
        val cs = ConstraintSet()
        cs.clone(ly_root)

        // Compact mode gives the spacer half of HtmlHelper.pixelHeight; the card layout uses
        // HtmlHelper.pixelDepth as it is.
        var spaceHeight: Int =
            if (compact) {
                (HtmlHelper.pixelHeight / 2)
            } else {
                HtmlHelper.pixelDepth
            }

        cs.constrainHeight(space.id, spaceHeight)

        cs.applyTo(ly_root)
    }

    /**
     * When dimmed, the background is translucent black and the pack adapter is switched to its
     * highlighted style; otherwise the background is plain white.
     */
    private fun refreshBackground() {
        bg_filter?.let { bg_filter ->
            if (dimmed) {
                bg_filter.setBackgroundColor(Color.parseColor("#99000000"))
            } else {
                bg_filter.setBackgroundColor(Color.WHITE)
            }
        }

        if (::packAdapter.isInitialized) {
            packAdapter.setHighlighted(dimmed)
        }
    }

    /**
     * Offset that centres a 56 dp item on screen: half the cached width minus half the item. With
     * x = 1080 and 56 dp = 168 px, the result is 540 - 84 = 456. A missing point or an exception
     * leaves 0, and that 0 is also cached, because packOffset is no longer -1 afterwards.
     */
    fun computePackOffset(): Int {
        if (packOffset == -1) {
            var playWidth = 0
            try {
                HtmlHelper.cachedPoint?.let { p ->
                    playWidth = ((p.x / 2) - DisplayHelper.peekInstance().dpToPixel(56.0F) / 2).toInt()
                }
            } catch (e: Exception) {
                // Ignore
            }
            packOffset = playWidth
        }
        return packOffset
    }

    fun applyDimmed(state: Boolean) {
        dimmed = state
        refreshBackground()
    }

    /**
     * Safe to call before init(): the value is stored and applied once the adapter exists.
     */
    fun updateSlideOffset(slideOffset: Float) {
        this.slideOffset = slideOffset
        if (::filterAdapter.isInitialized) {
            filterAdapter.setRotation(slideOffset)
        }
    }

    /**
     * The view models are scoped to the activity, so they share state with anything else that uses
     * the same activity. observeDisplayState depends on them having been set here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        activity?.let { activity ->
            cameraViewModel = ViewModelProvider(activity).get(CameraSelectionViewModel::class.java)
            tableModeViewModel = ViewModelProvider(activity).get(CameraUiStateViewModel::class.java)
        }
    }

    override fun onDestroy() {
        // Disposing first stops event-bus and display callbacks before the fragment finishes
        // tearing down; the save follows.
        disposables.dispose()
        super.onDestroy()

        if (::filterManager.isInitialized) {
            filterManager.saveSelectedFilters()
        }
    }

    /**
     * Stopping only because another screen is on top skips the save; the save runs only when the
     * application reports it is in the background.
     */
    override fun onStop() {
        super.onStop()

        (activity?.application as? JPApplication)?.let { application ->
            if (application.appState == JPApplication.AppState.BACKGROUND) {
                if (::filterManager.isInitialized) {
                    filterManager.saveSelectedFilters()
                }
            }
        }
    }
}
