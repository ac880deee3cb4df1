/*
 * Callback that VipAdDialog invokes after saving the one-day reward expiry.
 */
package com.zenvilin.album.camera.event

interface VipListener {
    fun onReward()
}
