/*
 * Runs the skin-tone brush screen: a SkintoneView is painted in one of three modes (whiten,
 * darken, erase), chosen from a slide-up tool panel. The mode field is the single source of truth.
 * updateModeIcons copies it into the three icons and the view's whitening and eraser flags, so the
 * icons must be looked up in layoutViews before it runs. The slider feeds the view a value offset
 * by 15, and a circle preview is shown while dragging. applyEffect and the compare-button handling
 * match the other beauty fragments: a busy progress bar blocks saving, and holding compare locks
 * input.
 */
package com.zenvilin.album.camera.edit.body;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.ui.SkintoneView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog;

import io.reactivex.Single;

/**
 * 미용 -> 피부톤 (미백, 어둡게, 지우개)
 */
public class FragmentSkintone extends JPBeautyFragment {

	private SkintoneView skintoneView;

	public enum BrushMode {
		WHITEN, DARKEN, ERASER
	}

	/**
	 * This is the starting slider value that onClear restores. Slider drags do not update it,
	 * because the listener's progress parameter shadows this field.
	 */
	private int progress = 15;

	/**
	 * DARKEN is the default, which also makes the first layout pick the non-white guide resource.
	 */
	private BrushMode mode = BrushMode.DARKEN;

	private ConstraintLayout whitenButton;
	private ConstraintLayout darkenButton;
	private ConstraintLayout eraserButton;
	private ImageView eraserIcon;
	private ImageView whitenIcon;
	private ImageView darkenIcon;

	private void updateModeIcons() {
		// There is no null check on the icons, so this only works after layoutViews has found
		// them. At most one view flag is true: WHITEN gives whitening on, eraser off; ERASER gives
		// the reverse; DARKEN clears both.
		whitenIcon.setImageResource(mode == BrushMode.WHITEN ? R.drawable.ic_skintone_whiten_selected : R.drawable.ic_skintone_whiten);
		darkenIcon.setImageResource(mode == BrushMode.DARKEN ? R.drawable.ic_skintone_darken_selected : R.drawable.ic_skintone_darken);
		eraserIcon.setImageResource(mode == BrushMode.ERASER ? R.drawable.ic_skintone_eraser_selected : R.drawable.ic_skintone_eraser);
		if (skintoneView != null) {
			skintoneView.setWhiteningMode(mode == BrushMode.WHITEN);
			skintoneView.setEraserMode(mode == BrushMode.ERASER);
		}
	}

	ConstraintLayout toolPanel;
	private ScaleImageView closeButton;

	private ScaleImageView viewButton;

	public static FragmentSkintone newInstance() {
		return new FragmentSkintone();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_edit_skintone;
	}

	@Override
	protected void init() {

	}

	/**
	 * Hands the progress bar to the view, and falls back to CameraConfig.lastThumbnail when no
	 * bitmap is set.
	 */
	private void bindBitmap() {
		skintoneView.setActivity(getActivity());
		if (bitmap != null) {
			skintoneView.setData(bitmap, size, progressBar, this);
		} else {
			skintoneView.setData(CameraConfig.lastThumbnail, size, progressBar, this);
		}
	}

