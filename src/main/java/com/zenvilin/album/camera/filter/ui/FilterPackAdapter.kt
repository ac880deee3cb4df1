/*
 * Displays filter packs in a RecyclerView, keeping one selected row and a highlight flag that
 * every bind reads. On attach, loadPacks pushes callback.packs into a LiveData whose observer,
 * registered at construction, passes it to submitList. Row taps go out through onPackSelected,
 * while selectPack moves the selection by pack id and reports the new row through
 * onPackPositionChanged.
 */
package com.zenvilin.album.camera.filter.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zenvilin.album.camera.R

class FilterPackAdapter(
        lifecycleOwner: LifecycleOwner,
        initialPosition: Int,
        val callback: FilterPackCallback) : ListAdapter<FilterPackItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<FilterPackItem>() {
    override fun areItemsTheSame(oldItem: FilterPackItem, newItem: FilterPackItem): Boolean {
        return oldItem.id == newItem.id
    }

    /**
     * Always false, so any item kept across a submitList is still rebound and picks up the current
     * selection and highlight.
     */
    override fun areContentsTheSame(oldItem: FilterPackItem, newItem: FilterPackItem) = false
}) {

    // Adapter row index, not pack id; bind compares it with each holder's adapterPosition.
    private var selectedPosition = initialPosition
    private var highlighted = false
    private val packs = MutableLiveData<ArrayList<FilterPackItem>>()

    interface FilterPackCallback {
        val packs: ArrayList<FilterPackItem>
        fun onPackSelected(pack: FilterPackItem)
        fun onPackPositionChanged(position: Int)
    }

    init {
        packs.observe(lifecycleOwner, Observer { packs ->
            packs?.let {
                submitList(packs)
            }
        })
    }

    // Does nothing when the current selection is outside the list (an empty list included) or
    // already holds packId. Otherwise it scans all rows; e.g. selection 0 with packId at row 3
    // rebinds rows 0 and 3 and reports 3.
    fun selectPack(packId: Int) {
        if (itemCount <= selectedPosition) return
        val pack = getItem(selectedPosition)
        if (pack.id == packId) return
        for (idx in 0 until itemCount) {
            if (getItem(idx).id == packId) {
                val oldPos = selectedPosition
                selectedPosition = idx
                notifyItemChanged(oldPos)
                notifyItemChanged(selectedPosition)
                callback.onPackPositionChanged(idx)
            }
        }
    }

    fun setHighlighted(highlighted: Boolean) {
        this.highlighted = highlighted
        // Every row's text colour depends on the flag, so all rows are rebound.
        notifyDataSetChanged()
    }

    fun loadPacks() {
        // The observer set up in init forwards this list to submitList while the lifecycle owner
        // is active.
        packs.value = callback.packs
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        loadPacks()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterPackViewHolder) {
            val pack = getItem(position)
            holder.bind(pack, selectedPosition, highlighted)
            holder.itemView.setOnClickListener {
                callback.onPackSelected(getItem(position))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FilterPackViewHolder(LayoutInflater.from(parent.context).inflate(viewType, null, false))
    }

    // The layout id doubles as the view type, which onCreateViewHolder inflates directly.
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_filter_pack
    }

    private class FilterPackViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        private val tvName = itemView.findViewById<TextView>(R.id.tv_name)!!
        private val ic_trend = itemView.findViewById<ImageView>(R.id.trending)!!

        fun bind(pack: FilterPackItem, selectedPosition: Int, hightLight: Boolean) {
            tvName.setTextColor(if (hightLight) Color.WHITE else Color.parseColor("#454545"))
            // A string resource named by titleResName must exist, since getIdentifier yields 0
            // when none is found.
            val stringResId = itemView.context.resources.getIdentifier(pack.titleResName, "string", itemView.context.packageName)
            val filterPackName = itemView.context.getString(stringResId)
            tvName.text = filterPackName
            if (adapterPosition == selectedPosition) {
                tvName.alpha = 1.0f
            } else {
                tvName.alpha = 0.5f
            }
            // Only the pack with this id shows the trending icon; GONE keeps it out of the layout
            // for the rest.
            if (pack.id == 107) {
                ic_trend.visibility = View.VISIBLE
            } else {
                ic_trend.visibility = View.GONE
            }
        }
    }
}
