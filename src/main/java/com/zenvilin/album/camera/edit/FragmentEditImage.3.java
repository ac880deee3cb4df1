package com.zenvilin.album.camera.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.CandySnackbarFragment;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {
	private EditStateListener editListener2;
	private boolean animating;
	private ConstraintLayout editMenuLayout;
	private ConstraintLayout panel3Layout;
	private ConstraintLayout beautyPanel;
	private ConstraintLayout beautyLayout;
	private ConstraintLayout adjustPanel;
	private ConstraintLayout adjustPanel3;
	private ScaleConstraintLayout zoomLayout;
	private Animation fadeInAnim;
	private Animation fadeOutAnim;
	private ConstraintLayout toolPanel;
	private ConstraintLayout bottomBar;
	private View overlayView;
	private TextView hintText;
	private ImageView arrowIcon;
	private TextView statusText;
	private ScaleTextView labelC;
	private ScaleImageView cancelButton;
	private ScaleImageView flipButton;
	private ScaleImageView cropButton;
	private boolean imageLoaded;
	private VideoView videoView;
	private LayoutHelper configStore;
	private boolean backgroundReady = false;
	private boolean autoSaveOnExit;
	private View contentView;
	private ProgressBar loadingBar;
	private CustomHorizontalScrollView beautyScroll;
	private View bottomSheet;
	private ScaleTextView hintLabel;
	private int[] bitmapSize;
	private String currentTag;
	private void reloadEditor() { saveImage2(); }

	/**
	 * 调整编辑布局尺寸
	 */
	private void adjustEditLayout() {
		// Every view reference is null-checked because this can run before the views are bound;
		// only the editMenuLayout block also relies on beautyPanel, beautyLayout and panel3Layout
		// being set.
		AppLog.e("FragmentEditImage adjustEditLayout");
		if (editMenuLayout != null) {
			ViewGroup.LayoutParams params = editMenuLayout.getLayoutParams();
			params.height = HtmlHelper.orientation;
			editMenuLayout.setLayoutParams(params);
			beautyPanel.setMinimumHeight(HtmlHelper.pixelHeight);
			beautyLayout.setMinimumHeight(HtmlHelper.pixelHeight);
			panel3Layout.setMinimumHeight(HtmlHelper.pixelHeight);
		}
		if (bottomSheet != null) {
			// The height is changed on the existing params without setLayoutParams, so it takes
			// effect on the next layout pass rather than requesting one.
			bottomSheet.getLayoutParams().height = HtmlHelper.orientation;
		}
		if (overlayView != null) {
			overlayView.setVisibility(4);
		}
		if (bottomBar != null) {
			ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
			params.height = HtmlHelper.pixelDepth;
			// The bar is shifted down by its own height, which places it just off its resting
			// position until it is moved back.
			bottomBar.setTranslationY(HtmlHelper.pixelDepth);
		}
		if (toolPanel != null) {
			toolPanel.getLayoutParams().height = HtmlHelper.orientation;
		}
		if (adjustPanel3 != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) adjustPanel3.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			adjustPanel3.setLayoutParams(lp);
		}
		if (adjustPanel != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) adjustPanel.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			adjustPanel.setLayoutParams(lp);
		}
		if (cancelButton != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cancelButton.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			cancelButton.setLayoutParams(lp);
		}
		if (flipButton != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) flipButton.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			flipButton.setLayoutParams(lp);
		}
		if (cropButton != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cropButton.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			cropButton.setLayoutParams(lp);
		}
		if (zoomLayout != null) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) zoomLayout.getLayoutParams();
			lp.height = HtmlHelper.orientation;
			zoomLayout.setLayoutParams(lp);
		}
	}

	private void showExitDialog(boolean isDestroy) {
		String message = getString(2131820602);
		// The ad-showing flag is only touched when a snackbar fragment already exists on the
		// activity.
		if (((NaturalActivity) getActivity()).getSnackbarFragment() != null) {
			((NaturalActivity) getActivity()).setAdShowing(isDestroy);
		}
		// Slashes in the message resource become line breaks in the snackbar text.
		CandySnackbarFragment snackbarFragment = CandySnackbarFragment.newInstance(false, message.replace("/", "\n"), getString(2131821144), getString(2131821219), new CandySnackbarFragment.CandySnackbarListener() {
			@Override
			public void onAction() {
				clearImageState();
				((NaturalActivity) getActivity()).getSnackbarFragment().onBackPressed();
			}

			@Override
			public void onCanceled() {
				if (editListener2 != null) {
					editListener2.onCompleted();
				}
				// Choosing the cancel action drops the pending auto-save, unlike confirmSave,
				// which turns it on.
				autoSaveOnExit = false;
				hideGpuImage();
				clearLogoImage();
				((NaturalActivity) getActivity()).getSnackbarFragment().onBackPressed();
			}

			@Override
			public void onDismissed() {
			}
		});
		// commitAllowingStateLoss lets the dialog be shown even after state is saved; the
		// transaction may then be lost on restore.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_loader, snackbarFragment, CandySnackbarFragment.TAG).commitAllowingStateLoss();
	}

	/**
	 * Turns off the grid and marks the edit as needing a save before ripple feedback is enabled.
	 */
	private void confirmSave() {
		autoSaveOnExit = true;
		CameraConfig.gridEnabled = false;
		setEditState(EditFragment.EditState.NEED_SAVE);
		setRippleEnabled(true);
	}

	private void loadImageFromUri(Uri uri) {
		try {
			// 使用Glide加载图片到SimpleTarget
			GlideApp.with(getActivity())
					.asBitmap()
					.load(uri)
					.apply(new RequestOptions()
							.skipMemoryCache(true))
					.into(new SimpleTarget<Bitmap>(512, 512) {
						@Override
						public void onResourceReady(
								@NonNull Bitmap resource,
								@Nullable Transition<? super Bitmap> transition) {
							// 保存到配置
							if (resource != null) {
								// The thumbnail is kept in shared static config, so it outlives
								// this fragment.
								CameraConfig.lastThumbnail = resource;
								onImageLoaded(uri);
							} else {
								// Hides the overlay and loading bar without loading anything if no
								// bitmap arrives.
								hideOverlay();
								if (loadingBar != null) {
									loadingBar.setVisibility(View.INVISIBLE);
								}
							}
						}
					});

		} catch (Exception e) {
			AppLog.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
			e.printStackTrace();
		}
	}

	/**
	 * 以动画显示或隐藏编辑面板
	 */
	private void animateEditLayout(boolean isShow) {
		// Skips both fade directions while adjustPanel is visible, so adjustPanel3 keeps whatever
		// visibility it had and no listener is rebound.
		if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
			return;
		}
		if (isShow) {
			// The animating flag is set only in onAnimationStart and cleared in onAnimationEnd, so
			// a show request during a running fade (in or out) is dropped rather than queued.
			if (!animating) {
				adjustPanel3.setVisibility(View.VISIBLE);
				// The fade-in is loaded once and reused; if the fragment is detached on the first
				// show, fadeInAnim stays null and the setAnimationListener call below would throw.
				if (fadeInAnim == null) {
					if (getActivity() != null) {
						fadeInAnim = AnimationUtils.loadAnimation(getActivity(), 2130772034);
					}
				}
				// A fresh listener replaces the previous one on every show, so only the latest
				// call's end handler runs.
				fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animating = true;
						adjustPanel3.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						adjustPanel3.setVisibility(View.VISIBLE);
						AppLog.e("SHOW EDIT ANI SHOW END");
						animating = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				// Clearing first cancels any leftover animation on adjustPanel3 before the new one
				// starts.
				adjustPanel3.clearAnimation();
				adjustPanel3.startAnimation(fadeInAnim);

				if (beautyScroll != null) {
					beautyScroll.setScrollX(0);
				}
			}
		} else {
			// With no activity the fade-out resource cannot be loaded, so the panel is hidden at
			// once and the busy flag is reset to keep later calls from being blocked.
			if (getActivity() != null) {
				if (!animating) {
					if (fadeOutAnim == null) {
						fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), 2130772029);
					}
					fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							animating = true;
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animating = false;
							// The panel is made GONE only after the fade-out ends; a hide that is
							// skipped while animating leaves it visible.
							adjustPanel3.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					adjustPanel3.clearAnimation();
					adjustPanel3.startAnimation(fadeOutAnim);
				}
			} else {
				animating = false;
				if (adjustPanel3 != null) {
					adjustPanel3.clearAnimation();
					adjustPanel3.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Immutable width and height pair.
	 */
	public static class IntPair {
		private int width;
		private int height;

		public IntPair(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	public interface DismissCallback {
		void onDone();
	}

	/**
	 * Holds a label with its start and end indices; no ordering between them is enforced.
	 */
	public static class LabelRange {
		private String label;
		private int startIndex;
		private int endIndex;

		public LabelRange(String label, int startIndex, int endIndex) {
			this.label = label;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}

		public String getLabel() {
			return label;
		}

		public int getEndIndex() {
			return endIndex;
		}

		public int getStartIndex() {
			return startIndex;
		}
	}
}
