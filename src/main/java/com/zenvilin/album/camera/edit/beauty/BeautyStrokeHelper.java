/*
 * Keeps brush strokes as two parallel lists of Path and Paint, plus strokeCount, which marks how
 * many count as drawn and which decrementCount and incrementCount step back and forward. It also
 * tracks a sampled skin color and the two eye positions of a detected face. Construction loads the
 * JPBeauty native engine: on success the bitmap is handed to it for dark-circle work, and on
 * failure an EditPlaceholder event is posted and the engine is dropped. sampleColor filters every
 * pixel through the engine's isSkin, so no color is picked up while the engine is null.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.getkeepsafe.relinker.ReLinker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.cysavan.android.jni.JPBeauty;
import com.zenvilin.album.camera.edit.EditPlaceholder;
import com.zenvilin.base.util.EventBus;

import java.util.ArrayList;

public class BeautyStrokeHelper {
    private ArrayList<Paint> paints;
    private ArrayList<Path> paths;
    private JPBeauty beautyEngine;
    private int red;
    private int green;
    private int blue;
    private Point leftEyePoint;
    private Point rightEyePoint;
    /**
     * Can fall below the list sizes after decrementCount; incrementCount never pushes it past
     * either size.
     */
    private int strokeCount;

    public BeautyStrokeHelper(Context context, Bitmap bitmap) {
        paths = new ArrayList<>();
        paints = new ArrayList<>();

        initBlurFilter();
        beautyEngine = new JPBeauty(context, new ReLinker.LoadListener() {
            @Override

            public void success(){
                // Skips the hand-off if the bitmap is missing or recycled, or if the engine field
                // has already been cleared.
                if (bitmap != null && !bitmap.isRecycled() && beautyEngine != null){
                    beautyEngine.storeBitmap(bitmap, false);
                    beautyEngine.initDarkCircle();
                }
            }

            @Override
            public void failure(Throwable t) {
                EventBus.getInstance().post(new EditPlaceholder());
                beautyEngine.uninitAll();
                beautyEngine = null;
            }
        });
    }

    private void initBlurFilter(){
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL);
    }

    public void addStroke(Path path, Paint paint) {
        paths.add(path);
        paints.add(paint);
        strokeCount++;
    }

    /**
     * Leaves paints and paths null, so the getters return null afterwards and the stroke methods
     * can no longer be used; strokeCount and the sampled color are kept.
     */
    public void reset() {
        leftEyePoint = null;
        rightEyePoint = null;
        if (paints != null) {
            paints.clear();
            paints = null;
        }
        if (paths != null) {
            paths.clear();
            paths = null;
        }
        if (beautyEngine != null) {
            beautyEngine.uninitDarkCircle();
            beautyEngine.uninitAll();
        }
    }

    /**
     * Eye points are not cleared here, only by reset, so a point found for an earlier face still
     * counts toward a true result.
     */
    public boolean findFaceLandmarks (Face face) {
        if (face == null) {
            return false;
        }

        face.getWidth();

        for (Landmark landmark: face.getLandmarks()) {
            switch (landmark.getType()) {
                case Landmark.LEFT_EYE:
                    leftEyePoint = new Point((int)landmark.getPosition().x, (int)landmark.getPosition().y);
                    break;
                case Landmark.RIGHT_EYE:
                    rightEyePoint = new Point((int)landmark.getPosition().x, (int)landmark.getPosition().y);
                    break;
            }

        }
        return !(leftEyePoint == null || rightEyePoint == null);
    }

    public int getCurrentColor(){
        // Packs the last accepted sample as an opaque color; it is black until sampleColor or
        // resetColor sets the channels.
        return Color.rgb(red, green, blue);
    }

    public int getStrokeCount() {
        return strokeCount;
    }

    public ArrayList<Paint> getPaints() {
        return paints;
    }

    public ArrayList<Path> getPaths() {
        return paths;
    }

    public void sampleColor(Bitmap bitmap, int x, int y, boolean initialColor) {
        // The bounds are strict, so pixels in row 0 or column 0 are never sampled, and
        // out-of-range points are ignored silently.
        if (x > 0 && x < bitmap.getWidth() && y > 0 && y < bitmap.getHeight()) {
            int pixelColor = bitmap.getPixel(x, y);

            int red = Color.red(pixelColor);
            int green = Color.green(pixelColor);
            int blue = Color.blue(pixelColor);


            // A candidate is taken if its channel sum is larger, or if the current color is pure
            // white (sum 765); for example, current 200,180,160 (sum 540) is replaced by
            // 210,190,170 (sum 570) if the engine calls it skin.
            if ((this.red + this.green + this.blue < red + green + blue) ||
                    (this.red + this.green + this.blue == 765)) { //check if pixel is closer to white
                if (beautyEngine != null && beautyEngine.isSkin(red, green, blue)) {
                    this.red = red;
                    this.green = green;
                    this.blue = blue;
                }
            }
        }
    }

    /**
     * Steps forward again after decrementCount, but only while strokes remain in both lists beyond
     * the count.
     */
    public void incrementCount() {
        if (strokeCount == paths.size() || strokeCount == paints.size()) {
            return;
        }
        strokeCount++;
    }

    /**
     * Takes a 1-based count: a strokeCount of 3 removes index 2, the third stroke; removePath uses
     * the same rule.
     */
    public void removePaint(int strokeCount) {
        paints.remove(strokeCount - 1);
    }

    public void removePath(int strokeCount) {
        paths.remove(strokeCount - 1);
    }

    public void clearStrokes() {
        paths.clear();
        paints.clear();
        strokeCount = 0;
    }

    /**
     * White makes the next skin pixel accepted whatever its brightness, through the 765 case in
     * sampleColor.
     */
    public void resetColor() {
        red = 255;
        green = 255;
        blue = 255;
    }


    public void decrementCount() {
        if (strokeCount != 0) {
            strokeCount--;
        }
    }


}
