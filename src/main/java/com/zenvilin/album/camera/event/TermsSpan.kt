/*
 * A clickable text span that logs the tap and opens the terms page through UmpDialog, using the
 * owning VipAdDialog's child fragment manager.
 */
package com.zenvilin.album.camera.event

import android.text.style.ClickableSpan
import android.view.View
import com.zenvilin.base.eugdpr.UmpDialog
import com.zenvilin.base.util.AppLog

class TermsSpan constructor(private val owner: VipAdDialog) :
    ClickableSpan() {
    override fun onClick(widget: View) {
        AppLog.log("robin onClick termsCS")
        UmpDialog.showPage(owner.childFragmentManager, "terms")
    }
}
