package com.zenvilin.album.camera.filter

import android.content.SharedPreferences
import f.a.o
import f.a.q

/**
 * Commits the editor holding the last-filter id when the n chain runs it.
 */
internal class LastFilterSaver(private val editor: SharedPreferences.Editor) : q<Void?> {
    override fun a(it: o<Void?>) {
        editor.commit()
    }
}
