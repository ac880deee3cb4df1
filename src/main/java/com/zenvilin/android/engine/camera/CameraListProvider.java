package com.zenvilin.android.engine.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;

/**
 * Lists the device's cameras by facing, with the legacy camera API's ids.
 */
public class CameraListProvider {

    public ArrayList<String> getCameraIds(Context context, boolean front) {
        ArrayList<String> ids = new ArrayList<>();
        // One CameraInfo is reused, because getCameraInfo overwrites its fields on each call.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids are the indices 0 to getNumberOfCameras() - 1, kept as strings. The list is empty
        // when no camera faces that side.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }

    /**
     * The first of the ids, which the system lists first for its side; "" when there is none.
     */
    public String getDefaultCamera(Context context, ArrayList<String> cameraIds) {
        return cameraIds.isEmpty() ? "" : cameraIds.get(0);
    }
}
