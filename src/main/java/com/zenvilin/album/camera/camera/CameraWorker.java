/*
 * Turns a camera capture into saved photos and drives a few camera settings. decodeCapturedBytes
 * decodes the JPEG bytes into an ImageSet of an optional original and an edited bitmap, then
 * resizes and crops it. fitBitmaps, composeCapturedImage, combineCollage and the collage drawing
 * methods reshape those bitmaps, and saveCapturedImage writes them to the file system, a SAF
 * document tree or a URI supplied by another app. Most methods read shared static state:
 * CameraConfig (gestureEnabled, photoCount, paths) and GlConfig (orientation, mirror), plus
 * front/back information from the camera helper of cameraManager. Many methods recycle the bitmaps
 * they are given or replace fields of the ImageSet, so callers must not reuse an input bitmap
 * after passing it in. The small toggle methods persist a value in SharedPreferences and return it
 * as an Rx Single that is delivered on the main thread.
 */
package com.zenvilin.album.camera.camera;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.folder.CollageLayout;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.directory.SAFFileWriter;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.android.engine.view.CameraView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.DeviceUtils;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.WeakHandler;


import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds no state of its own apart from the camera view. Every method that needs to know whether
 * the front camera is active asks cameraManager's camera helper each time, so a camera switch
 * between calls changes the result.
 */
public class CameraWorker {

	/**
	 * The camera view is queried for its helper (front/back, image rotation, flash modes, camera
	 * id) and is also used to start captures, so most methods require it and its helper to be
	 * non-null.
	 */
	public CameraView cameraManager;

	public CameraWorker(CameraView cameraManager) {
		this.cameraManager = cameraManager;
	}

