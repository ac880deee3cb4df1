/*
 * Binds home "discover" cards in a RecyclerView, each showing a title, a subtitle and an image
 * whose aspect ratio is drawn at random on every bind. setItems replaces the list and refreshes
 * everything. onCreateViewHolder inflates a DiscoverHolder for the single view type, and bind
 * fills its text, ratio, image, badge and click action. Images come from drawable resources found
 * by name at runtime and load through Glide. Taps go to the HomeNavigator given by setCallback, or
 * launch another app for "family_app" items.
 */
package com.zenvilin.album.camera.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.binding.HomeItemDiscoverContentsBinding
import com.zenvilin.album.camera.home.items.HomeUIItem
import com.zenvilin.album.camera.util.GlideApp
import com.zenvilin.album.camera.util.startApplication
import java.util.Random

class DiscoverAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until setItems is called, so getItemCount reports 0 and nothing binds before then.
     */
    private var items: List<HomeUIItem>? = null
    private var callback: HomeNavigator? = null

    /**
     * Every position reports type 7, which onCreateViewHolder maps to the discover card layout.
     */
    override fun getItemViewType(position: Int) = 7

    /**
     * Returns -1 for a null name or a thrown lookup; getIdentifier itself returns 0 when no
     * drawable has that name, so callers can receive either value.
     */
    private fun resolveDrawableId(context: Context, name: String?): Int = if (name == null) -1 else try { context.resources.getIdentifier(name, "drawable", context.packageName) } catch (e: Exception) { -1 }

    /**
     * Appends the index to the name, so imageName "candy" with imageIdx 3 looks up the drawable
     * "candy3".
     */
    private fun resolveItemDrawableId(context: Context, item: HomeUIItem): Int = try { if (item.imageName.isNullOrEmpty()) -1 else resolveDrawableId(context, "${item.imageName}${item.imageIdx}") } catch (e: Exception) { -1 }

    // Picks a random aspect ratio for the item image.
    private fun randomRatio(): String = when (Random().nextInt(5)) { 1 -> "1:1"; 2 -> "4:5"; 3 -> "5:4"; 4 -> "16:9"; 0 -> "3:4"; else -> "4:3" }

    /**
     * The indexed name is used only when imageRandomSize is set, and the bare name otherwise; with
     * no name nothing is loaded into the view.
     */
    private fun loadImage(context: Context, view: ImageView, item: HomeUIItem) {
        val source: Number? = when {
            !item.imageName.isNullOrEmpty() && item.imageRandomSize != null -> resolveItemDrawableId(context, item)
            !item.imageName.isNullOrEmpty() -> resolveDrawableId(context, item.imageName)
            else -> null
        }
        // The placeholder takes the item's color or falls back to light grey, and the resource id
        // serves as the cache signature.
        if (source != null) GlideApp.with(view).load(source.toInt())
            .apply(RequestOptions().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.RESOURCE).transform(CenterCrop()).placeholder(ColorDrawable(Color.parseColor(item.color ?: "#e1e1e1"))).signature(ObjectKey(source.toInt())))
            .transition(DrawableTransitionOptions.withCrossFade()).into(view)
    }

    override fun getItemCount(): Int = items?.size ?: 0

    fun setCallback(callback: HomeNavigator) { this.callback = callback }

    /**
     * Each call rebinds every card, so every card also gets a new random aspect ratio.
     */
    fun setItems(items: List<HomeUIItem>) { this.items = items; notifyDataSetChanged() }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { items?.get(position)?.let { if (holder is DiscoverHolder) holder.bind(it) } }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) { 7 -> DiscoverHolder(HomeItemDiscoverContentsBinding.inflate(inflater, parent, false)); else -> PlaceholderHolder(View(parent.context)) }
    }

    /**
     * Reads the adapter's callback and helpers, which is why it is an inner class.
     */
    inner class DiscoverHolder(private val binding: HomeItemDiscoverContentsBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: HomeUIItem) {
            val root = binding.root
            val context = root.context
            binding.tvTitle.text = item.title
            binding.tvTitleSub.text = item.subTitle
            // Clones the current constraints, changes only the image ratio and applies them back,
            // so the ratio is reset on each rebind before the image loads.
            ConstraintSet().apply { clone(binding.rootLayout); setDimensionRatio(R.id.iv_image, randomRatio()); applyTo(binding.rootLayout) }
            loadImage(context, binding.ivImage, item)
            when (item.type) {
                "candy_filter" -> {
                    root.setOnClickListener { callback?.showItem(item) }
                    // The VIP badge shows only when the item id contains "170"; otherwise it is
                    // made invisible, and its space is kept.
                    binding.ivVipBadge.visibility = if (item.id.contains("170")) View.VISIBLE else View.INVISIBLE
                }
                "family_app" -> {
                    // Does nothing when item.more is null; otherwise it starts the app that
                    // item.more names.
                    root.setOnClickListener { item.more?.let { context.startApplication(it) } }
                    binding.ivVipBadge.visibility = View.INVISIBLE
                }
            }
        }
    }

    class PlaceholderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
