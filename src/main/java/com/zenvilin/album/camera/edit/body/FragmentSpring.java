/*
 * Runs the spring body-edit screen: a fragment that lays out the image view, two draggable
 * horizontal handles, a seek bar and undo, redo and show-original controls, and passes every
 * gesture on to springView. After the first layout pass the handles get their default positions
 * and springView receives the bitmap and handle span. Dragging a handle moves its top margin
 * within bounds and reports the span to springView. Moving the seek bar applies the spring with
 * that progress, and onProgress moves the top handle to match. onProcessed refreshes the undo and
 * redo icons and sets buttonsShown, so the next handle touch first calls reset on springView.
 */
package com.zenvilin.album.camera.edit.body;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.ui.SpringImageView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog;

import io.reactivex.Single;

public class FragmentSpring extends JPBeautyFragment {
	private RelativeLayout bottomHandle;
	private RelativeLayout topHandle;
	private ImageView bottomHandleIcon;
	private ImageView bottomHandleIconAlt;
	private ImageView topHandleIcon;
	private ImageView topHandleIconAlt;
	private RelativeLayout.LayoutParams handleLayoutParams;
	private ConstraintLayout panelLayout;
	private SpringImageView springView;
	private int [] locationArray;
	/**
	 * Handle positions are top margins in raw screen pixels; topPosition and bottomPosition hold
	 * the current margins of the top and bottom handles, and touchOffset keeps the
	 * finger-to-handle distance from the last ACTION_DOWN.
	 */
	private int topBound, topPosition, bottomPosition, springLength, touchOffset, initialOffset, offsetY, topIconNormal, bottomIconNormal;
	private boolean toastShown;
	// Handles dragging of the two handle bars and the undo / redo / show-original buttons
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// While exiting, false is returned so events reach the view's own handling; in every
			// other case true is returned and each event is consumed.
			if (exiting)
				return false;
			int action = event.getAction();
			int actionDown = (int) event.getRawY();
			switch (view.getId()) {
				case R.id.bottomHandleBar:
					// After an apply, undo or redo, the first touch on a handle calls reset on
					// springView, and the callback resyncs topPosition before the drag starts.
					if (buttonsShown) {
						springView.reset(new SpringImageView.OnTopPositionChangeListener() {
							@Override
							public void onPositionChanged(int top) {
								topPosition = top;
							}
						});
						buttonsShown = false;
					}
					switch (action & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							bottomHandleIcon.setImageResource(bottomIconNormal);
							handleLayoutParams = (RelativeLayout.LayoutParams) bottomHandle.getLayoutParams();
							// The offset is chosen so that a move gives topMargin plus the
							// finger's travel: margin 900, down at 950, handle height 40 gives 950
							// - 900 + 20 = 70, and a move to 980 gives 980 - 70 + 20 = 930.
							touchOffset = actionDown - handleLayoutParams.topMargin + topHandle.getHeight() / 2;
							springView.processSpring(false, true);
							springView.setMoving(true, topPosition + topHandle.getHeight() / 2, handleLayoutParams.topMargin + topHandle.getHeight() / 2, buttonsShown);
							// Starting a drag sets the strength back to zero, so the new span
							// starts with no spring applied.
							seekBar.setProgress(0);
							springView.startFadeInAnimation();
							break;
						case MotionEvent.ACTION_MOVE:
							// The bottom handle stays below the top handle and at least one and a
							// half handle heights above the panel's top; with a 40 px handle the
							// margin is (40 / 2) * 3 = 60 px, because the integer division happens
							// first.
							if (actionDown - touchOffset > topPosition && actionDown - touchOffset < locationArray[1] -bottomHandle.getHeight()/2*3) {
								handleLayoutParams.topMargin = actionDown - touchOffset + bottomHandle.getHeight() / 2;
								handleLayoutParams.bottomMargin = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(-250f);
								bottomPosition = handleLayoutParams.topMargin;
								bottomHandle.setLayoutParams(handleLayoutParams);
								// The last argument is false here, whereas ACTION_DOWN passed
								// buttonsShown.
								springView.setMoving(true, topPosition + topHandle.getHeight() / 2, bottomPosition + topHandle.getHeight() / 2, false);
							}
							break;
						case MotionEvent.ACTION_UP:
							bottomHandleIcon.setImageResource(R.drawable.camera_ic_spring_down);
							springView.startFadeOutAnimation();
							break;
					}
					break;
				case R.id.handleBar:
					if (buttonsShown) {
						springView.reset(new SpringImageView.OnTopPositionChangeListener() {
							@Override
							public void onPositionChanged(int top) {
								topPosition = top;
							}
						});
						buttonsShown = false;
					}
					switch (action & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							topHandleIcon.setImageResource(topIconNormal);
							handleLayoutParams = (RelativeLayout.LayoutParams) topHandle.getLayoutParams();
							touchOffset = actionDown - handleLayoutParams.topMargin + topHandle.getHeight() / 2;
							springView.processSpring(false, true);
							springView.setMoving(true, handleLayoutParams.topMargin + topHandle.getHeight() / 2, bottomPosition + topHandle.getHeight() / 2, buttonsShown);
							seekBar.setProgress(0);
							springView.startFadeInAnimation();
							break;
						case MotionEvent.ACTION_MOVE:
							// The top handle's lower limit depends on the image view's screen top,
							// the centring offset from onSizeChanged and springView's bitmap
							// start, and it must stay one bottom-handle height above the bottom
							// handle.
							if (actionDown - touchOffset > topBound + initialOffset + springView.getInitBitmapCoords() - topHandle.getHeight() && actionDown - touchOffset < bottomPosition - bottomHandle.getHeight()) {
								handleLayoutParams.topMargin = actionDown - touchOffset + topHandle.getHeight() / 2;
								handleLayoutParams.bottomMargin = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(-250f);
								topPosition = handleLayoutParams.topMargin;
								topHandle.setLayoutParams(handleLayoutParams);
								springView.setMoving(true, topPosition + topHandle.getHeight() / 2, bottomPosition + topHandle.getHeight() / 2, false);
							}
							break;
						case MotionEvent.ACTION_UP:
							topHandleIcon.setImageResource(R.drawable.camera_ic_spring_up);
							springView.startFadeOutAnimation();
							break;
					}
					break;
				case R.id.seek_view:
					switch (action & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// Pressing shows the pressed icon only when a redo is possible; on
							// release, redo runs and onProcessed refreshes both icons.
							if (springView.isRedo())
								rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), backgroundResId, null));
							break;
						case MotionEvent.ACTION_UP:
							springView.redo();
							onProcessed();
							break;
					}
					break;
				case R.id.fk_button_layout:
					switch (action & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							if (springView.isUndo())
								leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), accentResId, null));
							break;
						case MotionEvent.ACTION_UP:
							springView.undo();
							onProcessed();
							break;
					}
					break;
				case R.id.btn_secondary:
					switch (action & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// While held, locked stops the seek bar callbacks and the unedited
							// bitmap is shown; on release or cancel the edited one comes back.
							locked = true;
							secondaryButton.setBackgroundResource(R.drawable.camera_ic_tab_show_origin_checked);
							springView.showOriginalBitmap(true);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							locked = false;
							secondaryButton.setBackgroundResource(R.drawable.camera_ic_tab_show_origin_unchecked);
							springView.showOriginalBitmap(false);
							break;
					}
					// Runs for every event on this button, including moves, and passes the current
					// locked state.
					notifyEditImage(locked);
					break;
			}
			return true;
		}
	};

	// Places the handles at 60% and 80% of the image view height
	private void updateHandlePositions() {
		int[] coords = new int[2];
		springView.getLocationOnScreen(coords);
		topBound = coords[1];
		locationArray = new int[2];
		panelLayout.getLocationOnScreen(locationArray);
		// The integer division happens first: for a height of 1005 it gives 100 * 6 = 600, so with
		// topBound 100 and initialOffset 200 the handles land at 900 and 1100.
		topPosition = topBound + initialOffset + springView.getHeight() / 10 * 6;
		bottomPosition = topBound + initialOffset + springView.getHeight() / 10 * 8;
		if (root == null || springView == null || topHandle == null) {
			return;
		}
		RelativeLayout.LayoutParams param;
		param = (RelativeLayout.LayoutParams) topHandle.getLayoutParams();
		param.topMargin = topPosition;
		topHandle.setLayoutParams(param);
		param = (RelativeLayout.LayoutParams) bottomHandle.getLayoutParams();
		param.topMargin = bottomPosition;
		bottomHandle.setLayoutParams(param);
	}

	public static FragmentSpring newInstance() {
		return new FragmentSpring();
	}

	@Override
	protected void init() {
	}

	@Override
	protected void releaseResources() {
		// Frees springView's resources and recycles it. The touch listener field is cleared and
		// the seek bar's touch listener removed.
		if (springView != null) {
			springView.destory();
			ViewRecycler.recycleView(springView);
		}
		touchListener = null;
		if (seekBar != null) {
			seekBar.setOnTouchListener(null);
		}
	}

	@Override
	protected void setBusy(boolean status) {
		if (springView != null) {
			springView.setHideStatus(status);
		}
	}

	@Override
	public void onClear() {
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.camera_fragment_adjust_spring;
	}

	@Override
	protected void layoutViews(View view) {
		super.layoutViews(view);
		// Handle positions and setData need real view heights, which are zero before layout, so
		// this runs after the first global layout and then removes itself. Android 4.1 (Jelly
		// Bean) renamed the removal method, hence the version check.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateHandlePositions();
				// springLength takes the value of CameraConfig.primaryColor and is handed to
				// springView in setData here and in the pending action.
				springLength = CameraConfig.primaryColor;
				if (bitmap != null) {
					springView.setData(bitmap, topHandle.getHeight() / 2, size, topBound, springLength, progressBar, FragmentSpring.this);
				}
				if (springView != null) {
					springView.setPosition(topPosition, bottomPosition, topHandle.getHeight() / 2);
				}
				enterAnim();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		layout_toast = root.findViewById(R.id.layout_toast);
		springView = root.findViewById(R.id.springBitmapHolder);
		springView.setOnClickListener(v -> {
		});
		RelativeLayout.LayoutParams springParams = (RelativeLayout.LayoutParams) springView.getLayoutParams();
		// The image view is as wide as size[0]; its height is left to the layout.
		springParams.width = size[0];
		springView.setLayoutParams(springParams);
		panelLayout = root.findViewById(R.id.layout_panel);
		ViewGroup.LayoutParams panelParams = panelLayout.getLayoutParams();
		// The panel height comes from HtmlHelper.pixelHeight, and bringToFront below keeps the
		// panel above the image view.
		panelParams.height = HtmlHelper.pixelHeight;
		panelLayout.setLayoutParams(panelParams);
		panelLayout.setBackgroundColor(0xFFFFFFFF);
		if (titleText != null) {
			titleText.setVisibility(View.VISIBLE);
		}
		if (bottomPanel != null) {
			bottomPanel.setVisibility(View.GONE);
		}
		if (confirmButton != null) {
			confirmButton.setVisibility(View.GONE);
		}

		topHandle = root.findViewById(R.id.handleBar);
		// Every control on this screen shares the single touchListener, which tells them apart by
		// view id.
		topHandle.setOnTouchListener(touchListener);
		topHandleIcon = root.findViewById(R.id.handle_bar_icon);
		topHandleIconAlt = root.findViewById(R.id.handle_bar_icon_alt);
		bottomHandle = root.findViewById(R.id.bottomHandleBar);
		bottomHandle.setOnTouchListener(touchListener);
		bottomHandleIcon = root.findViewById(R.id.bottom_handle_bar_icon);
		bottomHandleIconAlt = root.findViewById(R.id.bottom_handle_bar_icon_alt);
		secondaryButton.setOnTouchListener(touchListener);
		toolLayout.setOnTouchListener(touchListener);
		sliderLayout.setOnTouchListener(touchListener);
		springView.setTopBar(topHandle);
		panelLayout.bringToFront();
		topIconNormal = R.drawable.camera_ic_spring_up2;
		bottomIconNormal = R.drawable.camera_ic_spring_down2;
		if (toggleButton != null) {
			toggleButton.setVisibility(View.GONE);
		}

		layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.text_size_caption3);
		// On large screens only, the handle margins, alternate icon sizes and seek bar padding,
		// thumb offset and margins are replaced with scaled dimensions.
		if (layoutHelper.isLargeScreen()) {
			int handle_margin = (int) layoutHelper.getScaledDimension(R.dimen.spring_handle_margin);
			int handle_height = (int) layoutHelper.getScaledDimension(R.dimen.top_handle_height);
			int handle_right = (int) layoutHelper.getScaledDimension(R.dimen.top_handle_right);
			int seekbar_margin = (int) layoutHelper.getScaledDimension(R.dimen.bottom_panel_seekbar_margin);
			int seekbar_padding = (int) layoutHelper.getScaledDimension(R.dimen.bottom_panel_seekbar_padding);
			int seekbar_offset = (int) layoutHelper.getScaledDimension(R.dimen.bottom_panel_seekbar_offset);
			ViewGroup.MarginLayoutParams mlp;
			mlp = (ViewGroup.MarginLayoutParams) topHandle.getLayoutParams();
			mlp.leftMargin = mlp.rightMargin = handle_margin;
			topHandle.setLayoutParams(mlp);
			mlp = (ViewGroup.MarginLayoutParams) bottomHandle.getLayoutParams();
			mlp.leftMargin = mlp.rightMargin = handle_margin;
			bottomHandle.setLayoutParams(mlp);
			mlp = (ViewGroup.MarginLayoutParams) topHandleIconAlt.getLayoutParams();
			mlp.height = handle_height;
			mlp.rightMargin = handle_right;
			topHandleIconAlt.setLayoutParams(mlp);
			topHandleIconAlt.invalidate();
			mlp = (ViewGroup.MarginLayoutParams) bottomHandleIconAlt.getLayoutParams();
			mlp.height = handle_height;
			mlp.rightMargin = handle_right;
			bottomHandleIconAlt.setLayoutParams(mlp);
			bottomHandleIconAlt.invalidate();
			seekBar.setThumbOffset(seekbar_offset);
			seekBar.setPadding(seekbar_padding, seekBar.getPaddingTop(), seekbar_padding, seekBar.getPaddingBottom());
			mlp = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
			mlp.leftMargin = mlp.rightMargin = seekbar_margin;
			seekBar.setLayoutParams(mlp);

		}


		showBottomPanel = true;
		// The action rebuilds the edit from the bitmap: it zeroes the seek bar, ends and destroys
		// the current spring state, works out default handle positions again, and feeds springView
		// the same data as the first layout. It then refreshes the icons and shows the buttons
		// again.
		setPendingAction(() -> {
			if (springView != null) {
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				springView.processSpring(false, false);
				springView.destory();
				updateHandlePositions();
				springView.setData(bitmap, topHandle.getHeight() / 2, size, topBound, springLength, progressBar, FragmentSpring.this);
				springView.setPosition(topPosition, bottomPosition, topHandle.getHeight() / 2);
				onProcessed();
				springView.invalidate();
				hideButtons(false);
			}
			MemoryLogger.logMemory();
		});
		((ConstraintLayout.LayoutParams) seekBar.getLayoutParams()).setMargins(layoutHelper.convertDpIntToPx(25), 0, layoutHelper.convertDpIntToPx(25), 0);
		postSizeChanged(R.raw.guide_longer, R.string.spring_guide);
		AppLog.d("end");
	}

	@Override
	public void onProcessed() {
		// Setting this makes the next handle touch reset springView before a new span is dragged.
		buttonsShown = true;
		showButtons(true);
		// Icons show undo or redo as available or disabled from springView's history; with either
		// icon missing, nothing changes.
		if (leftIcon != null && rightIcon != null) {
			if (springView.isUndo()) {
				leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ic_undo_available, null));
			} else {
				leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ic_undo_disabled, null));
			}
			if (springView.isRedo()) {
				rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ic_redo_available, null));
			} else {
				rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ic_redo_disabled, null));
			}
		}
	}

	public Single<Bitmap> applyEffect() {
        // A visible progress bar means a save is already running, so null is returned and no
        // second save starts.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        // When saveBitmap returns a Single, the progress bar stays visible; when it returns null,
        // the bar is hidden again and null is returned.
        Single<Bitmap> asyncResult = springView.saveBitmap();
        if (asyncResult != null)
            return asyncResult;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

	@Override
	public boolean onBackPressed() {
		// Until onSizeChanged sets processing, back presses are consumed here and never reach the
		// parent's handling.
		if (!processing) {
			return true;
		}
		return super.onBackPressed();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutRes(), container, false);
		// root is assigned before findViews runs, and the view is inflated without being attached
		// to the container.
		root = view;
		findViews(view);
		return view;
	}

	@Override
	public void onSizeChanged(int width, int height) {
		// The seek bar listener is attached here, so seek bar moves have no effect before
		// onSizeChanged runs.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (exiting)
					return;
				if (locked)
					return;
				// Progress 0 applies nothing. An IllegalStateException is only logged. Any other
				// failure is logged, the progress is set again and a not-enough-memory toast is
				// shown unless toastShown is set.
				if (progress != 0) {
					try {
						springView.initSpring(progress);
					} catch (IllegalStateException e) {
						AppLog.d("SpringFailed : " + e.getMessage());
					} catch (Exception e) {
						AppLog.d("SpringFailed : " + e.getMessage());
						FragmentSpring.this.seekBar.setProgress(progress);
						if (!toastShown) {
							showToast(true, getString(R.string.camera_not_enough_memory));
						}

					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (exiting)
					return;
				if (locked)
					return;
				// Hides both handles during a seek bar drag and marks buttonsShown, so the next
				// handle touch resets springView; onStopTrackingTouch calls afterMove and shows
				// them again.
				if (secondaryButton.getVisibility() == View.INVISIBLE) {
					showButtons(true);
				}
				buttonsShown = true;
				topHandle.setVisibility(View.INVISIBLE);
				bottomHandle.setVisibility(View.INVISIBLE);

			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (exiting)
					return;
				if (locked)
					return;
				springView.afterMove();
				topHandle.setVisibility(View.VISIBLE);
				bottomHandle.setVisibility(View.VISIBLE);
				MemoryLogger.logMemory();
			}
		});
		// Half the gap between the view height and the reported height: a view of 1200 px showing
		// a 800 px image gives initialOffset 200.
		initialOffset = (springView.getHeight() - height) / 2;
		offsetY = initialOffset;
		processing = true;
	}

	@Override
	public void onProgress(int progress, int total, int offset, int dstTop) {
		// offsetY is the centring offset less the offset springView reports. For example, with
		// topBound 100, progress 300, bitmap start 0, offsetY 150 and a 40 px handle, the top
		// margin becomes 100 + 300 + 0 + 150 - 20 = 530.
		offsetY = initialOffset - offset;
		topPosition = topBound + progress + springView.getInitBitmapCoords() + offsetY - topHandle.getHeight() / 2;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topHandle.getLayoutParams();
		layoutParams.topMargin = topPosition;
		if (springView != null) {
			// springView gets the new margin so it knows where the top handle now sits.
			springView.setLastTopPosition(layoutParams.topMargin);
		}
		topHandle.setLayoutParams(layoutParams);

	}
}