	/**
	 * On API 30 (R) and above this returns a SaveCaptureTask, which the return type proves is a
	 * subclass of this class. On older releases it returns a plain CameraWorker. Callers should
	 * create instances through this method instead of the constructor to get the version-specific
	 * behaviour.
	 */
	public static CameraWorker create(CameraView cameraManager) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return new SaveCaptureTask(cameraManager);
		}
		return new CameraWorker(cameraManager);
	}

	private void noop() {
	}

	/**
	 * Returns a new bitmap rotated by rotationDegrees, or null for a null or recycled source. The
	 * source is not recycled here. For the front camera when GlConfig.mirror is off, the rotated
	 * image is also flipped left-to-right. The flip draws it onto a fresh ARGB_8888 bitmap, and
	 * the intermediate rotated bitmap is then recycled.
	 */
	private Bitmap rotateWithOptionalMirror(Bitmap source, int rotationDegrees, boolean isFront) {
		if (source == null || source.isRecycled()) return null;

		Matrix matrix = new Matrix();
		if (isFront && !GlConfig.mirror) {
			matrix.postRotate(rotationDegrees);
			Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			Matrix flip = new Matrix();
			Bitmap result = Bitmap.createBitmap(rotated.getWidth(), rotated.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Scaling x by -1 around the horizontal centre mirrors the image in place. A plain -1
			// scale would push every pixel to negative x, so nothing would land on the canvas.
			flip.setScale(-1.0f, 1.0f, result.getWidth() / 2, result.getHeight() / 2);
			canvas.drawBitmap(rotated, flip, paint);

			if (rotated != null && !rotated.isRecycled()) {
				rotated.recycle();
			}
			return result;
		} else {
			matrix.postRotate(rotationDegrees);
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
	}

	/**
	 * Computes a rectangle centred on the source. If the source is smaller than the target in both
	 * dimensions, the full source bounds are returned.
	 */
	private Rect computeCropRect(Bitmap source, int targetWidth, int targetHeight) {
		if (source == null) return null;

		int width = source.getWidth();
		int height = source.getHeight();

		// Worked example: a 4000x3000 source with a 3000x3000 target gives x = 500 and y = 0 with
		// a 3000x3000 crop, so the rectangle is (500, 0, 3500, 3000).
		if (width < targetWidth && height < targetHeight) {
			return new Rect(0, 0, width, height);
		}

		int x = width > targetWidth ? (width - targetWidth) / 2 : 0;
		int y = height > targetHeight ? (height - targetHeight) / 2 : 0;

		int cropWidth = width > targetWidth ? targetWidth : width;
		int cropHeight = height > targetHeight ? targetHeight : height;
		if (targetWidth > width) {
			cropWidth = width;
		}
		// When the target is taller than the source, the crop height is clamped to the source
		// height. The width is then recomputed as width × targetHeight / height instead of coming
		// from the target. centerCropBitmap divides by this factor at the matching step instead.
		if (targetHeight > height) {
			cropHeight = height;
			cropWidth = (int) (width * ((float) targetHeight / height));
		}

		AppLog.Logger.debug("Avery : " + x + " / " + y + " / " + cropWidth + " / " + cropHeight + " / " + width + " / " + height);
		return new Rect(x, y, x + cropWidth, y + cropHeight);
	}

	/**
	 * Returns the source unchanged when both sides fit within BaseConfig.textureLevel. Otherwise
	 * it returns a new, smaller bitmap from the native library and the source is recycled, so
	 * callers must switch to the returned reference.
	 */
	private Bitmap resizeBitmapIfNeeded(Bitmap source) {
		if (source == null) return null;

		AppLog.Logger.debug("GGGG checkNResizeBitmap resized bitmap before " + source.getWidth() + " " + source.getHeight() + " MAX PIC SIZE " + BaseConfig.deviceLevel + " MAX_RESIZE_SIZE " + BaseConfig.textureLevel);

		int maxAllowed = BaseConfig.textureLevel;
		int width = source.getWidth();
		int height = source.getHeight();

		if (width <= maxAllowed && height <= maxAllowed) {
			return source;
		}

		// The new long side is (int)(maxAllowed × 0.703125), divided by the width whenever the
		// width is over the limit and by the height otherwise. With a limit of 4096 that numerator
		// is 2880: a 6000x4000 image scales by 0.48 to 2880x1920, and a 3000x5000 image scales by
		// 0.576 to 1728x2880.
		float scale = (float) ((int) (maxAllowed * 0.703125f)) / (width > maxAllowed ? width : height);
		float newWidth = width * scale;
		float newHeight = height * scale;

		AppLog.Logger.debug("GGGG checkNResizeBitmap resized bitmap before " + width + " " + height + " after : " + newWidth + " " + newHeight);

		// The native wrapper is built from the source before the source is recycled. Scaling and
		// takeBitmap then operate on the wrapper alone.
		ImageNativeLibrary library = new ImageNativeLibrary(source);
		source.recycle();

		MemoryLogger.logMemory();
		library.scale((int) newWidth, (int) newHeight, ImageNativeLibrary.ScaleMode.BilinearInterpolation);
		Bitmap resized = library.takeBitmap();

		AppLog.Logger.debug("GGGG checkNResizeBitmap resized bitmap result " + (resized != null));
		return resized;
	}

	/**
	 * Returns the source itself when it is smaller than the target in both dimensions. Otherwise
	 * it returns a centred sub-bitmap. Callers compare the result against the source before
	 * recycling. Example: for source 2000x1000 and target 1500x1200, x = 250 and y = 0, and the
	 * width becomes 2000 / 1.2 = 1666, giving a 1666x1000 crop starting at x = 250.
	 */
	private Bitmap centerCropBitmap(Bitmap source, int targetWidth, int targetHeight) {
		if (source == null) return null;

		int width = source.getWidth();
		int height = source.getHeight();

		if (width < targetWidth && height < targetHeight) {
			return source;
		}

		int x = width > targetWidth ? (width - targetWidth) / 2 : 0;
		int y = height > targetHeight ? (height - targetHeight) / 2 : 0;

		int cropWidth = width > targetWidth ? targetWidth : width;
		int cropHeight = height > targetHeight ? targetHeight : height;
		if (targetWidth > width) {
			cropWidth = width;
		}
		if (targetHeight > height) {
			cropHeight = height;
			cropWidth = (int) (width / ((float) targetHeight / height));
		}

		return Bitmap.createBitmap(source, x, y, cropWidth, cropHeight);
	}

	/**
	 * Both bitmaps first go through resizeBitmapIfNeeded, which may recycle them, so only the
	 * returned ImageSet should be used afterwards. Only PIC_1X1 changes the shape; every other
	 * ratio returns the resized bitmaps in a new ImageSet.
	 */
	public ImageSet cropToAspect(PictureRatio pictureRatio, ImageSet source, Bitmap cropSource) {
		Bitmap original = resizeBitmapIfNeeded(source.original);
		Bitmap edited = resizeBitmapIfNeeded(source.edited);

		// Without a usable edited bitmap, the untouched input set is returned. Its original may
		// already have been replaced by the resize above.
		if (edited == null || edited.isRecycled()) return source;

		// The square is cut from the centre of the longer side. For example, edited at 4000x3000
		// gives delta 500, and the region (500, 0, 3500, 3000) is copied into a new 3000x3000
		// bitmap.
		if (pictureRatio == PictureRatio.PIC_1X1) {
			if (edited.getWidth() > edited.getHeight()) {
				int delta = (int) ((edited.getWidth() - edited.getHeight()) / 2.0f);
				Bitmap origSub = null;
				if (original != null && !original.isRecycled()) {
					// The offset comes from edited's size, so this crop lines up only when
					// original has the same dimensions as edited. That holds when
					// decodeCapturedBytes copies one from the other.
					origSub = Bitmap.createBitmap(original.getHeight(), original.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(origSub);
					canvas.drawBitmap(original,
							new Rect(delta, 0, original.getWidth() - delta, original.getHeight()),
							new Rect(0, 0, origSub.getWidth(), origSub.getHeight()),
							null);
					original.recycle();
					original = origSub;
				}

				Bitmap editSub = Bitmap.createBitmap(edited.getHeight(), edited.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(editSub);
				canvas.drawBitmap(edited,
						new Rect(delta, 0, edited.getWidth() - delta, edited.getHeight()),
						new Rect(0, 0, editSub.getWidth(), editSub.getHeight()),
						null);
				edited.recycle();
				edited = editSub;
			} else {
				int delta = (int) ((edited.getHeight() - edited.getWidth()) / 2.0f);
				Bitmap origSub = null;
				if (original != null && !original.isRecycled()) {
					origSub = Bitmap.createBitmap(original.getWidth(), original.getWidth(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(origSub);
					canvas.drawBitmap(original,
							new Rect(0, delta, original.getWidth(), original.getHeight() - delta),
							new Rect(0, 0, origSub.getWidth(), origSub.getHeight()),
							null);
					original.recycle();
					original = origSub;
				}

				Bitmap editSub = Bitmap.createBitmap(edited.getWidth(), edited.getWidth(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(editSub);
				canvas.drawBitmap(edited,
						new Rect(0, delta, edited.getWidth(), edited.getHeight() - delta),
						new Rect(0, 0, editSub.getWidth(), editSub.getHeight()),
						null);
				edited.recycle();
				edited = editSub;
			}
		}

		// Only the enabled flag is carried over from the input set. The flip flags start fresh,
		// and decodeCapturedBytes sets them on the returned set.
		ImageSet result = new ImageSet(original, edited, cropSource);
		result.enabled = source.enabled;
		return result;
	}

	/**
	 * Lays out the collage cell at index CameraConfig.photoCount over the preview. It returns null
	 * when the layout is empty, has no rects, or photoCount has already passed the last cell, and
	 * it also returns null on any exception.
	 */
	public PreviewLayout computeCollageRect(
			CollageLayout layout,
			PreviewSizeCalculator previewSize,
			Point targetPoint,
			int outerWidth,
			int outerHeight) {

		try {
			if (layout.isEmpty() || layout.rects == null || CameraConfig.photoCount >= layout.rects.size()) {
				return null;
			}

			float viewRatio = (float) previewSize.getWidth() / (float) previewSize.getHeight();
			RectF cellRect = layout.rects.get(CameraConfig.photoCount);

			// The two factors of 100 cancel, so this is cell width × layout.ratio / cell height:
			// the cell's real aspect ratio when the layout itself is ratio wide per unit of
			// height.
			float cellRatio = (cellRect.width() * (layout.ratio * 100.0f)) / (cellRect.height() * 100.0f);

			float innerWidth = previewSize.getWidth();
			float innerHeight = previewSize.getHeight();

			int padX = 0;
			int padY = 0;
			float leftOffset = 0f;
			float topOffset = 0f;

			// A 0.001 tolerance treats nearly equal ratios as equal, so rounding noise adds no
			// padding. Example: preview 1080x1920 (ratio 0.5625) with a square cell (cellRatio 1)
			// gives padY = 1920 − 1080 = 840 and an inner height of 1080.
			if (cellRatio > viewRatio + 0.001f) {
				padY = (int) (innerHeight - innerWidth / cellRatio);
				innerHeight -= padY;
			} else if (cellRatio < viewRatio - 0.001f) {
				padX = (int) (innerWidth - innerHeight * cellRatio);
				innerWidth -= padX;
			}

			// Without a given target, the whole collage size is derived from the inner area and
			// the cell's fractional size. Continuing the example, a 0.5x0.5 cell gives targetPoint
			// (2160, 2160).
			if (targetPoint == null) {
				targetPoint = new Point(
						(int) (innerWidth / cellRect.width()),
						(int) (innerHeight / cellRect.height())
				);
			}

			// Half of each padding goes on each side (integer division), so in the example the
			// crop starts 420 pixels from the top.
			leftOffset += padX / 2;
			topOffset += padY / 2;

			Rect cropRect = new Rect();
			Rect drawRect = new Rect();

			// The crop rectangle is the same for both cameras. The front camera mirrors only the
			// draw rectangle, using 1 − right and 1 − left. With targetPoint.x = 2160, a cell
			// spanning 0.5 to 1.0 is drawn from x = 0 to 1080 instead of 1080 to 2160.
			if (cameraManager.getCameraHelper().isFrontCamera()) {
				cropRect.set(
						(int) leftOffset,
						(int) topOffset,
						outerWidth - (int) leftOffset,
						outerHeight - (int) topOffset
				);
				drawRect.set(
						(int) (targetPoint.x * (1.0f - cellRect.right)),
						(int) (targetPoint.y * cellRect.top),
						(int) (targetPoint.x * (1.0f - cellRect.left)),
						(int) (targetPoint.y * cellRect.bottom)
				);
			} else {
				cropRect.set(
						(int) leftOffset,
						(int) topOffset,
						outerWidth - (int) leftOffset,
						outerHeight - (int) topOffset
				);
				drawRect.set(
						(int) (targetPoint.x * cellRect.left),
						(int) (targetPoint.y * cellRect.top),
						(int) (targetPoint.x * cellRect.right),
						(int) (targetPoint.y * cellRect.bottom)
				);
			}

			AppLog.Logger.info("morgan targetX : " + (int) (targetPoint.x * cellRect.left) + " / " + cellRect.left + " / " + targetPoint.x);

			return new PreviewLayout(
					cellRect,
					cropRect,
					drawRect,
					targetPoint,
					(int) leftOffset,
					(int) topOffset
			);

		} catch (Exception e) {
			AppLog.Logger.debug("collague error : " + e.getLocalizedMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike the other Singles in this class, no scheduler is applied, so the work runs on
	 * whichever thread subscribes unless the caller adds one. The Single emits a SaveResult, or
	 * one of the exceptions declared below.
	 */
	public Single<SaveResult> saveCapturedImage(Context context,
													 WeakHandler mHandler,
													 long mNow,
													 Bitmap bitmapOrigin,
													 Bitmap bitmapResult,
													 boolean isFullImage,
													 Location lastLocation,
													 PreviewSizeCalculator previewSizeCalc,
													 boolean isOneShot,
													 boolean isImageViewerRequest) {
		return Single.create(emitter -> {
			Uri uriOrigin = null;
			Uri uriEdit = null;
			// The JPEG name comes from the capture time, so two saves with the same mNow build the
			// same file name.
			ImageSaver mSaver = ImageSaver.getOrCreate(context, mHandler);

			String mFilePathRoot = CameraConfig.photoDirRoot;
			String mFileNameOnly = ImageSaver.buildImageName(mNow);
			String mFileName = mFileNameOnly + ".jpg";

			LogoManager.SaveInfo saveInfo = null;
			ThumbnailOption.LogoRenderer now = null;
			try {
				LogoManager logoManager = LogoManager.getInstance(context);
				saveInfo = logoManager.getSaveInfo();
				// A date stamp is chosen by using CameraConfig.cameraId as an index into the logo
				// manager's date items, and only when smileShutter is on. Otherwise the stamp is
				// cleared. Failures here, including a null saveInfo, are only printed, and saving
				// continues.
				if(CameraConfig.cameraId > -1 && CameraConfig.smileShutter) {
					if(logoManager != null && logoManager.getDateItems() != null && logoManager.getDateItems().size() > CameraConfig.cameraId) {
						now = logoManager.getDateItems().get(CameraConfig.cameraId);
						if(now != null) {
							saveInfo.setDate(now);
							saveInfo.setTagged(true);
						}
					}
				} else {
					saveInfo.setDate(null);
					saveInfo.setTagged(false);
					now = null;
				}
			} catch (Exception e){
				e.printStackTrace();
			}

			// Whenever saveInfo exists, its date wins over the value picked in the block above.
			// That date is the stamp later drawn by insertLogo.
			if(saveInfo != null) {
				now = saveInfo.getDate();
			}

			boolean isFrontCamera = cameraManager.getCameraHelper().isFrontCamera();
			int mCameraOrientation = cameraManager.getCameraHelper().getImageRotation();
			// A request from the image viewer writes to CameraConfig.lastImageUri instead of the
			// photo folder, and the file name is left empty.
			if (isImageViewerRequest) {
				mFilePathRoot = CameraConfig.lastImageUri.toString();
				mFileName = "";
			}

			// This flag and the later recheck are used only in log and error messages. They never
			// change which path is taken.
			boolean isPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

			if (!isImageViewerRequest) {
				try {
					// The original is stored only when gestureEnabled is on. For one-shot or
					// full-image captures that have an original, the orientation arguments are
					// passed as null. Otherwise the result bitmap stands in when there is no
					// original. A failure is logged and leaves uriOrigin null without failing the
					// Single.
					if (CameraConfig.gestureEnabled) {
						AppLog.Logger.debug("SaveTaskConshot saveOrigImage start " + isFrontCamera + " " + ((isOneShot || isFullImage) && bitmapOrigin != null));
						if ((isOneShot || isFullImage) && bitmapOrigin != null) {
							uriOrigin = mSaver.saveOriginal(mNow, bitmapOrigin, context.getContentResolver(), mFilePathRoot, lastLocation, null, null, null, null);
						} else {
							Bitmap bitmapToSave = bitmapOrigin != null ? bitmapOrigin : bitmapResult;
							uriOrigin = mSaver.saveOriginal(mNow, bitmapToSave, context.getContentResolver(), mFilePathRoot, lastLocation, isFrontCamera, isOneShot, isFullImage, mCameraOrientation);
						}
						AppLog.Logger.debug("SaveTaskConshot saveOrigImage end - origin - " + (bitmapOrigin != null && !bitmapOrigin.isRecycled()));
					}
				} catch (Exception e) {
					AppLog.Logger.error("SaveTaskConshot saveOrigImage error : " + e.getLocalizedMessage());
				}
			}

			// scaleRatio is how much wider the adjusted image is than the preview, and insertLogo
			// uses it to size the stamp. It stays 1.0 when either size is missing.
			float scaleRatio = 1.0f;
			if (previewSizeCalc != null && bitmapResult != null && !bitmapResult.isRecycled()) {
				Point adjusted = AppUtil.adjustImageScaling(previewSizeCalc.getWidth(), previewSizeCalc.getHeight(), bitmapResult.getWidth(), bitmapResult.getHeight());
				if (adjusted != null) {
					scaleRatio = (float) adjusted.x / (float) previewSizeCalc.getWidth();
				}
			}
			boolean isTagged = false;
			if (now != null) {
				isTagged = mSaver.insertLogo(bitmapResult, now, scaleRatio, true);
			}

			String encodedFileName = mFileName;

			if (bitmapResult != null && !bitmapResult.isRecycled()) {
				OutputStream outputStream = null;
				String savedPath;
				AppLog.Logger.debug("SaveTaskConshot Uri On mFileName : " + encodedFileName);

				if (!isImageViewerRequest) {
					// 0 means a plain file was opened and 1 means a SAF document. The choice
					// decides at the check after writing whether EXIF data and a MediaStore record
					// are added.
					int storageType = 0;
					savedPath = mFilePathRoot + "/" + encodedFileName;
					try {
						AppLog.Logger.debug("SaveTaskConshot kk " + mFilePathRoot + " / " + DocumentFile.isDocumentUri(context, Uri.parse(mFilePathRoot)));
						// A root that is not a document URI is treated as a directory path and
						// created if missing. A failed mkdirs throws SaveMkdirFailedException into
						// the outer catch, which retries in the default folder.
						if (!DocumentFile.isDocumentUri(context, Uri.parse(mFilePathRoot))) {
							File dir = new File(mFilePathRoot);
							if (dir.exists() || dir.mkdirs()) {
								File targetFile = new File(mFilePathRoot, encodedFileName);
								AppLog.Logger.debug("SaveTaskConshot Uri On normal path : " + targetFile.getAbsolutePath());
								outputStream = new FileOutputStream(targetFile);
							} else {
								AppLog.Logger.error("saveImage custom mkdir failed : " + dir.getPath());
								throw new SaveMkdirFailedException("mkdir failed");
							}
						} else {
							try {
								// For a SAF tree, a new JPEG document is created under the app
								// directory. uriEdit is taken from it right away, because the
								// MediaStore step below is skipped for this storage type.
								DocumentFile root = SAFFileWriter.getInstance(context).getAppDirectory(mFilePathRoot);
								AppLog.Logger.debug("SaveTaskConshot Uri On custom path1 : ");
								DocumentFile document = SAFFileWriter.getInstance(context).createFile(root, encodedFileName, "image/jpeg");
								AppLog.Logger.debug("SaveTaskConshot Uri On custom path : " + document.getUri());
								outputStream = context.getContentResolver().openOutputStream(document.getUri());
								storageType = 1;
								uriEdit = ImageSaver.toFileUri(context, document.getUri());
							} catch (Exception e) {
								// If any SAF step fails, the same root is tried as an ordinary
								// directory before giving up on it.
								File dir = new File(mFilePathRoot);
								if (dir.exists() || dir.mkdirs()) {
									File targetFile = new File(mFilePathRoot, encodedFileName);
									AppLog.Logger.error("SaveTaskConshot Uri custom path error On normal path : " + targetFile.getAbsolutePath() + " " + e.getLocalizedMessage());
									outputStream = new FileOutputStream(targetFile);
								} else {
									AppLog.Logger.error("saveImage custom mkdir failed : " + dir.getPath());
									throw new SaveMkdirFailedException("mkdir failed");
								}
							}
						}
					} catch (Exception e) {
						// Last resort: CameraConfig.photoDirPlain. savedPath is updated so that
						// the check after writing recognises the default folder and still writes
						// EXIF data and the media record.
						try {
							File dir = new File(CameraConfig.photoDirPlain);
							if (dir.exists() || dir.mkdirs()) {
								AppLog.Logger.debug("SaveTaskConshot Uri error On all, try default : " + e.getLocalizedMessage());
								outputStream = new FileOutputStream(new File(CameraConfig.photoDirPlain, encodedFileName));
								savedPath = CameraConfig.photoDirPlain + "/" + encodedFileName;
								AppLog.Logger.error("SaveTaskConshot Uri On default path : " + savedPath + " / errorMsg :  " + e.getLocalizedMessage());
							} else {
								// If even the default folder cannot be created, the error is
								// emitted and bitmapResult is recycled before returning, so
								// nothing further runs.
								AppLog.Logger.error("saveImage default mkdir finally failed : " + dir.getPath() + ". isPermission ? " + isPermission);
								emitter.onError(e);
								if (outputStream != null) {
									outputStream.close();
								}
								if (bitmapResult != null && !bitmapResult.isRecycled()) {
									bitmapResult.recycle();
								}
								return;
							}
						} catch (Exception ex) {
							// Opening the stream in the default folder failed. The new exception
							// reports the permission both at the start and now, and keeps the
							// stack trace of the real failure.
							boolean isPermission2 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
							Exception error = new SaveOutputstreamFailedException("saveImage default mkdir finally failed. permission ? " + isPermission + " / " + isPermission2);
							error.setStackTrace(ex.getStackTrace());
							emitter.onError(error);
							if (bitmapResult != null && !bitmapResult.isRecycled()) {
								bitmapResult.recycle();
							}
							return;
						}
					}

					if (outputStream != null) {
						long contentLength;
						try {
							mSaver.writeJpeg(bitmapResult, outputStream);
							outputStream.close();
							// already closed, so the failure path below does not close it again
							outputStream = null;

							// Runs only for plain files: either storageType 0 with a root free of
							// the percent-encoded colon, slash and question mark, or a file that
							// went to photoDirPlain. The file length is read after the stream is
							// closed, so it reflects the finished JPEG.
							if ((storageType == 0 && !mFilePathRoot.contains("%3A") && !mFilePathRoot.contains("%2F") && !mFilePathRoot.contains("%3F")) || savedPath.contains(CameraConfig.photoDirPlain)) {
								File targetFile = new File(savedPath);
								contentLength = targetFile.length();
								mSaver.writeExif(null, targetFile, ImageSaver.formatDateTime(mNow), 0, lastLocation);
								mSaver.writeUserComment(savedPath, saveInfo, isTagged);
								uriEdit = mSaver.insertMediaRecord(context.getContentResolver(), mFileNameOnly, encodedFileName, mNow, 0, savedPath, contentLength, lastLocation, null);
							}
						} catch (Exception e) {
							Exception error = new SavingFailedException("saving failed. isPermission? " + isPermission);
							error.setStackTrace(e.getStackTrace());
							emitter.onError(error);

							if (bitmapResult != null && !bitmapResult.isRecycled()) {
								bitmapResult.recycle();
							}

							if (outputStream != null) {
								outputStream.close();
							}

							return;
						}

						// uriEdit can be null here, for example when a plain file was written
						// under a root containing encoded characters.
						emitter.onSuccess(new SaveResult(uriOrigin, uriEdit));
					} else {
						AppLog.Logger.error("!!saveImage outputStream is null!!");
						emitter.onError(new SaveOutputstreamFailedException("outputStream is null"));
						if (bitmapResult != null && !bitmapResult.isRecycled()) {
							bitmapResult.recycle();
						}
						return;
					}
				} else {
					// Here mFilePathRoot holds the lastImageUri string. Only an empty value builds
					// a name from the capture time, and then hasTargetPath is false.
					boolean hasTargetPath;
					if (mFilePathRoot.equals("")) {
						savedPath = mFilePathRoot + "/" + mFileNameOnly + ".jpg";
						hasTargetPath = false;
					} else {
						savedPath = mFilePathRoot;
						hasTargetPath = true;
					}
					AppLog.Logger.debug("SaveTaskConshot Uri On filePath : " + mFilePathRoot + " " + savedPath);
					File targetFile = new File(savedPath);

					try {
						outputStream = new FileOutputStream(targetFile);
						mSaver.writeJpeg(bitmapResult, outputStream);
						outputStream.close();
						mSaver.writeUserComment(savedPath, saveInfo, isTagged);
					} catch (Exception e) {
						AppLog.Logger.error("SaveTaskConshot other app save image error : " + e.getLocalizedMessage());
						AppLog.Logger.error("Save failed. Use content resolver");
						// When the string cannot be written as a file path, it is parsed as a
						// content URI and written through the content resolver.
						try {
							Uri mSaveUri = Uri.parse(mFilePathRoot);
							outputStream = context.getContentResolver().openOutputStream(mSaveUri);
							mSaver.writeJpeg(bitmapResult, outputStream);
							outputStream.close();
						} catch (Exception e1) {
							AppLog.Logger.error("Save externCamera failed : " + e1.getLocalizedMessage());
							// The first failure, e, is emitted, while e1 is only logged.
							emitter.onError(e);
							return;
						}
					}

					emitter.onSuccess(new SaveResult(Uri.fromFile(targetFile), hasTargetPath));
				}

				// In the viewer branch the stream was already closed, and Closeable.close has no
				// effect on a closed stream. This cleanup runs after the result was emitted, so
				// subscribers must not rely on bitmapResult being usable.
				if (outputStream != null) {
					outputStream.close();
				}
				if (bitmapResult != null && !bitmapResult.isRecycled()) {
					bitmapResult.recycle();
				}
				MemoryLogger.logMemory();
			} else {
				// Nothing is written for a null or recycled result, although the original may
				// already have been stored above.
				Exception error = new SaveResultFailedException("bitmap result is null");
				AppLog.Logger.error("bitmap result is null");
				emitter.onError(error);
			}
		});
	}

	/**
	 * Sets the flash only when the helper lists this mode's name among its supported modes. The
	 * boolean tells the caller whether it was applied.
	 */
	public boolean applyFlashMode(FlashMode flashMode) {
		if (cameraManager != null && cameraManager.getCameraHelper() != null && cameraManager.getCameraHelper().getSupportedFlashModes() != null
				&& cameraManager.getCameraHelper().getSupportedFlashModes().contains(flashMode.getModeName())) {
			cameraManager.getCameraHelper().setFlashMode(flashMode.getModeName());
			return true;
		}
		return false;
	}

	/**
	 * Reports whether the camera may capture now. When the camera is missing, the error message
	 * names the first missing link: manager, helper, or camera.
	 */
	public Single<Boolean> checkCameraReady(@NonNull Context context,
												 @NonNull CaptureMode captureMode,
												 int cameraId) {
		return Single.<Boolean>create(emitter -> {
			final boolean isCameraReady = (cameraManager != null && cameraManager.getCameraHelper() != null && cameraManager.getCameraHelper().getCamera() != null);

			if (isCameraReady) {
				if(!captureMode.isVideo()) {
					noop();
				}

				// The result is true in debug mode, when captureDelay exceeds burstCount, or at
				// NORMAL quality. A front camera on a device for which AppUtil.isSolPrimeDevice
				// returns true also yields true, and any exception from that check leaves the
				// value unchanged.
				if(cameraId == 0) {
					boolean res = true;
					if(CameraConfig.isDebugMode) {
						res = true;
					} else if(CameraConfig.captureDelay > CameraConfig.burstCount) {
						res = true;
					} else if(CameraConfig.qualityLevel == CameraConfig.Quality.NORMAL) {
						res = true;
					} else {
						res = false;
					}
					try {
						if(cameraManager.getCameraHelper().isFrontCamera())
							if(AppUtil.isSolPrimeDevice()) {
								res = true;
							}
					} catch (Exception e) {
					}
					// Copies the saved orientation into GlConfig.orientation before emitting.
					// composeCapturedImage, fitBitmaps and combineCollage read that field
					// afterwards.
					GlConfig.orientation = GlConfig.saveOrientation;
					emitter.onSuccess(res);
				}
			} else if (cameraManager != null) {
				if (cameraManager.getCameraHelper() != null) {
					emitter.onError(new Exception("camera is null"));
				} else {
					emitter.onError(new Exception("camera helper is null"));
				}
			} else {
				emitter.onError(new Exception("cameraManager is null"));
			}
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Subscribing starts the capture. This Observable emits nothing itself; the picture reaches
	 * the caller through callback2.
	 */
	public Observable capture(final CameraView.BitmapComparator comparator2, final Camera.PictureCallback callback2) {

		return Observable.create(emitter -> {
			cameraManager.capture(comparator2, callback2);
		});
	}

	/**
	 * Subscribing starts a mute-mode capture. The Single's emitter is not used, so its result does
	 * not arrive through this Single.
	 */
	public Single<ImageSet> captureMuted(@NonNull CameraView.BitmapComparator comparator3, final int burst) {
		return Single.create(emitter -> {
			boolean h = false;
			try {
				// Mirroring is requested only for the front camera and follows GlConfig.mirror. If
				// the helper throws, it falls back to false.
				h = cameraManager.getCameraHelper().isFrontCamera() ? GlConfig.mirror : false;
			} catch (Exception ignored) {
			}
			cameraManager.captureMuteMode(comparator3, CameraConfig.gestureEnabled, burst, cameraManager.getCameraHelper().isFrontCamera(), h);
		});
	}

	/**
	 * Changes bitmaps only for PIC_FULL. It returns false only for a null set and true otherwise,
	 * even when nothing was cropped.
	 */
	public boolean fitBitmaps(PictureRatio pictureRatio, ImageSet imageSet) {
		if (imageSet == null) {
			return false;
		}

		if (pictureRatio == PictureRatio.PIC_FULL) {
			// Example: a cached point of 1080x1920 with a bottom margin of 240 gives targetH =
			// 2160 and targetW = (int)(1080 × 1.7777…) = 1920, so the ratio is 1.125. A flipped
			// set forces the ratio to 1.
			Point point = HtmlHelper.cachedPoint;
			int targetH = (point.y + CameraConfig.bottomMarginPx);
			int targetW = (int) ((double) point.x * 1.77777777777778d);
			float ratio = (float) targetH / (float) targetW;
			if (imageSet.flipHorizontal || imageSet.flipVertical) {
				ratio = 1f;
			}

			// edited
			if (imageSet.edited != null && !imageSet.edited.isRecycled()) {

				// When enabled, the target is the cached screen size turned to match the bitmap's
				// orientation. Otherwise the bitmap's own size is stretched by the ratio: edited
				// 3000x4000 with ratio 1.125 gives a 3375x3555 target, which centerCropBitmap
				// turns into a 3000x3555 crop starting at y = 222.
				if (imageSet.enabled) {
					if (imageSet.edited.getHeight() > imageSet.edited.getWidth()) {
						targetW = HtmlHelper.cachedPoint.x;
						targetH = HtmlHelper.cachedPoint.y;
					} else {
						targetW = HtmlHelper.cachedPoint.y;
						targetH = HtmlHelper.cachedPoint.x;
					}
				} else {
					targetH = (int) (imageSet.edited.getHeight() / ratio);
					targetW = (int) (imageSet.edited.getWidth() * ratio);
				}

				Bitmap cropped = centerCropBitmap(imageSet.edited, targetW, targetH);

				// The overlay is drawn only on the edited bitmap. It is first rotated by
				// GlConfig.orientation, and mirrored for the front camera when mirror is off, then
				// placed over the computeCropRect area. Afterwards it is recycled and the field
				// cleared.
				if (imageSet.enabled) {
					if (imageSet.thumbnail != null && !imageSet.thumbnail.isRecycled() && cropped != null && !cropped.isRecycled()) {
						Canvas canvas = new Canvas(cropped);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						imageSet.thumbnail = rotateWithOptionalMirror(imageSet.thumbnail, GlConfig.orientation, cameraManager.getCameraHelper().isFrontCamera());
						Rect dstRect = computeCropRect(cropped, targetW, targetH);
						canvas.drawBitmap(imageSet.thumbnail, null, dstRect, paint);
						imageSet.thumbnail.recycle();
						imageSet.thumbnail = null;
					}
				}


				// centerCropBitmap may hand back the same bitmap. Recycling only when a new one
				// was made keeps the field from pointing at a recycled bitmap.
				if (cropped != imageSet.edited) {
					imageSet.edited.recycle();
					imageSet.edited = cropped;
				}
			}

			// original
			if (imageSet.original != null && !imageSet.original.isRecycled()) {
				// The original is cropped with the same rules, measured on its own size, but it
				// never receives the overlay.
				if (imageSet.enabled) {
					if (imageSet.original.getHeight() > imageSet.original.getWidth()) {
						targetW = HtmlHelper.cachedPoint.x;
						targetH = HtmlHelper.cachedPoint.y;
					} else {
						targetW = HtmlHelper.cachedPoint.y;
						targetH = HtmlHelper.cachedPoint.x;
					}
				} else {
					targetH = (int) (imageSet.original.getHeight() / ratio);
					targetW = (int) (imageSet.original.getWidth() * ratio);
				}
				Bitmap cropped = centerCropBitmap(imageSet.original, targetW, targetH);

				if (cropped != imageSet.original) {
					imageSet.original.recycle();
					imageSet.original = cropped;
				}
			}
		}

		return true;
	}

	/**
	 * Stores and emits the inverse of hidden under "isBrightnessVisible". For example, hidden =
	 * true stores and emits false.
	 */
	public Single<Boolean> setBrightnessVisible(boolean hidden, SharedPreferences settings) {
		return Single.<Boolean>create(emitter -> {
			final boolean isVisible = !hidden;
			if (settings != null) {
				settings.edit().putBoolean("isBrightnessVisible", isVisible).apply();
			}
			emitter.onSuccess(isVisible);
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Only VIDEO is checked. The primary ABI must contain "arm", which covers names such as
	 * armeabi-v7a and arm64-v8a. If reading the ABI throws, it stays empty and the mode is
	 * rejected with Throwable("arm").
	 */
	public Single<CaptureMode> checkArmSupport(CaptureMode captureMode) {
		return Single.<CaptureMode>create(emitter -> {

			if(captureMode == CaptureMode.VIDEO) {
				String abi = "";
				try {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						abi = Build.CPU_ABI;
					} else {
						abi = Build.SUPPORTED_ABIS[0];
					}
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				if (abi.contains("arm")) {
					emitter.onSuccess(captureMode);
				} else {
					emitter.onError(new Throwable("arm"));
				}
			} else {
				emitter.onSuccess(captureMode);
			}
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * The front camera toggles OFF and TORCH. The back camera cycles OFF → AUTO → TORCH → OFF. Any
	 * other mode is passed through unchanged.
	 */
	public Single<FlashMode> cycleFlashMode(@NonNull FlashMode flashMode, SharedPreferences settings) {
		return Single.<FlashMode>create(emitter -> {
			FlashMode target = flashMode;
			if (cameraManager != null) {
				final boolean isFrontCamera = cameraManager.getCameraHelper().isFrontCamera();

				if (isFrontCamera) {
					if (target == FlashMode.OFF) {
						target = FlashMode.TORCH;
					} else if (target == FlashMode.TORCH) {
						target = FlashMode.OFF;
					}
				} else {
					if (target == FlashMode.OFF) {
						target = FlashMode.AUTO;
					} else if (target == FlashMode.AUTO) {
						target = FlashMode.TORCH;
					} else if (target == FlashMode.TORCH) {
						target = FlashMode.OFF;
					}
				}

				// The choice is saved per camera as "flash_<id>" only when "flash_save" is true or
				// absent. It is saved as the enum ordinal, so reordering FlashMode would change
				// the meaning of stored values.
				if (settings != null) {
					if (settings.getBoolean("flash_save", true)) {
						settings.edit().putInt("flash_" + cameraManager.getCameraHelper().getCameraId(), target.ordinal()).apply();
					}
				}

				// The new mode is emitted even when applyFlashMode reports that the camera does
				// not support it.
				applyFlashMode(target);
				emitter.onSuccess(target);
			}
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Cycles −1 → 0 → 1 → −1, stores the result under "mGridType" and emits it. Any other value is
	 * stored and emitted unchanged.
	 */
	public Single<Integer> cycleGridType(int CURRENT_GRID_NONE, SharedPreferences settings) {
		return Single.<Integer>create(emitter -> {
			int target = CURRENT_GRID_NONE;
			switch (CURRENT_GRID_NONE) {
				case -1:
					target = 0;
					break;
				case 0:
					target = 1;
					break;
				case 1:
					target = -1;
					break;
			}

			if (settings != null) {
				settings.edit().putInt("mGridType", target).apply();
			}

			emitter.onSuccess(target);
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Wraps both arguments in a RatioSelection so the choice goes through the same
	 * computation-then-main-thread path as the other settings.
	 */
	public Single<RatioSelection> createCaptureParams(PictureRatio pictureRatio, CollageLayout collageLayout) {
		return Single.<RatioSelection>create(emitter -> emitter.onSuccess(new RatioSelection(pictureRatio, collageLayout))).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Stores and emits the inverse of the argument under "isPreviewPicture2".
	 */
	public Single<Boolean> setPreviewPicture(boolean hidden, SharedPreferences settings) {
		return Single.<Boolean>create(emitter -> {
			final boolean isHidden = !hidden;
			if (settings != null) {
				settings.edit().putBoolean("isPreviewPicture2", isHidden).apply();
			}
			emitter.onSuccess(isHidden);
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Unlike the two toggles above, this stores the argument as given.
	 */
	public Single<Boolean> setStartAtCamera(boolean startAtCamera, SharedPreferences settings) {
		return Single.<Boolean>create(emitter -> {
			if (settings != null) {
				settings.edit().putBoolean("isStartAtCamera", startAtCamera).apply();
			}
			emitter.onSuccess(startAtCamera);
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Cycles the timer through 0 → 3 → 5 → 10 → 15 → 0 seconds and stores it under "timer". When
	 * FROM_BURST_RULE is set, 10 goes straight back to 0. Unknown values are kept.
	 */
	public Single<Integer> cycleTimer(int timer, final boolean FROM_BURST_RULE, SharedPreferences settings) {
		return Single.<Integer>create(emitter -> {
			int target = timer;
			switch (timer) {
				case 0:
					target = 3;
					break;
				case 3:
					target = 5;
					break;
				case 5:
					target = 10;
					break;
				case 10:
					if (FROM_BURST_RULE) {
						target = 0;
					} else {
						target = 15;
					}
					break;
				case 15:
					target = 0;
					break;
			}
			if (settings != null) {
				settings.edit().putInt("timer", target).apply();
			}
			emitter.onSuccess(target);
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Returns false and recycles primary when secondary is missing. Otherwise it returns true and
	 * touches neither bitmap.
	 */
	public boolean recycleIfMissing(Bitmap primary, Bitmap secondary) {
		if (secondary == null) {
			if (primary != null && !primary.isRecycled()) {
				primary.recycle();
			}
			return false;
		}
		return true;
	}

	/**
	 * Like saveCapturedImage, this has no scheduler of its own. It emits an ImageSet whose enabled
	 * flag is false and whose flip flags are taken from the arguments.
	 */
	public Single<ImageSet> decodeCapturedBytes(byte[] data, PictureRatio pictureRatio, boolean flipHorizontal, boolean flipVertical, Bitmap thumbnail) {
		return Single.create(emitter -> {
			AppLog.Logger.debug("riley 유음 create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
			ImageSet result = null;

			if (data != null && data.length != 0) {
				AppLog.Logger.debug("riley 유음 change bytes -> bitmap " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

				try {
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The decoded bitmap is mutable so that later steps can draw on it, such as
					// the logo stamp and overlays.
					options.inMutable = true;
					Bitmap bitmapResult = BitmapFactory.decodeStream(in, null, options);

					Bitmap bitmapOrigin;
					// A separate mutable ARGB_8888 copy is kept as the original only when
					// gestureEnabled is on. A null decode result throws a NullPointerException
					// here, which the catch below emits.
					if (CameraConfig.gestureEnabled) {
						bitmapOrigin = bitmapResult.copy(Bitmap.Config.ARGB_8888, true);
					} else {
						bitmapOrigin = null;
					}

					// Checks that a bitmap of this size at 4 bytes per pixel fits in memory. An
					// exception thrown here is emitted through the catch.
					AppUtil.checkBitmapFitsInMemory(bitmapResult.getWidth(), bitmapResult.getHeight(), 4);
					// cropToAspect may recycle and replace both bitmaps, so result is reassigned
					// to its return value.
					if (recycleIfMissing(bitmapOrigin, bitmapResult)) {
						result = new ImageSet(bitmapOrigin, bitmapResult, thumbnail);
						result.enabled = false;
						result = cropToAspect(pictureRatio, result, thumbnail);
					} else {
						throw new NullPointerException();
					}
				} catch (Exception e) {
					emitter.onError(e);
					return;
				}

				result.flipHorizontal = flipHorizontal;
				result.flipVertical = flipVertical;
				emitter.onSuccess(result);
			} else {
				// RxJava 2 replaces a null passed to onError with a NullPointerException, so empty
				// or null data still reaches the subscriber as an error.
				emitter.onError(null);
			}
		});
	}

	/**
	 * Returns the final edited bitmap and may replace imageSet.edited with a filtered copy. Work
	 * runs on the computation scheduler and the result is delivered on the main thread.
	 */
	public Single<Bitmap> composeCapturedImage(final boolean force, ImageSet imageSet, Shader shader) {
		return Single.<Bitmap>create(emitter -> {
			int cameraOrientation = GlConfig.orientation;
			boolean isMirrored = GlConfig.mirror;

			AppLog.Logger.error("trace crash createCapturedImage0");

			boolean isFrontCamera = cameraManager.getCameraHelper().isFrontCamera();
			// A set marked enabled is used as is. A front camera on a device for which
			// AppUtil.isSolPrimeDevice returns true is also treated that way.
			boolean isOneShot = imageSet.enabled;
			Bitmap result;

			if (isFrontCamera) {
				try {
					if (AppUtil.isSolPrimeDevice()) {
						isOneShot = true;
					}
				} catch (Exception e) {
				}
			}

			// Maps GlConfig.orientation to the rotation the filter needs. The back camera adds 90
			// (270 → 0), and the front camera subtracts 90 (0 → 270).
			if (!force && !isOneShot) {
				switch (cameraOrientation) {
					case 0:
						if (isFrontCamera) {
							cameraOrientation = 270;
						} else {
							cameraOrientation = 90;
						}
						break;
					case 90:
						if (isFrontCamera) {
							cameraOrientation = 0;
						} else {
							cameraOrientation = 180;
						}
						break;
					case 180:
						if (isFrontCamera) {
							cameraOrientation = 90;
						} else {
							cameraOrientation = 270;
						}
						break;
					case 270:
						if (isFrontCamera) {
							cameraOrientation = 180;
						} else {
							cameraOrientation = 0;
						}
						break;
				}

				if (isFrontCamera && GlConfig.mirror) {
					isMirrored = true;
				}
				// Models that AppUtil reports as flipped get an extra 180 degrees, kept in the
				// range 0–359. For example, a back camera at 270 maps to 0 and then becomes 180.
				if (isFrontCamera && AppUtil.isFrontCameraFlipModel()) {
					cameraOrientation += 180;
					cameraOrientation %= 360;
				}
				if(!isFrontCamera && AppUtil.isBackCameraFlipModel()) {
					cameraOrientation += 180;
					cameraOrientation %= 360;
				}
			}

			AppLog.Logger.error("trace crash createCapturedImage1 : " + isOneShot + " / " + force);
			// Forced and one-shot captures skip the filter and keep edited as is. Otherwise the
			// filtered bitmap replaces imageSet.edited.
			if (isOneShot || force) {
				result = imageSet.edited;
				AppLog.Logger.debug("SaveTaskConshot isOneShotMute or collague ");
			} else {
				result = CameraImageUtils.applyFilterToBitmap(imageSet.edited, cameraOrientation, isFrontCamera, isMirrored, shader);
				imageSet.edited = result;
			}
			AppLog.Logger.error("trace crash createCapturedImage2 : " + (imageSet.thumbnail == null));

			// The overlay is stretched across the whole result. Unless force is set, it is first
			// rotated by the unmapped GlConfig.orientation.
			if (imageSet.thumbnail != null) {
				Bitmap mOverlap = imageSet.thumbnail;

				if (!force) {
					mOverlap = CameraImageUtils.rotateBitmap(imageSet.thumbnail, GlConfig.orientation, isFrontCamera);
				}

				Canvas canvas = new Canvas(result);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				Rect dstRect = new Rect(
						0,
						0,
						result.getWidth(),
						result.getHeight());
				canvas.drawBitmap(mOverlap, null, dstRect, paint);

				// Both the rotated copy and the thumbnail are recycled, but imageSet.thumbnail
				// still points at the recycled bitmap, so later code must check isRecycled before
				// using it.
				if (!mOverlap.isRecycled()) {
					mOverlap.recycle();
				}
				if (!imageSet.thumbnail.isRecycled()) {
					imageSet.thumbnail.recycle();
				}

			}
			AppLog.Logger.error("trace crash createCapturedImage3");
			emitter.onSuccess(result);
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Each path is removed from MediaStore only after its file was actually deleted. A relative
	 * path (the save folder from API 30) names a MediaStore row, which is deleted with its file.
	 */
	public Completable deleteFiles(Context context, final String mFilePathRoot, final String filePathCustomRoot) {
		return Completable.create(emitter -> {
			File fileRoot = new File(mFilePathRoot);
			// The MediaStore row is removed by matching its DATA column to the exact path, and
			// only after the file itself was deleted.
			if (fileRoot.exists() && fileRoot.delete()) {
				if (context != null && context.getContentResolver() != null) {
					context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{mFilePathRoot});
				}
			} else if (!fileRoot.isAbsolute() && context != null) {
				deleteMediaRow(context, fileRoot);
			}

			// The second path is handled the same way, independently of what happened to the
			// first.
			fileRoot = new File(filePathCustomRoot);
			if (fileRoot.exists() && fileRoot.delete()) {
				if (context != null && context.getContentResolver() != null) {
					context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{filePathCustomRoot});
				}
			} else if (!fileRoot.isAbsolute() && context != null) {
				deleteMediaRow(context, fileRoot);
			}

			// Completes even when neither path matched anything. An exception from the content
			// resolver is turned into an error by Completable.create.
			emitter.onComplete();
		}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Finds rows whose RELATIVE_PATH starts with the file's parent and whose DISPLAY_NAME equals
	 * its name, then deletes each row by id. For example, DCIM/App/IMG_1.jpg matches RELATIVE_PATH
	 * LIKE 'DCIM/App%' with display name IMG_1.jpg.
	 */
	private static void deleteMediaRow(Context context, File file) {
		// The try-with-resources closes the cursor, and the loop guard covers the resolver
		// returning a null cursor.
		try (Cursor rows = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{file.getParent() + "%", file.getName()}, null)) {
			while (rows != null && rows.moveToNext()) {
				context.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0)), null, null);
			}
		}
	}

	/**
	 * Copies the layout's crop area of edited into its clip area. The original goes onto the
	 * second canvas only when gestureEnabled is on and the original is still usable.
	 */
	public void drawPreview(ImageSet imageSet, PreviewLayout previewLayout, Canvas canvas, Canvas canvasOrigin) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(false);

		canvas.drawBitmap(imageSet.edited, previewLayout.getCropRect(), previewLayout.getClipRect(), paint);
		// canvasOrigin is touched only when this condition holds, so it may be null when
		// gestureEnabled is off.
		if (CameraConfig.gestureEnabled && imageSet.original != null && !imageSet.original.isRecycled()) {
			canvasOrigin.drawBitmap(imageSet.original, previewLayout.getCropRect(), previewLayout.getClipRect(), paint);
		}
	}

	/**
	 * Takes ownership of previewBitmap: it is recycled at the end on both branches, so the caller
	 * must not use it after this call.
	 */
	public void drawPreviewBitmap(Canvas canvas, Bitmap previewBitmap, PreviewLayout previewLayout) {
		if (cameraManager.getCameraHelper().isFrontCamera()) {

			// With 0 degrees this step only copies the bitmap. The mirroring below then flips the
			// copy left-to-right for the front camera.
			int degree = 0;
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotatedBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), matrix, true);

			AppLog.Logger.debug("morgan 0");

			Matrix mirrorMatrix = new Matrix();
			Bitmap mirrorBitmap = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas mirrorCanvas = new Canvas(mirrorBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mirrorMatrix.setScale(-1.0f, 1.0f, mirrorBitmap.getWidth() / 2, mirrorBitmap.getHeight() / 2);
			mirrorCanvas.drawBitmap(rotatedBitmap, mirrorMatrix, paint);

			canvas.drawBitmap(mirrorBitmap,  previewLayout.getCropRect(), previewLayout.getClipRect(), null);

			if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
				rotatedBitmap.recycle();
			}
			if (mirrorBitmap != null && !mirrorBitmap.isRecycled()) {
				mirrorBitmap.recycle();
			}

		} else {
			canvas.drawBitmap(previewBitmap, previewLayout.getCropRect(), previewLayout.getClipRect(), null);
		}

		// The isRecycled check covers the case where createBitmap returned previewBitmap itself
		// and the front-camera branch already recycled it.
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			previewBitmap.recycle();
		}
	}

	/**
	 * Returns a new ImageSet with no thumbnail, or null on any exception. The input bitmaps are
	 * recycled right after their native wrappers are built, so the caller must use only the
	 * returned set.
	 */
	public ImageSet combineCollage(Bitmap originalBitmap, Bitmap resultBitmap, Bitmap collagueBitmap) {
		try {
			ImageNativeLibrary lib = new ImageNativeLibrary(resultBitmap);
			ImageNativeLibrary libOrig;
			ImageNativeLibrary libCollagueOrig = null;

			AppLog.Logger.debug("COLLAGUE drawBitmap 1111");
			if (resultBitmap != null && !resultBitmap.isRecycled()) {
				resultBitmap.recycle();
			}
			if (collagueBitmap != null && !collagueBitmap.isRecycled()) {
				libCollagueOrig = new ImageNativeLibrary(collagueBitmap);
				collagueBitmap.recycle();
			}
			AppLog.Logger.debug("collagueorigin post " + (originalBitmap != null) + " " + (originalBitmap != null && !originalBitmap.isRecycled()));
			// The original is transformed only when gestureEnabled is on. Otherwise originalBitmap
			// is passed through unchanged and may be null.
			if (CameraConfig.gestureEnabled && originalBitmap != null && !originalBitmap.isRecycled()) {
				libOrig = new ImageNativeLibrary(originalBitmap);
				originalBitmap.recycle();
			} else {
				libOrig = null;
			}

			AppLog.Logger.debug("COLLAGUE drawBitmap 2222");
			MemoryLogger.logMemory();
			AppLog.Logger.debug("COLLAGUE drawBitmap 3333");
			// The front camera turns 90 degrees counter-clockwise and 270 clockwise, and the back
			// camera does the reverse. 180 is the same for both. Only the front camera is
			// mirrored, and only when GlConfig.mirror is set.
			if (cameraManager.getCameraHelper().isFrontCamera()) {

				if (GlConfig.orientation != 0) {
					if (GlConfig.orientation == 90) {
						lib.rotateCcw90();
						if (libOrig != null) {
							libOrig.rotateCcw90();
						}
						if (libCollagueOrig != null) {
							libCollagueOrig.rotateCcw90();
						}
					} else if (GlConfig.orientation == 180) {
						lib.rotate180();
						if (libOrig != null) {
							libOrig.rotate180();
						}
						if (libCollagueOrig != null) {
							libCollagueOrig.rotate180();
						}
					} else if (GlConfig.orientation == 270) {
						lib.rotateCw90();
						if (libOrig != null) {
							libOrig.rotateCw90();
						}
						if (libCollagueOrig != null) {
							libCollagueOrig.rotateCw90();
						}
					}
				}
				if (GlConfig.mirror) {
					lib.flipHorizontal();
					if (libOrig != null) {
						libOrig.flipHorizontal();
					}
					if (libCollagueOrig != null) {
						libCollagueOrig.flipHorizontal();
					}
				}

			} else {
				if (GlConfig.orientation != 0) {
					if (GlConfig.orientation == 90) {
						lib.rotateCw90();
						if (libOrig != null) {
							libOrig.rotateCw90();
						}
						if (libCollagueOrig != null) {
							libCollagueOrig.rotateCw90();
						}
					} else if (GlConfig.orientation == 180) {
						lib.rotate180();
						if (libOrig != null) {
							libOrig.rotate180();
						}
						if (libCollagueOrig != null) {
							libCollagueOrig.rotate180();
						}
					} else if (GlConfig.orientation == 270) {
						lib.rotateCcw90();
						if (libOrig != null) {
							libOrig.rotateCcw90();
						}
						if (libCollagueOrig != null) {
							libCollagueOrig.rotateCcw90();
						}
					}
				}
			}

			AppLog.Logger.debug("COLLAGUE drawBitmap 4444");
			// The rotated collage overlay is stretched over the whole result and recycled after
			// drawing.
			Bitmap imageResult = lib.takeBitmap();
			Bitmap imageResultOrigin = libOrig != null ? libOrig.takeBitmap() : originalBitmap;
			if (libCollagueOrig != null) {
				Bitmap collagueBitmap2 = libCollagueOrig.takeBitmap();
				if (collagueBitmap2 != null) {
					Canvas canvas = new Canvas(imageResult);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					Rect dstRect = new Rect(0, 0, imageResult.getWidth(), imageResult.getHeight());
					canvas.drawBitmap(collagueBitmap2, null, dstRect, paint);
					if (collagueBitmap2 != null && !collagueBitmap2.isRecycled()) {
						collagueBitmap2.recycle();
					}
				}
			}

			ImageSet result = new ImageSet(imageResultOrigin, imageResult, null);
			return result;
		} catch (Exception e) {
			AppLog.Logger.debug("riley collague post error : " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}

	public Completable prepareLogo(Context context) {
		return Completable.create(emitter -> {
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Parses collages.json from assets into CameraConfig.mediaItems once. Later calls find the
	 * list already set and complete immediately. mediaItems is assigned before parsing, so after a
	 * parse error a later call sees a non-null, partly filled list.
	 */
	public Completable loadCollages(Context context) {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) throws Exception {
				if(CameraConfig.mediaItems == null) {
					CameraConfig.mediaItems = new ArrayList<>();
					JSONArray ja = new JSONArray(DeviceUtils.readAssetText(context, "collages.json"));

					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = (JSONObject) ja.get(i);
						CollageLayout collageLayout = new CollageLayout();
						collageLayout.columns = jo.getInt("subtype");
						collageLayout.ratio = (float)jo.getDouble("tratio");
						collageLayout.rects = new ArrayList<>();
						// The value is discarded, but getInt still throws when "type" is missing
						// or not a number, so every entry needs it.
						jo.getInt("type");
						JSONArray jaRects = jo.getJSONArray("rects");
						for(int j=0; j<jaRects.length(); j++) {
							JSONObject joRects = (JSONObject) jaRects.get(j);
							String stringRect = joRects.getString("rect");
							// Each "rect" holds four comma-separated floats: left, top, right,
							// bottom. computeCollageRect multiplies them by the collage size, for
							// example "0,0,0.5,1" for the left half. Fewer than four parts throw
							// and fail the Completable.
							String[] rects = stringRect.split(",");
							collageLayout.rects.add(new RectF(Float.parseFloat(rects[0]), Float.parseFloat(rects[1]), Float.parseFloat(rects[2]), Float.parseFloat(rects[3])));
						}
						CameraConfig.mediaItems.add(collageLayout);
					}
				}
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Runs LogoManager.refreshDate on the io scheduler.
	 */
	public Completable clearLogo(Context context) {
		return Completable.create(emitter -> {
			LogoManager.getInstance(context).refreshDate();
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Emitted by saveCapturedImage when writing the JPEG, its EXIF data or its MediaStore record
	 * fails. It carries the stack trace of the underlying failure.
	 */
	public static class SavingFailedException extends Exception {
		public SavingFailedException(String msg) {
			super(msg);
		}
	}

	/**
	 * Thrown inside saveCapturedImage when a target folder cannot be created. It is caught there
	 * and leads to the default-folder fallback instead of reaching the subscriber.
	 */
	public static class SaveMkdirFailedException extends Exception {
		public SaveMkdirFailedException(String msg) {
			super(msg);
		}
	}

	/**
	 * Emitted when no output stream could be opened, either in the default folder or at all.
	 */
	public static class SaveOutputstreamFailedException extends Exception {
		public SaveOutputstreamFailedException(String msg) {
			super(msg);
		}
	}

	/**
	 * Emitted when saveCapturedImage gets a null or recycled result bitmap.
	 */
	public static class SaveResultFailedException extends Exception {
		public SaveResultFailedException(String msg) {
			super(msg);
		}
	}
}
