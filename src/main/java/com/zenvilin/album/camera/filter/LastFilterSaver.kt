package com.zenvilin.album.camera.filter

import android.content.SharedPreferences
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Commits the editor holding the last-filter id when the Single runs it.
 */
internal class LastFilterSaver(private val editor: SharedPreferences.Editor) : SingleOnSubscribe<Void> {
    override fun subscribe(it: SingleEmitter<Void>) {
        editor.commit()
    }
}
