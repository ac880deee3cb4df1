package com.zenvilin.album.camera.filter.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.config.CameraConfig

/**
 * The filter strip: the rows the listener builds, one of them selected. A locked filter is
 * reported as disabled to users without VIP or an active reward.
 */
class FilterAdapter(
        lifecycleOwner: LifecycleOwner,
        currentListPosition: Int,
        val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun getItems(): ArrayList<FilterItem>
        fun onItemClick(item: FilterItem.ItemFilter, disable: Boolean)
        fun onItemLongClick(position: Int): Boolean
        fun onMoreClick()
        fun onSelectPosition(position: Int, needScroll: Boolean)
    }

    private val items = MutableLiveData<ArrayList<FilterItem>>()
    /**
     * Starts on the row the caller gives; no range check is made here.
     */
    private var selectedPosition = currentListPosition
    private var rotation = 0f
    /**
     * The angle rows start from on the next bind, so each turns from it to rotation.
     */
    private var previousRotation = 0f

    init {
        // Set before observing, so the first rebind comes from the observer once the owner is
        // started.
        items.value = listener.getItems()
        // Rows are rebound when the list is rebuilt, once the owner is started.
        items.observe(lifecycleOwner, Observer { notifyDataSetChanged() })
    }

    fun refreshItems() {
        items.value = listener.getItems()
    }

    fun selectPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        // Both the old and the new row are rebound, so only one selection mark shows.
        notifyItemChanged(oldPosition)
        notifyItemChanged(position)
    }

    /**
     * Selects the row and lets the listener scroll to it: smoothly when needScroll is set.
     */
    fun selectAndNotify(position: Int, needScroll: Boolean) {
        selectPosition(position)
        listener.onSelectPosition(position, needScroll)
    }

    /**
     * The pack of the filter at the row: 99 for a favourite copy, -1 for a gap.
     */
    fun getFilterIdAt(position: Int): Int {
        // A gap, a position out of range or an empty list all give -1.
        val item = items.value?.getOrNull(position) as? FilterItem.ItemFilter ?: return -1
        return if (item.filter.isBuild) 99 else item.filter.groupId
    }

    /**
     * The row of the first filter of the pack, or -1.
     */
    fun findPositionOfFilter(packId: Int): Int {
        // Favourite copies are skipped, so the row found is in the pack's own run.
        return items.value?.indexOfFirst { it is FilterItem.ItemFilter && !it.filter.isBuild && it.filter.groupId == packId } ?: -1
    }

    /**
     * Every row turns from the last angle to this one.
     */
    fun setRotation(degree: Float) {
        // Example: 0 then 90 turns rows 0 to 90; a later 180 turns them 90 to 180.
        previousRotation = rotation
        rotation = degree
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.value?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // The layout id is the view type, so onCreateViewHolder inflates it directly.
        return if (items.value!![position] is FilterItem.ItemFilter) R.layout.item_filter else R.layout.item_filter_spacer
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return if (viewType == R.layout.item_filter) FilterViewHolder(view) else object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items.value!![position]
        if (holder is FilterViewHolder && item is FilterItem.ItemFilter) {
            holder.bind(item, position == selectedPosition)
            holder.itemView.setOnClickListener {
                // The flags are read at click time, so a change in either applies without a
                // rebind.
                val locked = item.filter.isLocked && !(CameraConfig.defaultFlag || CameraConfig.premiumFlag)
                listener.onItemClick(item, locked)
            }
            // The filter's id, which toggleFavorite takes.
            holder.itemView.setOnLongClickListener { listener.onItemLongClick(item.filter.id) }
            // The start angle is set first, so the 250 ms animation runs from the previous angle,
            // also on recycled rows.
            holder.itemView.rotation = previousRotation
            holder.itemView.animate().setDuration(250).rotation(rotation)
        }
    }

    private class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvFilterName = itemView.findViewById<TextView>(R.id.tv_filter_name)!!
        private val viewSel = itemView.findViewById<View>(R.id.selection)!!

        fun bind(item: FilterItem.ItemFilter, selected: Boolean) {
            tvFilterName.text = item.filter.key
            // parseColor throws on a colour string it cannot parse.
            tvFilterName.setBackgroundColor(Color.parseColor(item.filter.color))
            viewSel.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }
}
