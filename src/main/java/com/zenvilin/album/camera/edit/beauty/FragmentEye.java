/*
 * Drives an eye-enlarging edit screen on top of the shared beauty-fragment base. layoutViews finds
 * the BulgeEyeView, sizes the bottom panel and labels, and feeds the view the bitmap or
 * CameraConfig.lastThumbnail. It also queues a pending action that resets the sliders and renders
 * at strength 0. Both sliders stay disabled until onSizeChanged enables them, installs their
 * listeners and sets processing. Each slider release disables both sliders, shows the progress bar
 * and calls processBulgeEye, and onProgress re-enables them and hides the bar. The exiting and
 * locked flags, shared with the base class, gate every touch path.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.ui.BulgeEyeView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog.Logger;

import io.reactivex.Single;

/**
 * 大眼
 *
 */
public class FragmentEye extends JPBeautyFragment {

	/**
	 * Holds the image, renders the eye effect and saves the result; found in layoutViews and
	 * destroyed in releaseResources.
	 */
	private BulgeEyeView bulgeView;

	/**
	 * Set only through newInstance and read in layoutViews when sizing the bottom panel.
	 */
	private boolean fullHeight;
	private View cachedView;

	/**
	 * Compare button handler: while the button is held, locked is true and the view shows the
	 * original bitmap, and release or cancel restores the edited image and clears locked.
	 * notifyEditImage gets the current lock state after every event on that button, including
	 * moves that change nothing. Returning true consumes the gesture so the matching ACTION_UP
	 * still arrives.
	 */
	private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (exiting) {
				return false;
			}
			switch (v.getId()) {
			case R.id.btn_secondary:
				// Masking with 0xff keeps only the action code, so pointer-index bits in
				// multi-touch events don't stop a match with ACTION_DOWN or ACTION_UP.
				int actMask = event.getAction() & 0xff;
				switch (actMask) {
				case MotionEvent.ACTION_DOWN:
					locked = true;
					secondaryButton.setBackgroundResource(R.drawable.jp_butpng_compare_32_selected);
					bulgeView.showOriginalBitmap(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					locked = false;
					secondaryButton.setBackgroundResource(R.drawable.jp_butpng_compare_32);
					bulgeView.showOriginalBitmap(false);
					break;
				}
				notifyEditImage(locked);
				break;
			}
			return true;
		}
	};

	public static FragmentEye newInstance(boolean fullHeight) {
		FragmentEye editFramgentEye = new FragmentEye();
		editFramgentEye.fullHeight = fullHeight;
		return editFramgentEye;
	}

	@Override
	protected void init() {

	}

	/**
	 * Must run after bulgeView is found in layoutViews. Falls back to the last camera thumbnail
	 * when there is no bitmap, and hands the view the size, the shared progress bar and this
	 * fragment as its callback target.
	 */
	private void setupBulgeView() {
		bulgeView.setActivity(getActivity());
		if (bitmap != null) {
			bulgeView.setData(bitmap, size, progressBar, this);
		} else {
			bulgeView.setData(CameraConfig.lastThumbnail, size, progressBar, this);
		}
	}

	/**
	 * Destroys and recycles the view, then drops the compare listener that onSizeChanged attaches.
	 */
	@Override
	protected void releaseResources() {

		if (bulgeView != null) {
			bulgeView.destory();
			ViewRecycler.recycleView(bulgeView);
		}
		originalTouchListener = null;

	}

	/**
	 * The view's hide status follows the busy flag; the null check covers calls made before
	 * layoutViews has found the view.
	 */
	@Override
	protected void setBusy(boolean b) {
		if (bulgeView != null) {
			bulgeView.setHideStatus(b);
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.jp_fragment_eye;
	}

	private TextView leftLabel, leftHint, rightLabel, rightHint;

	@Override
	protected void layoutViews(View paramView) {

		super.layoutViews(paramView);

		{
			bulgeView = (BulgeEyeView) root.findViewById(R.id.MagnificationEyeView);
		}
		ConstraintLayout bottomPanel = (ConstraintLayout) root.findViewById(R.id.bottomPanel);
		ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
		if (fullHeight) {
			getContext();
			LayoutHelper.getInstance2(getContext()).getDpWidth();
			params.height = HtmlHelper.pixelHeight - 0;
		} else {
			params.height = HtmlHelper.pixelHeight;
		}
		bottomPanel.setLayoutParams(params);
		bottomPanel.setBackgroundColor(Color.WHITE);

		{
			// measure(0, 0) passes UNSPECIFIED specs, so the seek bar reports its natural height,
			// which is copied to the start-point bar so both sliders line up.
			seekBar.measure(0, 0);
			startPointSeekBar.setValue(0);
			ConstraintLayout.LayoutParams startPointLayoutParams = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
			startPointLayoutParams.height = seekBar.getMeasuredHeight();

			leftLabel = root.findViewById(R.id.leftLabel);
			leftHint = root.findViewById(R.id.leftHint);
			rightLabel = root.findViewById(R.id.rightLabel);
			rightHint = root.findViewById(R.id.rightHint);

			if (startPointSeekBar != null) {
				startPointSeekBar.setValue(0);
			}

		}

		ConstraintLayout constraintLayout = (ConstraintLayout) root.findViewById(R.id.bottomPanel);
		constraintLayout.bringToFront();

		{
			toggleButton.setOnClickListener(this);
			confirmButton.setOnClickListener(this);

		}

		if (leftHint != null && leftLabel != null) {
			layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.jp_main_bottom_text_size, leftHint, leftLabel);
		}

		if (rightLabel != null && rightHint != null) {
			layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.jp_text_small_1, rightLabel, rightHint);
		}
		// Dimension resources are converted to pixels once and applied as the right label's left
		// padding, the hint's right padding and both top margins.
		int textMargin = (int) layoutHelper.convertDimenToPx(R.dimen.jp_text_margin);
		int textPadding = (int) layoutHelper.convertDimenToPx(R.dimen.jp_text_padding);

		rightLabel.setPadding(textPadding, rightLabel.getPaddingTop(), rightLabel.getPaddingRight(), rightLabel.getPaddingBottom());
		ViewGroup.MarginLayoutParams rightLabelParams = (ViewGroup.MarginLayoutParams) rightLabel.getLayoutParams();
		rightLabelParams.topMargin = textMargin;
		rightLabel.setLayoutParams(rightLabelParams);

		rightHint.setPadding(rightHint.getPaddingLeft(), rightHint.getPaddingTop(), textPadding, rightHint.getPaddingBottom());
		ViewGroup.MarginLayoutParams rightHintParams = (ViewGroup.MarginLayoutParams) rightHint.getLayoutParams();
		rightHintParams.topMargin = textMargin;
		rightHint.setLayoutParams(rightHintParams);

		setupBulgeView();

		// Run later by the base class: it shows the bottom panel, resets both sliders to zero and
		// renders with strength 0, then logs memory. The null check skips the reset if the view is
		// gone by then.
		setPendingAction(new Runnable() {

			@Override
			public void run() {
				if (bulgeView != null) {
					showBottomPanel = true;
					hideButtons(false);
					bulgeView.setAreaMoved(false);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					if (startPointSeekBar != null) {
						startPointSeekBar.setValue(0);
					}
					bulgeView.processBulgeEye(0);
				}
				MemoryLogger.logMemory();
			}
		});
		cachedView = null;

		// Both sliders are disabled after this so no processing can start before onSizeChanged
		// enables them.
		postSizeChanged(R.raw.guide_bigger_eyes, R.string.jp_eye_tooltip);

		seekBar.setEnabled(false);
		startPointSeekBar.setEnabled(false);

		Logger.log("end");

	}

	/**
	 * Treats a visible progress bar as work in progress and returns null without starting
	 * anything; otherwise it shows the bar and asks the view for the saved bitmap. If the view
	 * returns null the bar is hidden again and null is returned, so callers must handle a null
	 * Single.
	 */
	public Single<Bitmap> applyEffect(final Bitmap bitmap) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		Single<Bitmap> asyncTaskResult = bulgeView.saveBitmap(bitmap);
		if (asyncTaskResult != null) {
			return asyncTaskResult;
		} else {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
		return null;
	}

	/**
	 * Only the strength slider resets; the start-point slider keeps its value.
	 */
	@Override
	public void onProcessed() {
		seekBar.setProgress(0);
	}

	/**
	 * Until onSizeChanged sets processing, back is consumed and ignored. Once ready, an open panel
	 * is closed and the view leaves moving mode; otherwise the base class handles back.
	 */
	@Override
	public boolean onBackPressed() {
		if (!processing) {
			return true;
		} else {
			if (panelOpen) {
				togglePanel();
				bulgeView.setMoving(false);
				return true;
			} else {
				return super.onBackPressed();
			}
		}
	}

	/**
	 * Ignored while compare is held or while exiting. For the toggle button, setMoving reads
	 * panelOpen after togglePanel has run, so the view's moving mode follows the panel state.
	 */
	@Override
	@TargetApi(23)
	public void onClickView(View v) {
		if (locked) {
			return;
		}

		if (exiting) {
			return;
		}

		super.onClickView(v);
		switch (v.getId()) {
		case R.id.btn_toggle:
			if (bulgeView == null)
				return;
			togglePanel();
			bulgeView.setAreaMoved(false);
			bulgeView.setMoving(panelOpen);
			break;
		}
	}

	/**
	 * Restores 25dp side margins on both sliders, zeroes the strength and reprocesses with the
	 * value read back from the slider, 0, then shows the toggle button again.
	 */
	@Override
	public void onClear() {
		ConstraintLayout.LayoutParams seekBarParams = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
		seekBarParams.setMargins(layoutHelper.convertDpIntToPx(25), seekBarParams.topMargin, layoutHelper.convertDpIntToPx(25), seekBarParams.bottomMargin);
		ConstraintLayout.LayoutParams seekPointParams = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
		seekPointParams.setMargins(layoutHelper.convertDpIntToPx(25), seekPointParams.topMargin, layoutHelper.convertDpIntToPx(25), seekPointParams.bottomMargin);
		seekBar.setProgress(0);
		toggleButton.setVisibility(View.VISIBLE);
		bulgeView.processBulgeEye(seekBar.getProgress());
		showBottomPanel = true;
	}

	/**
	 * Both arguments are ignored. Marks the fragment ready by enabling the sliders, installing
	 * their listeners, setting processing and attaching the compare listener.
	 */
	@Override
	public void onSizeChanged(int queueSize, int queueSize2) {
		seekBar.setEnabled(true);
		startPointSeekBar.setEnabled(true);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				if (secondaryButton.getVisibility() == View.INVISIBLE) {
					showButtons(true);
				}
				buttonsShown = true;
			}

			// Strength release: disables both sliders, marks the image as being edited and renders
			// at the new progress. The progress is kept in reserved so a later start-point change
			// reuses the same strength; onProgress undoes the disabling.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				if (startPointSeekBar == null) {
					return;
				}
				if (FragmentEye.this.seekBar == null
						|| progressBar == null) {
					return;
				}
				FragmentEye.this.seekBar.setEnabled(false);
				startPointSeekBar.setEnabled(false);
				notifyEditImage(true);
				progressBar.setVisibility(View.VISIBLE);
				reserved = seekBar.getProgress();
				bulgeView.processBulgeEye(reserved);
			}

		});
		startPointSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
			// Last start-point value truncated toward zero, e.g. 12.7 becomes 12 and -3.9 becomes
			// -3; not updated while locked or exiting.
			int balance;

			@Override
			public void onProgressChanged(StartPointSeekBar bar, double value) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				balance = (int) value;
			}

			@Override
			public void onStartTracking(StartPointSeekBar bar) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				if (secondaryButton.getVisibility() == View.INVISIBLE) {
					showButtons(true);
				}
			}

			// Applies balance to the view, then reprocesses with reserved, the last strength
			// committed from the main slider.
			@Override
			public void onStopTracking(StartPointSeekBar bar) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				if (startPointSeekBar == null) {
					return;
				}
				if (progressBar == null) {
					return;
				}
				seekBar.setEnabled(false);
				startPointSeekBar.setEnabled(false);
				notifyEditImage(true);
				progressBar.setVisibility(View.VISIBLE);
				bulgeView.setBalance(balance);
				bulgeView.processBulgeEye(reserved);
			}
		});
		processing = true;
		secondaryButton.setOnTouchListener(originalTouchListener);
	}

	/**
	 * All four arguments are ignored. Re-enables both sliders, hides the progress bar and ends the
	 * editing state that a slider release started.
	 */
	@Override
	public void onProgress(int left, int progress, int max, int error) {
		if (seekBar != null) {
			seekBar.setEnabled(true);
		}
		if (startPointSeekBar != null) {
			startPointSeekBar.setEnabled(true);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		notifyEditImage(false);
	}
}
