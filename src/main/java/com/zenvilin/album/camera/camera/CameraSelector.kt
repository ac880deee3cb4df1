/*
 * Holds the device's camera entries and picks the one to switch to. It cycles through cameras of a
 * chosen facing, in list order, and falls back to CameraEntry.createDefault() when there are no
 * entries.
 */
package com.zenvilin.album.camera.camera

import com.zenvilin.android.engine.camera.CameraEntry

class CameraSelector {

    val cameras = ArrayList<CameraEntry>()
    private var hasFrontCamera = false
    private var hasBackCamera = false

    private fun findNextCamera(cameraId: Int, currentFacing: Boolean, isClosedRequired: Boolean): CameraEntry {
        val currentCamera = cameras.firstOrNull { it.cameraId.toInt() == cameraId }
        if (null != currentCamera) {
            val sameFacingCameras = cameras.filter { it.isFront == currentFacing }
            val index = sameFacingCameras.indexOf(currentCamera)
            // Example: back cameras [0, 2, 3] with current 2 give index 1, so 3 is next, and 3
            // wraps to 0. When the current camera has the other facing, indexOf is -1, so the
            // first camera of this facing is returned.
            return sameFacingCameras[(index + 1) % sameFacingCameras.size]
        }
        return CameraEntry.createDefault()
    }

    fun getNextCamera(currentCamera: Int, isCaptureMode: Boolean, isClosedRequired: Boolean): CameraEntry {
        if (!hasCameras()) {
            return CameraEntry.createDefault()
        } else {
            // Throws NoSuchElementException if no entry has this id. With capture mode on, the xor
            // flips the facing, so a front camera moves to the back list.
            val currentCamera = cameras.first { it.cameraId == currentCamera.toString() }
            return findNextCamera(currentCamera.cameraId.toInt(), isCaptureMode.xor(currentCamera.isFront), isClosedRequired)
        }
    }

    fun setCameras(cameraIdList: ArrayList<CameraEntry>) {
        if (cameraIdList.isNotEmpty()) {
            // Appends, so repeated calls accumulate entries; an empty list leaves the entries and
            // flags unchanged.
            this.cameras.addAll(cameraIdList)
            hasFrontCamera = this.cameras.any { it.isFront && it.isAvailable }
            hasBackCamera = this.cameras.any { !it.isFront && it.isAvailable }
        }
    }

    fun hasCameras(): Boolean {
        return cameras.isNotEmpty()
    }

    fun hasBothFacingCameras(): Boolean {
        return hasBackCamera && hasFrontCamera
    }
}