	/**
	 * Overloads the inherited no-argument togglePanel and only animates the tool panel. The root
	 * must be a ConstraintLayout because of the casts.
	 */
	private void togglePanel(boolean visible) {
		AppLog.log("Jordan : " + visible + " / " + toolPanel.getHeight());
		if (visible) {
			// A GONE panel is made INVISIBLE so it gets laid out. The posted block can then read a
			// real height and use it as the starting offset below the screen.
			if (toolPanel.getVisibility() == View.GONE) {
				toolPanel.setVisibility(View.INVISIBLE);
			}
			toolPanel.post(() -> {
				toolPanel.setTranslationY(toolPanel.getHeight());
				toolPanel.setVisibility(View.VISIBLE);
				ValueAnimator animator = ValueAnimator.ofFloat(toolPanel.getTranslationY(), 0);
				ConstraintSet set = new ConstraintSet();
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						float value = (float) valueAnimator.getAnimatedValue();
						// Each frame clones the root's current constraints and applies the new
						// translation. Cloning every frame keeps other constraint changes from
						// being overwritten by a stale copy.
						set.clone((ConstraintLayout) root);
						set.setTranslationY(toolPanel.getId(), value);
						set.applyTo((ConstraintLayout) root);
					}
				});
				animator.setDuration(300);
				animator.setInterpolator(new DecelerateInterpolator());
				animator.start();
			});
		} else {
			toolPanel.post(() -> {
				// Slides from wherever the panel is now, for example mid-way through a show
				// animation, down by its full height over 300 ms.
				ValueAnimator animator = ValueAnimator.ofFloat(toolPanel.getTranslationY(), toolPanel.getHeight());
				ConstraintSet set = new ConstraintSet();
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						float value = (float) valueAnimator.getAnimatedValue();
						set.clone((ConstraintLayout) root);
						set.setTranslationY(toolPanel.getId(), value);
						set.applyTo((ConstraintLayout) root);
					}
				});
				animator.addListener(new SkintoneHideListener(this));
				animator.setDuration(300);
				animator.setInterpolator(new DecelerateInterpolator());
				animator.start();
			});
		}
	}

	@Override
	protected void releaseResources() {
		if (skintoneView != null) {
			// The touch listener is removed before the view is destroyed and recycled.
			skintoneView.setOnTouchListener(null);
			skintoneView.destory();
			ViewRecycler.recycleView(skintoneView);
		}
		touchListener = null;
	}

	@Override
	protected void setBusy(boolean value) {
		if (skintoneView != null) {
			skintoneView.setHideStatus(value);
		}
	}

	private Space spacer;

	@Override
	protected void layoutViews(View v) {
		super.layoutViews(v);
		skintoneView = root.findViewById(R.id.japan_skintone);
		ConstraintLayout bottomPanel = root.findViewById(R.id.controls);
		ViewGroup.LayoutParams bottomLayout = bottomPanel.getLayoutParams();
		bottomLayout.height = HtmlHelper.pixelHeight;
		bottomPanel.setLayoutParams(bottomLayout);
		bottomPanel.setBackgroundColor(Color.WHITE);
		toolPanel = root.findViewById(R.id.tool_panel);
		toolPanel.bringToFront();
		whitenButton = root.findViewById(R.id.tone_up);
		whitenButton.setOnClickListener(this);
		darkenButton = root.findViewById(R.id.tone_down);
		darkenButton.setOnClickListener(this);
		eraserButton = root.findViewById(R.id.eraser_button);
		eraserButton.setOnClickListener(this);
		closeButton = root.findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		eraserIcon = root.findViewById(R.id.icon_eraser);
		whitenIcon = root.findViewById(R.id.icon_whiten);
		darkenIcon = root.findViewById(R.id.icon_darken);
		viewButton = v.findViewById(R.id.button_view);
		viewButton.setOnClickListener(this);
		toggleButton.setOnClickListener(this);
		spacer = root.findViewById(R.id.space_fit);
		ConstraintSet set = new ConstraintSet();
		set.clone((ConstraintLayout) root);
		// The spacer height is forced to HtmlHelper.pixelDepth through a ConstraintSet applied to
		// the root.
		set.constrainHeight(spacer.getId(), HtmlHelper.pixelDepth);
		set.applyTo((ConstraintLayout) root);
		showBottomPanel = true;

		// On large screens the slider gets scaled padding, thumb offset and landscape margins.
		if (layoutHelper.isLargeScreen()) {
			int padding = (int) layoutHelper.getScaledDimension(R.dimen.bottomPanelPaddingLeft);
			seekBar.setPadding(padding, seekBar.getPaddingTop(), padding, seekBar.getPaddingBottom());
			seekBar.setThumbOffset((int) layoutHelper.getScaledDimension(R.dimen.seekbarThumbOffset));
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
			param.leftMargin = (int) layoutHelper.getScaledDimension(R.dimen.seekbarLandscapeMarginLeft);
			param.rightMargin = (int) layoutHelper.getScaledDimension(R.dimen.seekbarLandscapeMarginRight);
			seekBar.setLayoutParams(param);
		}

		this.bottomPanel = null;
		bindBitmap();
		setPendingAction(() -> {
			if (skintoneView != null) {
				skintoneView.reset();
			}
			MemoryLogger.logMemory();
		});

		// The guide resource is picked from the mode at layout time. With the DARKEN default this
		// is guide_tanning.
		postSizeChanged(mode == BrushMode.WHITEN ? R.raw.guide_tanning_white : R.raw.guide_tanning, R.string.toneEvenUp);

		updateModeIcons();

		AppLog.log("end");
	}

	@Override
	public void onProcessed() {
		buttonsShown = true;
		showButtons(true);
	}

	@Override
	public boolean onBackPressed() {
		// Back closes the tool panel first, then the inherited panel, and only then falls through
		// to the superclass.
		if (toolPanel != null && toolPanel.getVisibility() == View.VISIBLE) {
			togglePanel(false);
			return true;
		}
		if (panelOpen) {
			togglePanel();
			skintoneView.setMoving(false);
			return true;
		}
		return super.onBackPressed();
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (exiting) {
				return false;
			}
			int id = view.getId();
			if (id == R.id.btn_secondary) {
				int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						locked = true;
						secondaryButton.setBackgroundResource(R.drawable.ic_compare2);
						skintoneView.showOriginalBitmap(true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						locked = false;
						secondaryButton.setBackgroundResource(R.drawable.ic_compare);
						skintoneView.showOriginalBitmap(false);
						break;
				}
				notifyEditImage(locked);
			}
			return true;
		}
	};

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onClickView(View v) {
		if (locked) {
			return;
		}
		if (exiting) {
			return;
		}
		super.onClickView(v);

		int id = v.getId();

		if (id == R.id.btn_toggle) {
			if (skintoneView == null) {
				return;
			}
			togglePanel();
			skintoneView.setMoving(panelOpen);
		} else if (id == R.id.tone_down) {
			mode = BrushMode.DARKEN;
			updateModeIcons();
		} else if (id == R.id.tone_up) {
			mode = BrushMode.WHITEN;
			updateModeIcons();
		} else if (id == R.id.eraser_button) {
			mode = BrushMode.ERASER;
			updateModeIcons();
		} else if (id == R.id.button_view) {
			// The view button acts as a show/hide switch, decided by the tool panel's current
			// visibility.
			togglePanel(toolPanel.getVisibility() != View.VISIBLE);
		} else if (id == R.id.close_button) {
			togglePanel(false);
		}
	}

	@Override
	public void onClear() {
		// Unlike drags, this sends the raw slider value to the view with no +15 offset. It
		// restores the slider to the progress field, shows the view and clears the container's
		// margins.
		ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
		param.setMargins(layoutHelper.convertDpIntToPx(25), param.topMargin, layoutHelper.convertDpIntToPx(25), param.bottomMargin);
		seekBar.setLayoutParams(param);
		if (container != null) {
			param = (ConstraintLayout.LayoutParams) container.getLayoutParams();
			param.setMargins(0, 0, 0, 0);
			container.setLayoutParams(param);
		}
		seekBar.setProgress(progress);
		skintoneView.setProgress(seekBar.getProgress());
		skintoneView.setVisibility(View.VISIBLE);
		setShowBottomPanel(true);
	}

	/**
	 * Works like the pelvis version. It returns null without acting while the progress bar is
	 * visible, and hides the bar again only when saveBitmap yields null.
	 */
	public Single<Bitmap> applyEffect(Bitmap bitmap) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;
			}
			progressBar.setVisibility(View.VISIBLE);
		}
		Single<Bitmap> bmp = skintoneView.saveBitmap(bitmap);
		if (bmp != null) {
			return bmp;
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		return null;
	}

	@Override
	public void onProgress(int progress, int value, int defaultValue, int maxValue) {

	}

	@Override
	public void onSizeChanged(int w, int h) {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				// The offset means the slider's 0 reaches the view as 15, so the lowest value sent
				// by a drag is 15.
				skintoneView.setProgress(progress + 15);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				// The circle preview is visible only between drag start and drag end.
				if (skintoneView != null)
					skintoneView.showCircle(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				if (skintoneView != null)
					skintoneView.showCircle(false);
			}
		});
		processing = true;
		// The same listener covers three views, but only R.id.btn_secondary toggles the compare view.
		// The other two just have their touches consumed, since onTouch returns true.
		toolLayout.setOnTouchListener(touchListener);
		secondaryButton.setOnTouchListener(touchListener);
		sliderLayout.setOnTouchListener(touchListener);
		// The progress bar is hidden once the listeners are in place, so applyEffect's busy check
		// is not set off by it.
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * This only stores the mode. The icons, view flags and guide choice pick it up later, when
	 * layoutViews calls updateModeIcons and postSizeChanged.
	 */
	public void setMode(BrushMode mode) {
		this.mode = mode;
	}
}
