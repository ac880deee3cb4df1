/*
 * VipAdDialog hides its loading progress when this event arrives on EventBus.
 */
package com.zenvilin.album.camera.event

class AdClosedEvent(code: Int) {}
