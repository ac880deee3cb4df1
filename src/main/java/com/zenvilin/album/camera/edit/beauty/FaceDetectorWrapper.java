package com.zenvilin.album.camera.edit.beauty;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * Runs detections on a GMS Vision face detector and releases it. A detector whose native part is
 * not available (not operational) finds no face.
 */
public class FaceDetectorWrapper {
    private final FaceDetector detector;

    public FaceDetectorWrapper(FaceDetector detector) {
        this.detector = detector;
    }

    /**
     * Returns the faces found, keyed by id; empty when the detector is not operational.
     */
    public SparseArray<Face> detect(Frame frame) {
        return detector.detect(frame);
    }

    /**
     * After release the detector must not be used for detect again.
     */
    public void release() {
        detector.release();
    }
}
