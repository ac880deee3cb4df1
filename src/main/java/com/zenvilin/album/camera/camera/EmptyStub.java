/*
 * Package-private type with no fields or methods; only its identity matters.
 */
package com.zenvilin.album.camera.camera;

class EmptyStub {
}
