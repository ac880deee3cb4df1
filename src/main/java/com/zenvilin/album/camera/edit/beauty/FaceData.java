/*
 * Holds one face detected by the Play Services vision API: its size and position, copied when the
 * object is built, and landmark points read later by loadLandmarks. The getters hand out the eyes,
 * nose base and mouth corners, and derive face-edge points just outside each cheek at nose height.
 * loadLandmarks must run before any landmark getter returns non-null.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.util.ArrayList;

public class FaceData {
    private float faceWidth;
    private float faceHeight;

    private PointF facePosition;

    private PointF leftCheek;
    private PointF rightCheek;
    private ArrayList<PointF> mouthCorners;
    private ArrayList<Float> mouthDistances;

    private PointF leftEye;
    private PointF rightEye;
    private PointF noseBase;

    private Face face;

    /**
     * Of initialize's arguments, only the size and position are kept, along with the face for
     * later landmark reads.
     */
    public FaceData(Face face, Bitmap bitmap, String emotion) {
        initialize(true,
                1,
                face.getWidth(),
                face.getHeight(),
                bitmap.getWidth(),
                bitmap.getHeight(),
                emotion,
                face.getPosition());

        this.face = face;
    }

    private void initialize(boolean valid,
                            int id,
                            float faceWidth,
                            float faceHeight,
                            int originalWidth,
                            int originalHeight,
                            String emotion,
                            PointF position) {
        this.faceWidth = faceWidth;
        this.faceHeight = faceHeight;
        this.facePosition = position;
        this.mouthCorners = new ArrayList<>();
        this.mouthDistances = new ArrayList<>();
    }

    /**
     * Copies each recognised landmark into its field, appending mouth corners in the detector's
     * order. Distances get the horizontal corner gap and then 0 only when exactly two corners were
     * found, so corners at x=120 and x=180 give 60. Returns false when there is no face.
     */
    public boolean loadLandmarks() {
        if (face == null) {
            return false;
        }

        for (Landmark landmark : face.getLandmarks()) {
            switch (landmark.getType()) {
                case Landmark.LEFT_EYE:
                    leftEye = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                    break;

                case Landmark.RIGHT_EYE:
                    rightEye = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                    break;

                case Landmark.NOSE_BASE:
                    noseBase = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                    break;

                case Landmark.LEFT_CHEEK:
                    leftCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                    break;

                case Landmark.RIGHT_CHEEK:
                    rightCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                    break;

                case Landmark.LEFT_MOUTH:
                    mouthCorners.add(new PointF(landmark.getPosition().x, landmark.getPosition().y));
                    break;

                case Landmark.RIGHT_MOUTH:
                    mouthCorners.add(new PointF(landmark.getPosition().x, landmark.getPosition().y));
                    break;
            }
        }

        if (mouthCorners.size() == 2) {
            mouthDistances.add(Math.abs(mouthCorners.get(0).x - mouthCorners.get(1).x));
            mouthDistances.add(0.0f);
        }

        return true;
    }

    public PointF getPosition() {
        return facePosition;
    }

    /**
     * Truncates toward zero, so 199.8 gives 199.
     */
    public int getHeight() {
        return (int) faceHeight;
    }

    public int getWidth() {
        return (int) faceWidth;
    }

    public PointF getLeftEarTip() {
        return leftEye;
    }

    /**
     * Places the edge a 22nd of the face width left of the left cheek at nose-base height, so a
     * cheek at x 300 on a 220-px face gives x 290. Returns null unless both the cheek and the nose
     * base were loaded.
     */
    public PointF getLeftFaceEdge() {
        if (leftCheek != null
                && noseBase != null) {
           if( this.face != null) {
               return new PointF(leftCheek.x - face.getWidth() / 22.0f,  noseBase.y);
           } else {
               return new PointF(leftCheek.x - faceWidth / 22.0f,  noseBase.y);
           }
        } else {
            return null;
        }
    }

    public ArrayList<PointF> getMouthCorners() {
        return mouthCorners;
    }

    public ArrayList<Float> getMouthDistances() {
        return mouthDistances;
    }

    public PointF getNoseBase() {
        return noseBase;
    }

    public PointF getRightCheek() {
        return rightEye;
    }

    /**
     * Mirrors getLeftFaceEdge, adding the width/22 offset to the right cheek's x.
     */
    public PointF getRightFaceEdge() {
        if (rightCheek != null
                && noseBase != null) {
            if(face != null) {
                return new PointF(rightCheek.x + face.getWidth() / 22.0f,  noseBase.y);
            } else {
                return new PointF(rightCheek.x + faceWidth / 22.0f,  noseBase.y);
            }
        } else {
            return null;
        }
    }

    public boolean hasEars() {
        return getLeftEarTip() != null && getRightCheek() != null;
    }

    /**
     * Needs exactly two corners, in which case loadLandmarks has added distances; two corners at
     * the same x give 0 and false.
     */
    public boolean hasMouthDistance() {
        return getMouthCorners().size() == 2 && getMouthDistances().get(0) != 0;
    }

    public boolean hasFaceEdges() {
        return getLeftFaceEdge() != null && getRightFaceEdge() != null && getNoseBase() != null;
    }
}
