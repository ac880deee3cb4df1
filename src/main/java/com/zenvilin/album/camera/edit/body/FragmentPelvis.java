/*
 * Runs the hip (pelvis) body-edit screen on top of the shared beauty fragment, driving a
 * PelvisView from two sliders. layoutViews looks up the views, sizes the white bottom panel, binds
 * the source bitmap and queues a reset action. onSizeChanged then installs the slider listeners
 * and sets processing, and onBackPressed swallows Back until that flag is set. The main slider's
 * value is kept in reserved so that moving the balance slider can re-apply it. Both sliders and
 * all clicks are ignored while the compare button is held (locked) or while exiting.
 */
package com.zenvilin.album.camera.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.ui.PelvisView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog;

import io.reactivex.Single;

/**
 * 미용 -> 힛 (Hip, Pelvis)
 */
public class FragmentPelvis extends JPBeautyFragment {

	public static FragmentPelvis newInstance() {
		return new FragmentPelvis();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_edit_pelvis;
	}

	@Override
	protected void init() {
	}

	private PelvisView pelvisView;

	private StartPointSeekBar balanceSeekBar;
	private TextView leftLabel;
	private TextView rightLabel;
	private TextView bottomLabel;
	private TextView topLabel;

	/**
	 * Uses the fragment's own bitmap when present and falls back to CameraConfig.lastThumbnail.
	 * The main slider's maximum is passed as the view's progress range.
	 */
	private void bindBitmap() {
		pelvisView.setActivity(getActivity());
		if (bitmap != null) {
			pelvisView.setData(bitmap, size, seekBar.getMax(), this);
		} else {
			pelvisView.setData(CameraConfig.lastThumbnail, size, seekBar.getMax(), this);
		}
	}

	@Override
	protected void releaseResources() {
		// The null check lets this run even if layoutViews never found the view.
		if (pelvisView != null) {
			pelvisView.destory();
			ViewRecycler.recycleView(pelvisView);
		}
		touchListener = null;
	}

	@Override
	public void onProgress(int progress, int value, int defaultValue, int maxValue) {

	}

