/*
 * The host's stand-in for the face detector that play-services-vision runs in the device's Play
 * services, which the host lacks. Registered for every run in src/test/resources/robolectric.properties.
 */
package com.zenvilin.album.camera.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The detector is operational and finds at most one face in a frame's bitmap: the box around its
 * skin-coloured pixels, with the eyes, nose base, mouth and cheeks at fixed places in that box (the
 * subject's left on the picture's right, as the device reports them). A frame with too few skin
 * pixels, or without a bitmap, has no face.
 */
@Implements(FaceDetector.class)
public class HostFaceDetector {
    /** Landmark types with their place in the face box, as fractions of its width and height. */
    private static final float[][] LANDMARKS = {
            {Landmark.LEFT_EYE, .68f, .40f}, {Landmark.RIGHT_EYE, .32f, .40f},
            {Landmark.NOSE_BASE, .50f, .62f}, {Landmark.LEFT_CHEEK, .78f, .64f}, {Landmark.RIGHT_CHEEK, .22f, .64f},
            {Landmark.LEFT_MOUTH, .64f, .78f}, {Landmark.RIGHT_MOUTH, .36f, .78f}, {Landmark.BOTTOM_MOUTH, .50f, .84f}};

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            return faces;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Samples at most about 200 points per side, e.g. a 4000x3000 bitmap gets step 20 and
        // 200x150 samples.
        int step = Math.max(1, Math.max(w, h) / 200);
        int left = w, top = h, right = -1, bottom = -1, skin = 0, samples = 0;
        // One row buffer, refilled for each sampled row; getPixels copies the whole row of w
        // pixels.
        int[] row = new int[w];
        for (int y = 0; y < h; y += step) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x += step, samples++) {
                if (isSkin(row[x])) {
                    skin++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A face needs at least 4 skin samples and at least 1% of all samples; 200x150 = 30000
        // samples need 300.
        if (skin < Math.max(4, samples / 100)) {
            return faces;
        }
        // Each sample stands for a step-wide cell, so one lone skin sample still gives a
        // step-by-step box.
        float width = right - left + step, height = bottom - top + step;
        Landmark[] landmarks = new Landmark[LANDMARKS.length];
        for (int i = 0; i < landmarks.length; i++) {
            landmarks[i] = new Landmark(new PointF(left + LANDMARKS[i][1] * width, top + LANDMARKS[i][2] * height),
                    (int) LANDMARKS[i][0]);
        }
        // Key and id 0: a frame never has more than one face. Eye and smile probabilities stay
        // uncomputed.
        faces.put(0, new Face(0, new PointF(left, top), width, height, 0, 0, 0, landmarks, new Contour[0],
                Face.UNCOMPUTED_PROBABILITY, Face.UNCOMPUTED_PROBABILITY, Face.UNCOMPUTED_PROBABILITY, 1));
        return faces;
    }

    /** A common RGB rule for skin in daylight. */
    private static boolean isSkin(int pixel) {
        // Alpha is not read, so a transparent pixel with skin-like colour values counts as skin.
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && r - g > 15;
    }
}
