/*
 * Runs the waist-slimming edit screen on top of a WaistView. It binds the view to the working
 * bitmap, or to the last camera thumbnail when there is none. The main slider sets the strength
 * and a centred second slider sets the balance; the last strength is kept in reserved so that
 * balance changes can send it again. Holding the compare button shows the original image and sets
 * locked, which blocks slider and click handling. The exiting flag blocks the same handlers.
 * Slider listeners and the compare touch listener are attached in onSizeChanged, which also sets
 * processing.
 */
package com.zenvilin.album.camera.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.ui.WaistView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

import io.reactivex.Single;

public class FragmentWaist extends JPBeautyFragment {

	private WaistView waistView;

	private StartPointSeekBar balanceSeekBar;

	private TextView leftLabel, rightLabel, centerLabel, bottomLabel;

	public static FragmentWaist newInstance() {
		return new FragmentWaist();
	}

	/**
	 * Press-and-hold compare. ACTION_MASK strips the pointer-index bits from the action. locked
	 * stays true for as long as the finger is down. notifyEditImage runs for every event on the
	 * button, moves included, with the current locked value. While exiting, the listener returns
	 * false so the touch is not consumed.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {

			if (exiting) {
				return false;
			}

			if (view.getId() == R.id.btn_secondary) {
				int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						locked = true;
						secondaryButton.setBackgroundResource(R.drawable.icon_compare_check);
						waistView.showOriginalBitmap(true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						locked = false;
						secondaryButton.setBackgroundResource(R.drawable.icon_compare_uncheck);
						waistView.showOriginalBitmap(false);
						break;
				}
				notifyEditImage(locked);
			}
			return true;
		}
	};

	/**
	 * Passes the image, size, the main slider's maximum and this fragment to the view.
	 * CameraConfig.lastThumbnail is the fallback when no bitmap is loaded.
	 */
	private void bindWaistData() {

		waistView.setActivity(getActivity());
		if (bitmap!=null){
			waistView.setData(bitmap,size,seekBar.getMax(),this);
		}
		else {
			waistView.setData(CameraConfig.lastThumbnail,size,seekBar.getMax(),this);
		}
	}

	/**
	 * After this runs, touchListener is null, so a later onSizeChanged would attach no compare
	 * listener.
	 */
	@Override
	protected void releaseResources() {
		if (waistView != null) {
			waistView.destory();
			ViewRecycler.recycleView(waistView);
		}
		touchListener = null;
	}

