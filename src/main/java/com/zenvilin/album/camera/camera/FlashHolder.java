/*
 * Package-private class without members, visible only inside this package.
 */
package com.zenvilin.album.camera.camera;

class FlashHolder {
}
