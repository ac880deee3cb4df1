/*
 * VipAdDialog shows its loading progress when this event arrives on EventBus.
 */
package com.zenvilin.album.camera.event

class AdDisplayEvent(val code: Int, val vipListener: VipListener) {}
