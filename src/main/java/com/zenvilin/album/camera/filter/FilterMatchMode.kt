/*
 * Decides whether a pack's integer type is accepted; DEFAULT accepts only zero.
 */
package com.zenvilin.album.camera.filter

enum class FilterMatchMode {
    DEFAULT {
        override fun matches(type: Int): Boolean {
            return type == 0
        }
    };

    abstract fun matches(type: Int): Boolean
}
