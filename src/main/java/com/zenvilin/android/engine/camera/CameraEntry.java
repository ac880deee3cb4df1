package com.zenvilin.android.engine.camera;

/**
 * One camera the user can switch to: its id, the side it faces, and whether it is the side's
 * default camera.
 */
public class CameraEntry {
    private final String cameraId;
    private final boolean front;
    private final boolean available;

    public CameraEntry(String cameraId, boolean front, boolean available) {
        this.cameraId = cameraId;
        this.front = front;
        this.available = available;
    }

    /**
     * The first back camera, which every device with a camera has.
     */
    public static CameraEntry createDefault() {
        // The id follows the legacy numbering used by CameraListProvider, where ids are indices
        // from "0". The entry faces back and is marked available.
        return new CameraEntry("0", false, true);
    }

    public String getCameraId() {
        return cameraId;
    }

    public boolean isFront() {
        return front;
    }

    public boolean isAvailable() {
        return available;
    }
}
