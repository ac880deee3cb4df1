/*
 * Saves a captured photo through an RxJava Single whose body runs on each subscription. A vertical
 * flip goes straight to the inherited save. Otherwise the body may pick a date logo, optionally
 * writes the original image, stamps the scaled logo onto the full bitmap, inserts a media record
 * and recycles that bitmap. Success emits the new URI; a missing or recycled bitmap emits an error
 * instead.
 */
package com.zenvilin.album.camera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.android.engine.view.CameraView;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.WeakHandler;
import io.reactivex.Single;


class SaveCaptureTask extends CameraWorker {
    public SaveCaptureTask(CameraView cameraView) {
        super(cameraView);
    }

    @Override
    public Single<SaveResult> saveCapturedImage(Context context, WeakHandler handler, long timestemp, Bitmap bmpCropped, Bitmap bmpOrig, boolean bSmile,
                                           Location location, PreviewSizeCalculator rcCropped, boolean flipHorizontal, boolean flipVertical) {

        if (flipVertical) return super.saveCapturedImage(context, handler, timestemp, bmpCropped, bmpOrig, bSmile, location, rcCropped, flipHorizontal, true);
        return Single.create(emitter -> {
            ImageSaver imageSaver = ImageSaver.getOrCreate(context, handler);
            ThumbnailOption.LogoRenderer logoItem = null;
            try {
                LogoManager logoManager = LogoManager.getInstance(context);
                LogoManager.SaveInfo info = logoManager.getSaveInfo();

                // A logo is picked only when a camera id is set and smile shutter is on. The id
                // indexes the date items, and a list that is too short leaves logoItem null.
                if (CameraConfig.cameraId > -1 && CameraConfig.smileShutter) {
                    if (logoManager != null && logoManager.getDateItems() != null && logoManager.getDateItems().size() > CameraConfig.cameraId) {
                        logoItem = logoManager.getDateItems().get(CameraConfig.cameraId);
                        if (logoItem != null) {
                            info.setDate(logoItem);
                            info.setTagged(true);
                        }
                    }
                } else {
                    // Otherwise the save info gets no date and is marked untagged.
                    info.setDate(null);
                    info.setTagged(false);
                }
            } catch (Exception e) {
                // Any failure here is swallowed, so the photo is still saved, possibly without a
                // logo.
                e.printStackTrace();
            }

            boolean isFront = cameraManager.getCameraHelper().isFrontCamera();
            int camOrientation = cameraManager.getCameraHelper().getImageRotation();

            long timestamp = timestemp;
            // The name comes from the timestamp and is reused both for the file, with .jpg
            // appended, and for the media record.
            String mImageName = ImageSaver.buildImageName(timestamp);
            String mFileName = mImageName + ".jpg";
            String mPath = CameraConfig.photoDirRoot;
            // Target the last image URI instead of the default photo directory
            if (flipVertical) {
                mPath = CameraConfig.lastImageUri.toString();
                mFileName = "";
            }

            ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (!flipVertical) {
                try {
                    // The original is written only when gesture support is on; its failures are
                    // logged and do not stop the main save.
                    if (CameraConfig.gestureEnabled) {
                        AppLog.Logger.info("SaveTaskConshot saveOrigImage start " + isFront + " " + ((flipHorizontal || bSmile) && bmpCropped != null));
                        // With a horizontal flip or a smile capture and a cropped bitmap present,
                        // the cropped image is saved without camera details. Otherwise the cropped
                        // bitmap, or the full one if there is none, is saved with front, flip,
                        // smile and rotation info.
                        if ((flipHorizontal || bSmile) && bmpCropped != null) {
                            imageSaver.saveOriginal(timestamp, bmpCropped, context.getContentResolver(), mPath,
                                    location, null, null, null, null);
                        } else {
                            imageSaver.saveOriginal(timestamp, (bmpCropped != null) ? bmpCropped : bmpOrig, context.getContentResolver(), mPath,
                                    location, isFront, flipHorizontal, bSmile, camOrientation);
                        }
                        AppLog.Logger.info("SaveTaskConshot saveOrigImage end - origin - " + ((bmpCropped != null && !bmpCropped.isRecycled()) ? "true" : "false"));
                    }
                } catch (Exception e) {
                    AppLog.Logger.error("SaveTaskConshot saveOrigImage error : " + e.getLocalizedMessage());
                }
            }

            // Logo scale stays 1 unless the crop size and a live full bitmap both exist. Example:
            // crop width 1000 and an adjusted width of 2000 give 2.0.
            float ratio = 1f;
            if (rcCropped != null && bmpOrig != null && !bmpOrig.isRecycled()) {
                Point resolvedResolution = AppUtil.adjustImageScaling(rcCropped.getWidth(), rcCropped.getHeight(),
                        bmpOrig.getWidth(), bmpOrig.getHeight());
                if (resolvedResolution != null) {
                    ratio = (float) resolvedResolution.x / (float) rcCropped.getWidth();
                }
            }

            if (logoItem != null) {
                imageSaver.insertLogo(bmpOrig, logoItem, ratio, true);
            }

            // A null or recycled full bitmap ends the Single with SaveResultFailedException, and
            // no media record is made.
            if (bmpOrig == null || bmpOrig.isRecycled()) {
                AppLog.Logger.error("bitmap result is null");
                emitter.onError(new SaveResultFailedException("bitmap result is null"));
            } else {
                AppLog.Logger.info("SaveTaskConshot Uri On mFileName : " + mFileName);
                // The record path is the plain photo directory joined with the file name.
                String path = CameraConfig.photoDirPlain + "/" + mFileName;
                AppLog.Logger.info("robin Q CameraWorker setContentResolveQ : " + path);
                Uri uri = imageSaver.insertMediaRecord(context.getContentResolver(), mImageName, mFileName, timestamp,
                        0, path, 0L, location, bmpOrig);

                // The full bitmap is recycled here, so the caller must not use bmpOrig after a
                // successful save.
                if (bmpOrig != null && !bmpOrig.isRecycled()) {
                    bmpOrig.recycle();
                }
                // Emits the inserted record's URI with pending false.
                emitter.onSuccess(new SaveResult(uri, false));
            }
        });
    }
}
