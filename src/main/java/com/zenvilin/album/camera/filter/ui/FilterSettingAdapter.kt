/*
 * Lists pack headers and individual filters in one RecyclerView, with one selected filter row and
 * a per-filter visibility toggle. When attached, it copies callback.items into a LiveData whose
 * observer, registered at construction, submits the list to ListAdapter. The view type is the
 * layout id, which decides both the layout inflated and whether a FilterViewHolder or
 * HeaderViewHolder binds the row. Tapping a filter row moves the selection and reports the filter
 * through onFilterSelected; toggling only flips the item's inverted flag in place.
 */
package com.zenvilin.album.camera.filter.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.filter.FilterItem

class FilterSettingAdapter(
        lifecycleOwner: LifecycleOwner,
        val callback: FilterSettingCallback) : ListAdapter<FilterSettingItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<FilterSettingItem>() {
    override fun areItemsTheSame(oldItem: FilterSettingItem, newItem: FilterSettingItem): Boolean {
        return oldItem.itemKey == newItem.itemKey
    }

    /**
     * Always false, so surviving items rebind on each submit and reflect their current inverted
     * flag and selection.
     */
    override fun areContentsTheSame(oldItem: FilterSettingItem, newItem: FilterSettingItem) = false
}) {

    private val filterList = MutableLiveData<ArrayList<FilterSettingItem>>()

    interface FilterSettingCallback {
        val items: ArrayList<FilterSettingItem>
        fun onFilterSelected(filter: FilterItem)
    }

    init {
        filterList.observe(lifecycleOwner, Observer { filters ->
            filters?.let {
                submitList(filters)
            }
        })
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position) is FilterSettingItem.FilterSettingHeader) {
            R.layout.item_filter_setting_header
        } else {
            R.layout.item_filter_setting
        }
    }

    // NO_POSITION means no filter row starts highlighted.
    private var selectedPosition = RecyclerView.NO_POSITION

    // Rebinds just the old and new rows; e.g. moving from 2 to 5 hides the selection view on row 2
    // and shows it on row 5. Passing the current position does nothing.
    fun setSelectedPosition(pos: Int) {
        val oldPos = selectedPosition
        if (oldPos != pos) {
            selectedPosition = pos
            notifyItemChanged(oldPos)
            notifyItemChanged(selectedPosition)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        filterList.value = callback.items
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterViewHolder) {
            val filter = getItem(position)
            // Header rows get no click listener; only filter rows change the selection.
            if (filter is FilterSettingItem.FilterSettingFilter) {
                holder.bind(filter, selectedPosition)
                holder.rootLayout.setOnClickListener {
                    setSelectedPosition(position)
                    callback.onFilterSelected(filter.candyFilter)
                }
            }
        } else if (holder is HeaderViewHolder) {
            holder.bind(getItem(position) as FilterSettingItem.FilterSettingHeader)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_filter_setting_header -> {
                // Inflating with parent and attachToRoot false gives RecyclerView layout params
                // without attaching the view itself.
                HeaderViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
            }
            else -> {
                FilterViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
            }
        }
    }

    class FilterViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val rootLayout = itemView.findViewById<ConstraintLayout>(R.id.constraint_root)!!
        private val thumbnailView = itemView.findViewById<ImageView>(R.id.thumbnail)!!
        private val tvFilterName = itemView.findViewById<TextView>(R.id.tv_filter_name)!!
        val toggleIcon = itemView.findViewById<ImageView>(R.id.toggle_icon)!!
        private val viewSel = itemView.findViewById<View>(R.id.selection)!!

        fun bind(item: FilterSettingItem.FilterSettingFilter, selectedPosition: Int) {
            // Thumbnails skip the memory cache but keep the decoded resource on disk;
            // clearOnDetach cancels the load when the view detaches, and waitForLayout sizes it
            // from the laid-out view.
            Glide.with(itemView.context).load(item.getThumbResId(itemView.context))
                    .apply(RequestOptions().skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .fitCenter())
                    .into(thumbnailView).clearOnDetach().waitForLayout()
            tvFilterName.text = item.name
            // inverted true shows ic_visible, false shows ic_invisible; the click listener below
            // applies the same mapping.
            if (item.inverted) {
                toggleIcon.setImageResource(R.drawable.ic_visible)
            } else {
                toggleIcon.setImageResource(R.drawable.ic_invisible)
            }
            // Compared with adapterPosition, so the highlight follows the row index rather than
            // the filter.
            if (selectedPosition == adapterPosition) {
                viewSel.visibility = View.VISIBLE
                tvFilterName.setTextColor(Color.parseColor("#1ed8c5"))
            } else {
                viewSel.visibility = View.GONE
                tvFilterName.setTextColor(Color.parseColor("#454545"))
            }
            // Changes only the item's inverted flag and this icon; no adapter notification or
            // callback fires, so the new state lives only in the FilterSettingItem (see
            // hasChanged).
            toggleIcon.setOnClickListener {
                item.inverted = !item.inverted
                if (item.inverted) {
                    toggleIcon.setImageResource(R.drawable.ic_visible)
                } else {
                    toggleIcon.setImageResource(R.drawable.ic_invisible)
                }
            }
        }
    }

    class HeaderViewHolder(
            itemView: View
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        private val tvPackName = itemView.findViewById<TextView>(R.id.tv_pack_name)!!

        fun bind(item: FilterSettingItem.FilterSettingHeader) {
            // Same lookup as the pack list: a string resource named by titleResName must exist, as
            // getIdentifier returns 0 otherwise.
            val stringResId = itemView.context.resources.getIdentifier(item.titleResName, "string", itemView.context.packageName)
            val filterPackName = itemView.context.getString(stringResId)
            tvPackName.text = filterPackName
        }
    }
}