	/**
	 * The progress bar's visibility acts as a busy flag. While it is visible, the method returns
	 * null so a second save is not started. When saveBitmap gives a Single, the bar is left
	 * visible. When it gives null, the bar is hidden again. Callers therefore get null both when
	 * busy and when the view cannot save. If progressBar is null there is no busy guard.
	 */
	public Single<Bitmap> applyEffect(Bitmap waistBitmap) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;
			}
			progressBar.setVisibility(View.VISIBLE);
		}

		Single<Bitmap> result = waistView.saveBitmap(waistBitmap);
		if (result != null) {
			return result;
		}

		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		return null;
	}

	@Override
	protected void setBusy(boolean busy) {
		if (waistView != null) {
			waistView.setHideStatus(busy);
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_waist;
	}

	/**
	 * Sizes the bottom panel from HtmlHelper.pixelHeight. It then wires the labels and sliders and
	 * binds the view before queueing the reset action.
	 */
	@Override
	protected void layoutViews(View view) {
		super.layoutViews(view);
		waistView = root.findViewById(R.id.image_pane);

		ConstraintLayout panel = root.findViewById(R.id.bottom_panel);
		ViewGroup.LayoutParams lp = panel.getLayoutParams();
		lp.height = HtmlHelper.pixelHeight;
		panel.setLayoutParams(lp);
		panel.setBackgroundColor(Color.WHITE);
		toggleButton.setOnClickListener(this);

		// measure(0,0) uses UNSPECIFIED specs, so the slider reports its natural height. The
		// balance slider copies that height.
		seekBar.measure(0,0);
		balanceSeekBar = (StartPointSeekBar) root.findViewById(R.id.balanceSeekBar);
		ConstraintLayout.LayoutParams balanceParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
		balanceParams.height = seekBar.getMeasuredHeight();

		// A balance of 0 is the centre position.
		balanceSeekBar.setValue(0d);
		leftLabel = (TextView) root.findViewById(R.id.left_label);
		rightLabel = (TextView) root.findViewById(R.id.right_label);
		centerLabel = (TextView) root.findViewById(R.id.center_label);
		bottomLabel = (TextView) root.findViewById(R.id.bottom_label);

		if (balanceSeekBar!=null) { //初始化中间位置
			balanceSeekBar.setValue(0d);
		}
		confirmButton.setOnClickListener(this);

		layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.font_size_2, bottomLabel, centerLabel);
		layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.font_size_5, leftLabel, rightLabel);

		int labelMargin = (int)layoutHelper.convertDimenToPx(R.dimen.font_size_3);
		int labelPadding = (int)layoutHelper.convertDimenToPx(R.dimen.dialog_list_gap);
		leftLabel.setPadding(labelPadding, leftLabel.getPaddingTop(), leftLabel.getPaddingRight(), leftLabel.getPaddingBottom());
		ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) leftLabel.getLayoutParams();
		llp.topMargin = labelMargin;
		leftLabel.setLayoutParams(llp);

		rightLabel.setPadding(rightLabel.getPaddingLeft(), rightLabel.getPaddingTop(), labelPadding, rightLabel.getPaddingBottom());
		llp = (ViewGroup.MarginLayoutParams) rightLabel.getLayoutParams();
		llp.topMargin = labelMargin;
		rightLabel.setLayoutParams(llp);

		// Keeps the control panel drawn above the image pane.
		root.findViewById(R.id.bottom_panel).bringToFront();

		bindWaistData();
		onClear();
		bottomPanel = null;

		// Queued reset: both sliders go back to zero, the view is reset and rebound, and the
		// buttons are shown. It is skipped if the view is already gone.
		setPendingAction(new Runnable() {
			@Override
			public void run() {
				if (waistView != null) {
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					if (balanceSeekBar != null) {
						balanceSeekBar.setValue(0d);
					}

					waistView.reset();
					showBottomPanel = true;
					bindWaistData();
					hideButtons(false);
					onProcessed();
					waistView.setAreaMoved(false);
					waistView.invalidate();
				}
				MemoryLogger.logMemory();
			}
		});
		postSizeChanged(R.raw.guide_waist, R.string.desc_edit_waist_body);
		AppLog.Logger.log("end");
	}

	@Override
	public void onProcessed() {
		seekBar.setProgress(0);
	}

	/**
	 * Before onSizeChanged has set processing, back is consumed and nothing else happens. An open
	 * panel is closed and the view leaves moving mode before any other back handling.
	 */
	@Override
	public boolean onBackPressed() {
		if (!processing) {
			return true;
		}

		if (panelOpen) {
			togglePanel();
			waistView.setMoving(false);
			return true;
		}

		return super.onBackPressed();
	}

	/**
	 * Ignored while compare is held or while exiting. The toggle button flips the panel and then
	 * puts the view in moving mode exactly when the panel is now open.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onClickView(View view) {

		if (locked) {
			return;
		}

		if (exiting) {
			return;
		}

		super.onClickView(view);

		if (view.getId() == R.id.btn_toggle) {

			if (waistView == null) {
				return;
			}

			togglePanel();
			waistView.setAreaMoved(false);
			waistView.setMoving(panelOpen);
		}
	}

	@Override
	public void onProgress(int what, int iArg1, int iArg2, int iArg3) {

	}

	/**
	 * Gives both sliders 25dp side margins by changing their existing layout params. It also
	 * zeroes the strength and shows the toggle button.
	 */
	@Override
	public void onClear() {
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
		params.setMargins(layoutHelper.convertDpIntToPx(25), params.topMargin, layoutHelper.convertDpIntToPx(25), params.bottomMargin);

		ConstraintLayout.LayoutParams balanceParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
		balanceParams.setMargins(layoutHelper.convertDpIntToPx(25), balanceParams.topMargin, layoutHelper.convertDpIntToPx(25), balanceParams.bottomMargin);
		seekBar.setProgress(0);
		toggleButton.setVisibility(View.VISIBLE);
		showBottomPanel = true;
	}

	@Override
	public void onSizeChanged(int width, int height) {
		// Every handler below returns early while exiting or while compare is held, so the view
		// never gets values during those states.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

				if (exiting) {
					return;
				}

				if (locked) {
					return;
				}

				// Kept so the balance slider can send the strength again.
				reserved = progress;
				waistView.setProgress(progress);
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
				// Only the main slider sets buttonsShown. The balance slider shows the buttons but
				// leaves this flag alone.
				buttonsShown = true;
				// The processing flag is true for the length of a drag and is cleared on release.
				waistView.setProcessingFlag(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				if (exiting) {
					return;
				}

				if (locked) {
					return;
				}

				waistView.setProcessingFlag(false);
			}
		});

		balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTracking(StartPointSeekBar startPointSeekBar) {

				if (exiting) {
					return;
				}

				if (locked) {
					return;
				}

				if (secondaryButton.getVisibility() == View.INVISIBLE) {
					showButtons(true);
				}

				waistView.setProcessingFlag(true);
			}

			@Override
			public void onProgressChanged(StartPointSeekBar startPointSeekBar, double progress) {

				if (exiting) {
					return;
				}

				if (locked) {
					return;
				}

				// The balance is truncated to an int, so 12.7 becomes 12. The stored strength is
				// then sent again after the new balance.
				waistView.setBalance((int)progress);
				waistView.setProgress(reserved);
			}

			@Override
			public void onStopTracking(StartPointSeekBar startPointSeekBar) {

				if (exiting) {
					return;
				}

				if (locked) {
					return;
				}

				waistView.setProcessingFlag(false);
			}
		});

		// Tells onBackPressed that the controls are live.
		processing = true;
		secondaryButton.setOnTouchListener(touchListener);
	}

	@Override
	protected void init() {

	}
}
