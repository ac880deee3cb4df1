/*
 * Renders a list of HomeUIItem rows in a RecyclerView, choosing one of four row layouts from each
 * item's section string and showing a blank view for any other section. setItems stores the list
 * and rebinds everything. getItemViewType maps the section to a code, and onCreateViewHolder
 * inflates the matching binding. onBindViewHolder then hands the item to that holder's bind, which
 * fills text, loads the image through loadItemImage and sets click handling. Clicks either launch
 * the app whose package name is in item.more or call the HomeNavigator given to setCallback; while
 * no callback is set, the navigator clicks do nothing.
 */
package com.zenvilin.album.camera.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.zenvilin.album.camera.binding.HomeItemCollectionBinding
import com.zenvilin.album.camera.binding.HomeItemFamilyBinding
import com.zenvilin.album.camera.binding.HomeItemFeatureBinding
import com.zenvilin.album.camera.binding.HomeItemLikeFilterBinding
import com.zenvilin.album.camera.home.items.HomeUIItem
import com.zenvilin.album.camera.util.GlideApp
import com.zenvilin.album.camera.util.checkPackageExist
import com.zenvilin.album.camera.util.startApplication
import java.util.Random

class HomeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Used for view type -1; onBindViewHolder has no branch for it, so the bare View is never
     * bound.
     */
    class EmptyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    inner class CollectionViewHolder(private val binding: HomeItemCollectionBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: HomeUIItem) {
            val ctx = binding.root.context
            loadItemImage(ctx, binding.ivImage, item)
            // Click behaviour follows item.type rather than section: "family_app" launches the
            // package in item.more, and "candy_filter" opens the camera with the numeric id; any
            // other type sets no listener here.
            when(item.type) {
                "family_app" -> {
                    binding.root.setOnClickListener {
                        item.more?.let {
                            ctx.startApplication(it)
                        }
                    }
                }
                "candy_filter" -> {
                    binding.root.setOnClickListener {
                        // item.id must parse as an Int; toInt throws NumberFormatException at
                        // click time otherwise.
                        callback?.openCamera(false, item.id.toInt(), null)
                    }
                }else -> {

                }

            }
        }
    }

    inner class LikeFilterViewHolder(private val binding: HomeItemLikeFilterBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: HomeUIItem) {
            val ctx = binding.root.context
            binding.titleText.text = item.title
            binding.valueText.text = item.subTitle
            loadItemImage(ctx, binding.iconImage, item)
            when(item.type) {
                "family_app" -> {
                    binding.root.setOnClickListener {
                        item.more?.let {
                            ctx.startApplication(it)
                        }
                    }
                    binding.ivRightIcon.visibility = View.INVISIBLE
                }
                "candy_filter" -> {
                    binding.root.setOnClickListener {
                        callback?.openCamera(false, item.id.toInt(), null)
                    }
                    // This is a substring match, so ids such as "170", "1705" or "2170" all show
                    // the right icon.
                    if(item.id.contains("170")) {
                        binding.ivRightIcon.visibility = View.VISIBLE
                    }else {
                        binding.ivRightIcon.visibility = View.INVISIBLE
                    }
                }else -> {
                }
            }
        }
    }
    inner class FeatureViewHolder(private val binding: HomeItemFeatureBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: HomeUIItem) {
            val ctx = binding.root.context
            binding.tvTitle.text = item.title
            binding.tvSubTitle.text = item.subTitle
            loadItemImage(ctx, binding.ivImage, item)
            binding.root.setOnClickListener {
                // Unlike the filter rows, the id string is passed through without numeric
                // conversion.
                callback?.openBeautyEdit(item.id, false)
            }
        }

    }

    inner class FamilyViewHolder(private val binding: HomeItemFamilyBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: HomeUIItem) {
            val ctx = binding.root.context
            binding.tvTitle.text = item.title
            loadItemImage(ctx,binding.ivImage, item)
            // With a null package name, neither the title alpha nor the click listener is set for
            // this row.
            item.more?.let { pkg ->
                // Dim the title when the app is not installed
                binding.tvTitle.alpha = if (ctx.checkPackageExist(pkg)) 1f else 0.3f
                binding.root.setOnClickListener {
                    ctx.startApplication(pkg)
                }
            }
        }
    }

    /**
     * Stays null until setItems is called; until then getItemCount reports 0 and onBindViewHolder
     * returns early.
     */
    private var items: List<HomeUIItem>? = null

    private var callback: HomeNavigator? = null

    fun setCallback(callback: HomeNavigator) {
        this.callback = callback
    }

    fun setItems(items: List<HomeUIItem>) {
        this.items = items
        // Every row is rebound; there is no diffing between the old and new lists.
        notifyDataSetChanged()
    }

    /**
     * getIdentifier returns 0 when no drawable has that name; -1 comes only from a null name or a
     * thrown exception.
     */
    private fun resolveDrawableId(context: Context, name: String?): Int {
        return try { if (name == null) -1 else
            context.resources.getIdentifier(name, "drawable", context.packageName) }
        catch (e: Exception) { -1 }
    }

    // Resolves the drawable named prefix followed by a random number in 1..max
    private fun pickRandomDrawableId(context: Context,prefix: String?, max: Int): Int {
        // nextInt(max) yields 0..max-1, and the +1 shifts that to 1..max; for example, max 3 with
        // prefix "bg" resolves "bg1", "bg2" or "bg3". This call sits outside the try, so a max of
        // zero or less throws IllegalArgumentException to the caller.
        val id = Random().nextInt(max) + 1
        return try { if (prefix.isNullOrEmpty()) -1 else
            resolveDrawableId(context,prefix + id.toString()) }
        catch (e: Exception) { -1 }
    }

    private fun loadItemImage( context: Context, image: ImageView, item: HomeUIItem) {

        val randomSize = item.imageRandomSize

        // The family check comes first, so family items ignore imageRandomSize; their name gets
        // "on" or "off" by whether the package in item.more is installed, e.g. "cam" becomes
        // "camon". Outside the family section, an empty or null imageName makes the function
        // return without starting any load.
        val resId = when {
            item.section == "SECTION_FAMILY" -> {
                resolveDrawableId(
                    context,
                    item.imageName + if(context.checkPackageExist(item.more)) "on" else "off")
            }
            !item.imageName.isNullOrEmpty() && randomSize != null ->
                pickRandomDrawableId(context,item.imageName, randomSize.toInt())
            !item.imageName.isNullOrEmpty() -> resolveDrawableId(context,item.imageName)
            else -> null
        } ?: return

        // item.color must be a string Color.parseColor accepts, or it throws
        // IllegalArgumentException; a null color uses the light grey default. The signature keys
        // the cache entry on the resource id.
        GlideApp.with(image).load(resId)
            .apply(
                RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(CenterCrop())
                    .placeholder(ColorDrawable(Color.parseColor(item.color ?: "#e1e1e1")))
                    .signature(ObjectKey(resId))
            )
            .transition (DrawableTransitionOptions.withCrossFade())
            .into(image)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // These codes must stay in step with the cases in onCreateViewHolder; a null list, null
        // item or unknown section gives -1.
        val type = this.items?.get(position)?.section
        return when(type) {
            "SECTION_COLLECTION" -> {
                return 2
            }
            "SECTION_LIKE_FILTER" -> {
                return 3
            }
            "SECTION_FEATURE" -> {
                return 4
            }
            "SECTION_FAMILY" -> {
                return 5
            }else -> {
                return -1
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Returns without binding if the list is null or the entry at this position is null.
        val item = items?.get(position) ?: return
        when(holder) {
            is CollectionViewHolder -> {
                holder.bind(item)
            }

            is LikeFilterViewHolder -> {
                holder.bind(item)
            }
            is FeatureViewHolder -> {
                holder.bind(item)
            }
            is FamilyViewHolder -> {
                holder.bind(item)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Any code other than 2 to 5 gets a plain, unsized View, so unknown sections take no
        // visible row content.
        return when(viewType) {
            2 -> CollectionViewHolder(HomeItemCollectionBinding.inflate(layoutInflater,parent,false))
            3 -> LikeFilterViewHolder(HomeItemLikeFilterBinding.inflate(layoutInflater,parent, false))
            4 -> FeatureViewHolder(HomeItemFeatureBinding.inflate(layoutInflater, parent,false))
            5 -> FamilyViewHolder(HomeItemFamilyBinding.inflate(layoutInflater,parent,false))
            else -> {
                // Unknown section: show a blank view
                EmptyViewHolder(View(parent.context))
            }
        }

    }



}
