/*
 * Shows a list of FoldAlbum items in a RecyclerView. Each row has a thumbnail and a time text,
 * plus a duration label for videos. setItems replaces the list as a whole and redraws every row;
 * until it is called, the adapter has no rows. Each holder loads its thumbnail through Glide and
 * reports taps on it to the listener from setOnItemClickListener, passing the item's id, not its
 * position.
 */
package com.zenvilin.album.camera.camera.foldable

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.binding.ItemFoldAlbumBinding
import com.zenvilin.album.camera.folder.FoldAlbum
import com.zenvilin.album.camera.save.MediaLoader.MediaFilter
import com.zenvilin.album.camera.util.GlideApp

class FoldAlbumAdapter : RecyclerView.Adapter<FoldAlbumAdapter.ItemViewHolder>() {

    /**
     * Null until setItems is first called, and getItemCount reports 0 while it is null.
     */
    private var items: List<FoldAlbum>? = null

    fun setItems(items: List<FoldAlbum>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Optional; taps are ignored while it is unset.
     */
    private var itemClickListener: ((Int) -> Unit)? = null

    fun setOnItemClickListener(func: (Int) -> Unit) {
        itemClickListener = func
    }


    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        items?.get(position)?.let { holder.bind(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = ItemFoldAlbumBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemViewHolder(binding)
    }

    inner class ItemViewHolder(private val binding: ItemFoldAlbumBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: FoldAlbum) {
            val context = binding.root.context

            if (item.type == MediaFilter.VIDEOS) {
                if (item.videoDuration > -1) {
                    binding.rightImage.visibility = View.VISIBLE
                    // Splits the duration, counted at 3600 per hour, into hours, minutes and
                    // seconds. 3725 gives 1, 2 and 5, shown as "01:02:05". 125 gives "02:05",
                    // because the hour part is dropped when it is zero.
                    val hour = item.videoDuration / 3600
                    val min = (item.videoDuration - (hour * 3600)) / 60
                    val sec = item.videoDuration - (hour * 3600 + min * 60)
                    if (hour == 0L) {
                        binding.titleView.text = String.format("%02d:%02d", min, sec)
                    } else
                        binding.titleView.text = String.format("%02d:%02d:%02d", hour, min, sec)
                    binding.titleView.visibility = View.VISIBLE
                }
            } else {
                // Non-video rows hide both duration views, since a recycled holder may have shown
                // them for a video.
                binding.rightImage.visibility = View.GONE
                binding.titleView.visibility = View.GONE

            }

            binding.subtitleView.setText(item.parseTime);
            // FitCenter runs before RoundedCorners(30), so the corners are rounded on the fitted
            // image; the placeholder shows while the image loads.
            GlideApp.with(context)
                    .load(Uri.parse(item.path))
                    .apply(RequestOptions().placeholder(R.drawable.yt_placeholder)
                            .transform(FitCenter(), RoundedCorners(30)))
                    .transition(DrawableTransitionOptions().transition(R.anim.fold_album_item_in))
                    .into(binding.leftImage);
            binding.leftImage.setOnClickListener {
                itemClickListener?.run { invoke(item.id) }
            }
        }
    }
}
