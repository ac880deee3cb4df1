package com.zenvilin.album.camera.filter

import android.content.SharedPreferences
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Commits the editor holding the favorites JSON when the Single runs it, writing it synchronously
 * with commit().
 */
internal class FilterListSaver : SingleOnSubscribe<Void> {
    private val editor:SharedPreferences.Editor

    constructor(editor: SharedPreferences.Editor) {
        this.editor = editor
    }

    override fun subscribe(it: SingleEmitter<Void>) {
        editor.commit()
    }

}
