/*
 * Shows an album strip of images or videos that snaps one item at a time, backed by
 * FoldableAlbumViewModel. getLayoutView builds the binding and the adapter. init loads the media
 * type from the arguments and starts watching orientation. setObserveLiveData passes loaded items
 * to the adapter and rotates the list when the orientation changes. Taps open the album detail in
 * the hosting CameraActivity.
 */
package com.zenvilin.album.camera.camera.foldable

import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.SnapHelper
import com.zenvilin.album.camera.base.NaturalFragment
import com.zenvilin.album.camera.binding.FragmentFoldAlbumBinding
import com.zenvilin.album.camera.camera.CameraActivity
import com.zenvilin.album.camera.save.MediaLoader
import com.zenvilin.album.camera.save.MediaLoader.MediaFilter
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The filter is kept in the fragment's arguments, so a fragment re-created by the system gets it
 * back.
 */
class FoldAlbumFragment : NaturalFragment() {

    companion object {

        @JvmStatic
        fun newInstance(initType: MediaFilter): FoldAlbumFragment {
            return FoldAlbumFragment().apply {
                arguments = Bundle().apply { putSerializable("init_type", initType) }
            }
        }
    }

    /**
     * requireArguments throws if the fragment was built without arguments, so create it through
     * newInstance.
     */
    private val initType: MediaFilter
        get() = requireArguments().getSerializable("init_type") as MediaFilter

    private val vm: FoldableAlbumViewModel by viewModel()
    /**
     * Set in getLayoutView; anything that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentFoldAlbumBinding

    override fun getLayoutRes(): Int {
        // No layout id is supplied here; getLayoutView inflates the binding instead.
        return 0
    }

    override fun findViews(rootView: View?) {
    }


    private fun animateAndResize(durationMs: Int, rotation: Int) {
        // The sizes are read before the rotation starts and swapped once it ends, so a 1080×400
        // list turned 90 degrees is laid out as 400×1080.
        val mWidth = binding.recyclerView.width
        val mHeight = binding.recyclerView.height
        binding.recyclerView.animate().setDuration(durationMs.toLong())
                .rotation(rotation.toFloat()).withEndAction {
                    val lp: ViewGroup.LayoutParams = binding.recyclerView.getLayoutParams()
                    lp.height = mWidth
                    lp.width = mHeight
                    binding.recyclerView.requestLayout()
                }
    }

    fun showImages() {
        context?.let { vm.loadMedia(it, MediaLoader.MediaFilter.IMAGES) }
    }

    fun showVideos() {
        context?.let { vm.loadMedia(it, MediaLoader.MediaFilter.VIDEOS) }
    }

    fun showAlbumType(type: MediaFilter) {
        context?.let { vm.loadMedia(it, type) }
    }

    override fun enterAnim(animatorListenerAdapter: AnimatorListenerAdapter?) {
        // Runs the pre and post hooks back to back, without an animation.
        onPreEnterAnim()
        onPostEnterAnim()
    }

    override fun getLayoutView(inflater: LayoutInflater, container: ViewGroup?): View? {
        binding = FragmentFoldAlbumBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this
        binding.setFoldableCamera(vm)

        val snapHelper: SnapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(binding.recyclerView)
        // Taps are forwarded only when the host is a CameraActivity; otherwise they do nothing.
        binding.recyclerView.adapter = FoldAlbumAdapter().apply { 
            setOnItemClickListener {
                (activity as? CameraActivity)?.run { openAlbumDetail(it) }
            }
        }

        return binding.root
    }

    override fun init() {
        // Loads nothing if the fragment has no context yet.
        context?.let { vm.loadMedia(it, initType) }
        vm.observeOrientation()
    }

    override fun setObserveLiveData() {
        vm.getMediaItems().observe(this, Observer {
            (binding.recyclerView.adapter as? FoldAlbumAdapter)?.run { setItems(it) }
            // Jumps back to the first item on every new list, for example after switching between
            // images and videos.
            binding.recyclerView.scrollToPosition(0);
        })

        vm.getOrientation().observe(this, Observer {
            // Each orientation value is used as the rotation angle in degrees, with a 250 ms
            // animation.
            animateAndResize(250, it)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
