package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.CandySnackbarFragment;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.edit.sticker.FragmentStickerEdit;
import com.zenvilin.album.camera.ui.EditDrawView;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.save.StorageUtils;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.anim.effects.AnimationFactory;
import com.zenvilin.base.anim.effects.AnimationType;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.MemoryLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {

	private TextView titleText;

	public static interface BooleanCallback {
		public void onResult(boolean value);
	}

	public static interface DismissCallback {
		public void onDone();
	}

	public static interface EditStateListener {
		public void onCompleted();

		public void onCancelled();
	}

	public static interface ReadyCallback {
		public void onReady();
	}

	/**
	 * Holds a width and height pair. The field named first stores the width.
	 */
	public static class IntPair {
		private int first;
		private int height;

		public IntPair(int width, int height) {
			this.first = width;
			this.height = height;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return first;
		}
	}

	private View contentView;
	private JPBeautyFragment beautyFragment;
	private PreviewView glView;
	public DismissCallback closeListener;
	private boolean isFirstRun;
	private ConstraintLayout hintLayout;
	private ImageView arrowIcon;
	private ConstraintLayout toolPanel;
	private ConstraintLayout bottomBar;
	private boolean gpuReady;
	private EditDrawView drawView;
	private boolean autoSaveOnExit;
	private boolean fromAlbum;
	private int[] bitmapSize;
	private ConstraintLayout editMenuLayout;
	private View overlayView;
	private boolean animating;
	private ConstraintLayout beautyPanel;
	private boolean isMoving;
	private boolean isSeeking;
	private Uri overlayUri;
	private boolean hasChanges;
	private float currentProgress;
	private Animation fadeOutAnim;
	private String currentTag;
	private ConstraintLayout panel3Layout;
	private ScaleTextView menuText5;
	private ScaleTextView bottomLabelTwelfth;
	private ScaleTextView bottomLabelFifteenth;
	private FragmentStickerEdit stickerFragment = null;
	private FragmentAdjust adjustFragment = null;
	private boolean isEditing = false;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private boolean saveConfirmed = false;
	private LayoutHelper configStore;
	private ScaleTextView extraLabel;
	private EditStateListener editListener2;

	/**
	 * Removes every open tool fragment. The filter fragment is detached rather than removed, and
	 * its adjust controls are hidden first.
	 */
	private void removeFragments() {
		if (getNoseFragment() != null) {
			getNoseFragment().remove();
		}

		if (getRotateFragment() != null) {
			getRotateFragment().remove();
		}

		// The adjust fragment is the only one held in a field, so its reference is cleared here to
		// keep it from being reused after removal.
		if (adjustFragment != null && !adjustFragment.isDetached()) {
			adjustFragment.remove();
			adjustFragment = null;
		}

		if (findBlurFragment() != null) {
			findBlurFragment().remove();
		}

		if (findCropFragment() != null) {
			findCropFragment().remove();
		}

		if (getDarkCircleFragment() != null) {
			getDarkCircleFragment().remove();
		}

		if (getEyeFragment() != null) {
			getEyeFragment().remove();
		}

		if (getFaceLiftFragment() != null) {
			getFaceLiftFragment().remove();
		}

		if (getMosaicFragment() != null) {
			getMosaicFragment().remove();
		}

		if (findAutoBeautyFragment() != null) {
			findAutoBeautyFragment().remove();
		}

		if (getSmileFragment() != null) {
			getSmileFragment().remove();
		}

		if (getWaistFragment() != null) {
			getWaistFragment().remove();
		}

		if (getPelvisFragment() != null) {
			getPelvisFragment().remove();
		}

		if (getSpringFragment() != null) {
			getSpringFragment().remove();
		}

		if (getTiltFragment() != null) {
			getTiltFragment().remove();
		}

		if (findFilterFragment() != null) {
			setAdjustControlsVisible(false);
			findFilterFragment().detachFragment();
		}
	}

	/**
	 * Shows the save or keep-editing snackbar. It does nothing while the beauty fragment is locked
	 * or the GPU flag is set. When the edit source is on secondary storage, the snackbar cannot be
	 * cancelled.
	 */
	private void showSaveSnackbar(boolean showAd) {
		boolean onSecondaryStorage;
		if (beautyFragment == null || !beautyFragment.isLocked()) {
			if (gpuReady) return;

			String cropPath = CameraConfig.cropPath;
			// Whether the image lies on secondary storage
			if (cropPath != null && !cropPath.isEmpty() && !StorageUtils.getSecondaryStoragePath(getActivity()).isEmpty() && CameraConfig.cropPath.contains(StorageUtils.getSecondaryStoragePath(getActivity()))) {
				onSecondaryStorage = true;
			} else {
				onSecondaryStorage = false;
			}

			if (((NaturalActivity) getActivity()).getSnackbarFragment() != null) {
				((NaturalActivity) getActivity()).setAdShowing(showAd);
			}

			CandySnackbarFragment snackbarFragment = CandySnackbarFragment.newInstance(false,
					getString(R.string.label_check_edit).replace(".", "").replace(",", ""),
					getString(R.string.save),
					getString(R.string.edit), new CandySnackbarFragment.CandySnackbarListener() {

				@Override
				public void onAction() {
					// The flag is assigned just before it is tested, so confirming always reloads
					// the editor and cancelling always restarts the image load.
					saveConfirmed = true;
					if (saveConfirmed) {
						reloadEditor();
					} else {
						startImageLoad();
					}

					autoSaveOnExit = false;
					CameraConfig.gridEnabled = true;
					((NaturalActivity) getActivity()).getSnackbarFragment().onBackPressed();

				}

				@Override
				public void onCanceled() {
					saveConfirmed = false;
					if (saveConfirmed) {
						reloadEditor();
					} else {
						startImageLoad();
					}

					autoSaveOnExit = false;
					CameraConfig.gridEnabled = true;
					saveConfirmed = false;
					((NaturalActivity) getActivity()).getSnackbarFragment().onBackPressed();

				}
				@Override
				public void onDismissed() { } });

			if (onSecondaryStorage) {
				snackbarFragment.setCancelable(false);
			}

			// This commit allows state loss, so the snackbar can be attached even after the
			// activity has saved its state.
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.snackbarBottom, snackbarFragment, CandySnackbarFragment.TAG)
					.commitAllowingStateLoss();
		}
	}

	private void clearEditDraw() {
		if (drawView != null) {
			drawView.clearEditedImg();
			drawView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Slides a panel in or out over 250 ms. Showing it also switches to the EDIT state and
	 * preselects a default tool for the beauty and skin panels. Hiding the filter panel detaches
	 * the filter fragment only once the slide-out ends.
	 */
	private void animatePanel(boolean show, final View view) {
		if (view == null) {
			return;
		}
		if (show) {
			AnimationFactory.AnimationBuilder builder = AnimationFactory.create(AnimationType.SlideInUp);
			builder.setDuration(250);
			builder.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

					view.setVisibility(View.VISIBLE);

					if (view == beautyPanel) {
						onPositionChanged("Whitening", R.drawable.ic_edit_brightness, R.string.whitening);
					} else if (view == panel3Layout) {
						onPositionChanged("SmoothSkin", R.drawable.ic_edit_smoothskin, R.string.smooth_skin);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Visibility is set again at the end because the start callback may be skipped
					// when the animation is cancelled.
					view.setVisibility(View.VISIBLE);
					if (currentTag != null) {
						view.setBackgroundColor(Color.WHITE);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			builder.start(view);
			setEditState(EditFragment.EditState.EDIT);
		} else {
			AnimationFactory.AnimationBuilder builder = AnimationFactory.create(AnimationType.SlideOutDown);
			builder.setDuration(250);
			builder.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (view.getId() == R.id.filter_unit_layout) {
						if (findFilterFragment() != null) {
							setAdjustControlsVisible(false);
							findFilterFragment().detachFragment();
						}
					}

					view.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			builder.start(view);
		}
	}

	/**
	 * Runs once, guarded by isFirstRun. It fades the menu and bottom bar from 0.1 to full alpha
	 * while animating the tool panel height, all over 250 ms.
	 */
	private void startEntryAnimation() {
		if (isFirstRun) {
			return;
		}

		isFirstRun = true;
		if (glView != null) {
			rotateAllViews((int) currentProgress, false);
		}

		if (contentView != null) {
			contentView.setVisibility(View.VISIBLE);
		}

		if (overlayView != null) {
			overlayView.setVisibility(View.INVISIBLE);
		}

		if (editMenuLayout != null && bottomBar != null) {
			editMenuLayout.clearAnimation();
			bottomBar.clearAnimation();

			ObjectAnimator buttonAlpha = ObjectAnimator.ofFloat(editMenuLayout, View.ALPHA, 0.1f, 1.0f);
			ObjectAnimator bottomAlpha = ObjectAnimator.ofFloat(bottomBar, View.ALPHA, 0.1f, 1.0f);
			// The tool panel height animates from half of pixelHeight to the orientation value,
			// both read from HtmlHelper.
			final ValueAnimator valueAnimator = ValueAnimator.ofFloat((HtmlHelper.pixelHeight / 2), HtmlHelper.orientation);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (toolPanel != null) {
						ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) toolPanel.getLayoutParams();
						layoutParams.height = (int) value;
						toolPanel.setLayoutParams(layoutParams);
					}
				}
			});

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(250);
			animatorSet.playTogether(buttonAlpha, bottomAlpha, valueAnimator);
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Listeners are removed before the end handler runs so it cannot fire twice.
					animation.removeAllListeners();
					onEntryAnimationEnd();
				}
			});
			animatorSet.start();
		}

	}

	/**
	 * Resets the preview to a plain BaseFilter shader, dropping any out-focus effect.
	 */
	private void removeOutfocusingFilter() {
		if (glView != null) {
			Shader outFocus = new Shader(new BaseFilter());
			glView.setShader(outFocus);
			AppLog.Logger.debug("removeEditOutfocusingFilter group size ");
		}
	}

	/**
	 * Decodes the current edit source into CameraConfig.lastThumbnail. It reads cropPath when set
	 * and otherwise outputUri. Returns false when the task reports cancellation or any exception
	 * is thrown, and true once a bitmap has been stored. The previous thumbnail is recycled first,
	 * so on a false return lastThumbnail points at a recycled bitmap.
	 */
	private boolean loadEditImage(f.a.w.a task) {
		try {

			if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
				CameraConfig.lastThumbnail.recycle();
			}

			AppLog.Logger.debug("setEditImgFromUri pre : " + CameraConfig.outputUri + " " + CameraConfig.cropPath);
			Bitmap b;
			InputStream is;
			if (CameraConfig.cropPath != null) {
				is = new FileInputStream(CameraConfig.cropPath);
			} else {
				is = getActivity().getContentResolver().openInputStream(CameraConfig.outputUri);
			}
			// Cancellation is checked between the expensive steps so a stale load stops early and
			// closes or recycles what it holds.
			if (task != null && task.c()) {
				if (is != null) {
					is.close();
				}
				return false;
			}
			// The first pass decodes bounds only, so no pixels are allocated. The stream is
			// consumed by this pass and has to be reopened for the real decode.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			b = BitmapFactory.decodeStream(is, null, options);
			if (is != null) {
				is.close();
			}
			AppLog.Logger.debug("setEditImgFromUri pre : " + options.outWidth + " " + options.outHeight + " " + BaseConfig.textureLevel);
			if (CameraConfig.cropPath != null) {
				is = new FileInputStream(CameraConfig.cropPath);
			} else {
				is = getActivity().getContentResolver().openInputStream(CameraConfig.outputUri);
			}
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inMutable = true;
			decodeOptions.inPreferQualityOverSpeed = true;
			// A texture level of zero means it was never set. In that case 4000 is used as the
			// limit.
			int maximumTextureSize = BaseConfig.textureLevel;
			if (maximumTextureSize == 0) {
				maximumTextureSize = 4000;
			}
			// An image at or above the limit on either side is decoded at half size. For example,
			// 4032x3024 with a limit of 4000 decodes to 2016x1512. Only a factor of 2 is ever
			// applied, so an image above twice the limit still exceeds it here.
			if (options.outWidth >= maximumTextureSize || options.outHeight >= maximumTextureSize) {
				AppLog.Logger.debug("setEditImgFromUri sampling 2 : " + options.outWidth + " " + options.outHeight + " " + BaseConfig.textureLevel);
				decodeOptions.inSampleSize = 2;
			}
			Bitmap decoded = BitmapFactory.decodeStream(is, null, decodeOptions);
			if (is != null) {
				is.close();
			}
			if (task != null && task.c()) {
				if (decoded != null && !decoded.isRecycled()) {
					decoded.recycle();
				}
				return false;
			}
			b = resizeBitmapToLimit(decoded);
			// Odd dimensions are trimmed down by one pixel so both sides are even. For example,
			// 2015x1511 becomes 2014x1510. The scale is non-filtered.
			if (b.getWidth() % 2 != 0 || b.getHeight() % 2 != 0) {
				AppLog.Logger.debug("setEditImgFromUri size % 2 is not , resizing");
				b = Bitmap.createScaledBitmap(b, b.getWidth() - (b.getWidth() % 2), b.getHeight() - (b.getHeight() % 2), false);
			}

			// On a late cancellation both the decoded and the derived bitmap are recycled, since
			// either may be the one that was kept.
			if (task != null && task.c()) {

				if (decoded != null && !decoded.isRecycled())
					decoded.recycle();

				if (b != null && !b.isRecycled())
					b.recycle();

				MemoryLogger.logMemory();
				return false;
			}

			try {
				AppLog.Logger.debug("setEditImgFromUri post : " + b.getWidth() + " " + b.getHeight());
				ExifInterface exif;
				if (CameraConfig.cropPath != null) {
					exif = new ExifInterface(CameraConfig.cropPath);
				} else {
					// For a content Uri, getPath is not a file path. The ExifInterface constructor
					// can then throw IOException, and the unrotated bitmap is kept instead.
					exif = new ExifInterface(CameraConfig.outputUri.getPath());
				}

				// Only 90, 180 and 270 cause a rotation. Zero keeps the bitmap as is. Any other
				// value still goes through the native copy, unrotated.
				int orientation = getExifRotation(exif);
				if (orientation == 0) {
					CameraConfig.lastThumbnail = b;
					return true;
				}

				ImageNativeLibrary newBitmap = new ImageNativeLibrary(b);

				// The native library holds its own copy of the pixels, so the Java bitmap is freed
				// before rotating. This keeps two full-size copies from being live at once.
				b.recycle();

				MemoryLogger.logMemory();

				if (orientation == 90) {
					newBitmap.rotateCw90();
				} else if (orientation == 180) {
					newBitmap.rotate180();

				} else if (orientation == 270) {
					newBitmap.rotateCcw90();
				}

				CameraConfig.lastThumbnail = newBitmap.takeBitmap();

			} catch (IOException e) {
				CameraConfig.lastThumbnail = b;
				e.printStackTrace();
			}

			return true;

		} catch (Exception ex) {
			AppLog.Logger.debug("setEditImgFromUri error :" + ex.getLocalizedMessage() + " ");
			ex.printStackTrace();
		}

		return false;
	}

	private void onOkClicked() {
		AppLog.Logger.debug("robin click Ok imgBitmap " + CameraConfig.lastThumbnail);
		if (stickerFragment != null)
			stickerFragment.setPackPanelShown(false);
		if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
			applyEdit();
		}
	}

	/**
	 * Deferred work runs only after the entry animation, because the layout is settled by then.
	 * This covers the premium auto-click and any edit result queued while moving.
	 */
	private void onEntryAnimationEnd() {
		if (contentView != null) {
			contentView.clearAnimation();
		}

		if (editMenuLayout != null) {
			editMenuLayout.clearAnimation();
		}

		if (CameraConfig.isPremium) {
			onClickView(bottomLabelFifteenth);
		}

		if (isMoving) {
			onEditResult(overlayUri, isSeeking);
			isMoving = false;
			overlayUri = null;
		}

		if (closeListener != null) {
			closeListener.onDone();
		}

		animating = false;
	}

	/**
	 * Resets the preview to a plain BaseFilter shader, dropping the skin-smoothing effect.
	 */
	private void removeSkinSmoothFilter() {
		if (glView != null) {
			Shader outFocus = new Shader(new BaseFilter());
			glView.setShader(outFocus);

			AppLog.Logger.debug("removeEditSkinSmoothFilter group size ");
		}
	}

	private void reloadEditedBitmapNow() {
		reloadEditedBitmap(true);
	}

	/**
	 * Saving is skipped when no live thumbnail exists. On API 30 and above the save runs directly.
	 * Below that, a snackbar asks first, and the event tag depends on where the image came from.
	 */
	private void onSaveClicked() {
		if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
			if (gpuReady) return;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				sendSaveEvent("edit");
				requestSave();
			} else {
				if (fromAlbum) {
					sendSaveEvent("edit");
					showSaveSnackbar(false);
				} else {
					if (CameraConfig.faceDetectEnabled) {
						if (CameraConfig.isRecording) {
							sendSaveEvent("orion");
						} else if (CameraConfig.beautyEnabled) {
							sendSaveEvent("vela");
						} else {
							sendSaveEvent("etc");
						}

						showSaveSnackbar(false);
					} else {
						sendSaveEvent("shot");
						showSaveSnackbar(false);
					}
				}
			}
		}

	}
}
