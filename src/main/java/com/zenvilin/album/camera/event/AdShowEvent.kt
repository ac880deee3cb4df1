/*
 * VipAdDialog hides its loading progress when this event arrives on EventBus.
 */
package com.zenvilin.album.camera.event

class AdShowEvent constructor(val code: Int, val vipListener: VipListener) {}