	/**
	 * A visible progress bar is taken to mean a save is already running, so a second call returns
	 * null without touching it. If saveBitmap returns a Single, the bar stays visible here. If it
	 * returns null, the bar is hidden again and null is returned.
	 */
	public Single<Bitmap> applyEffect(Bitmap bitmap) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;
			}
			progressBar.setVisibility(View.VISIBLE);
		}
		Single<Bitmap> bmp = pelvisView.saveBitmap(bitmap);
		if (bmp != null) {
			return bmp;
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		return null;
	}

	@Override
	protected void setBusy(boolean value) {
		if (pelvisView != null) {
			pelvisView.setHideStatus(value);
		}
	}

	@Override
	protected void layoutViews(View v) {
		super.layoutViews(v);
		pelvisView = root.findViewById(R.id.japan_hip);
		ConstraintLayout bottomPanel = root.findViewById(R.id.controls);
		ViewGroup.LayoutParams bottomLayout = bottomPanel.getLayoutParams();
		// The panel height comes from HtmlHelper.pixelHeight, not from the layout XML.
		bottomLayout.height = HtmlHelper.pixelHeight;
		bottomPanel.setLayoutParams(bottomLayout);
		bottomPanel.setBackgroundColor(Color.WHITE);
		toggleButton.setOnClickListener(this);

		// Measuring with 0,0 (UNSPECIFIED) gives the main slider a measured height before layout,
		// so the balance slider can be given the same height.
		seekBar.measure(0, 0);
		balanceSeekBar = root.findViewById(R.id.japan_f_seek);
		ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
		layoutParam.height = seekBar.getMeasuredHeight();
		balanceSeekBar.setValue(0);

		leftLabel = root.findViewById(R.id.label_left);
		rightLabel = root.findViewById(R.id.label_right);
		bottomLabel = root.findViewById(R.id.label_bottom);
		topLabel = root.findViewById(R.id.label_top);

		if (balanceSeekBar != null) {
			balanceSeekBar.setValue(0);
		}

		confirmButton.setOnClickListener(this);

		layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.editExLabel, bottomLabel, leftLabel, rightLabel);

		int margin = (int) layoutHelper.getScaledDimension(R.dimen.bottomPanelMarginTop);
		int padding = (int) layoutHelper.getScaledDimension(R.dimen.bottomPanelPaddingLeft);
		leftLabel.setPadding(padding, leftLabel.getPaddingTop(), leftLabel.getPaddingRight(), leftLabel.getPaddingBottom());
		ViewGroup.MarginLayoutParams tmpMargin = (ViewGroup.MarginLayoutParams) leftLabel.getLayoutParams();
		tmpMargin.topMargin = margin;
		leftLabel.setLayoutParams(tmpMargin);
		rightLabel.setPadding(rightLabel.getPaddingLeft(), rightLabel.getPaddingTop(), padding, rightLabel.getPaddingBottom());
		tmpMargin = (ViewGroup.MarginLayoutParams) rightLabel.getLayoutParams();
		tmpMargin.topMargin = margin;
		rightLabel.setLayoutParams(tmpMargin);

		root.findViewById(R.id.controls).bringToFront();

		bindBitmap();

		onClear();

		// This clears the inherited bottomPanel field. The local variable of the same name above
		// is a separate reference.
		this.bottomPanel = null;

		// The queued action zeroes both sliders, resets the view and rebinds the bitmap. This is
		// the same state that layoutViews sets up.
		setPendingAction(new Runnable() {
			@Override
			public void run() {
				if (pelvisView != null) {
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					if (balanceSeekBar != null) {
						balanceSeekBar.setValue(0);
					}
					pelvisView.reset();
					showBottomPanel = true;
					bindBitmap();
					hideButtons(false);
					pelvisView.setAreaMoved(false);
					onProcessed();
					pelvisView.invalidate();
				}
				MemoryLogger.logMemory();
			}
		});
		postSizeChanged(R.raw.guide_hips, R.string.beauty);

		AppLog.log("end");
	}

	@Override
	public void onProcessed() {
		seekBar.setProgress(0);
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed and does nothing until onSizeChanged has set processing.
		if (!processing) {
			return true;
		}
		// If the inherited panel is open, Back only closes it and stops moving mode.
		if (panelOpen) {
			togglePanel();
			pelvisView.setMoving(false);
			return true;
		}
		return super.onBackPressed();
	}

	/**
	 * Only the compare button reacts. Holding it shows the original bitmap and sets locked, and
	 * releasing or cancelling restores the edited one. notifyEditImage runs for every event on the
	 * button, moves included, with the current lock state.
	 */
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
						pelvisView.showOriginalBitmap(true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						locked = false;
						secondaryButton.setBackgroundResource(R.drawable.ic_compare);
						pelvisView.showOriginalBitmap(false);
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
		// While the compare button is held, clicks are dropped before the inherited handler runs.
		if (locked) {
			return;
		}
		if (exiting) {
			return;
		}
		super.onClickView(v);
		int id = v.getId();
		if (id == R.id.btn_toggle) {
			if (pelvisView == null) {
				return;
			}
			togglePanel();
			pelvisView.setAreaMoved(false);
			// This runs after togglePanel, so it follows the panel's new open state.
			pelvisView.setMoving(panelOpen);

		}
	}

	@Override
	public void onClear() {
		// Applies 25 dp side margins to both sliders and sets the main slider back to 0.
		ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
		param.setMargins(layoutHelper.convertDpIntToPx(25), param.topMargin, layoutHelper.convertDpIntToPx(25), param.bottomMargin);
		param = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
		param.setMargins(layoutHelper.convertDpIntToPx(25), param.topMargin, layoutHelper.convertDpIntToPx(25), param.bottomMargin);
		seekBar.setProgress(0);
		toggleButton.setVisibility(View.VISIBLE);
		showBottomPanel = true;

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
				// The value is stored so the balance listener can re-apply it.
				reserved = progress;
				pelvisView.setProgress(progress);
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
				// The view stays in processing mode from drag start to drag end.
				pelvisView.setProcessingFlag(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				pelvisView.setProcessingFlag(false);
			}
		});
		balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(StartPointSeekBar seekView, double value) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				// The double is truncated toward zero, so 7.9 becomes 7 and -7.9 becomes -7. After
				// setting the balance, the last main-slider value is re-applied; for example, with
				// the slider at 40 and balance moved to -10, the calls are setBalance(-10) and
				// then setProgress(40).
				pelvisView.setBalance((int)value);
				pelvisView.setProgress(reserved);
			}

			@Override
			public void onStartTracking(StartPointSeekBar seekView) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				if (secondaryButton.getVisibility() == View.INVISIBLE) {
					showButtons(true);
				}
				pelvisView.setProcessingFlag(true);

			}

			@Override
			public void onStopTracking(StartPointSeekBar t) {
				if (exiting) {
					return;
				}
				if (locked) {
					return;
				}
				pelvisView.setProcessingFlag(false);

			}
		});
		// From here on, onBackPressed passes Back on instead of swallowing it.
		processing = true;
		secondaryButton.setOnTouchListener(touchListener);
	}
}
