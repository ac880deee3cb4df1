package com.zenvilin.album.camera.filter

import android.content.SharedPreferences
import f.a.o
import f.a.q

/**
 * Commits the editor holding the favorites JSON when the n chain runs it, writing it synchronously
 * with commit().
 */
internal class FilterListSaver : q<Void?> {
    private val editor:SharedPreferences.Editor

    constructor(editor: SharedPreferences.Editor) {
        this.editor = editor
    }

    override fun a(it: o<Void?>) {
        editor.commit()
    }

}
