package com.zenvilin.album.camera.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Full-screen dialog fragment: subclasses give the view, then set it up and observe their view
 * model. The back key goes to onBackPressed first.
 */
abstract class CandyBaseFragment : DialogFragment() {

    abstract fun createView(inflater: LayoutInflater, parent: ViewGroup?): View

    abstract fun init()

    abstract fun observeViewModel()

    /** Returns true when the back press was handled. */
    open fun onBackPressed(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before onCreateDialog, which reads the theme set here.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                // The default back handling runs only when the fragment does not consume the
                // press.
                if (!this@CandyBaseFragment.onBackPressed()) super.onBackPressed()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createView(inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs before observeViewModel, so observers can rely on views it has prepared.
        init()
        observeViewModel()
    }
}
