/*
 * Shows a two-column grid of logo and date items from LogoManager as a fading overlay. The overlay
 * fades in once the activity is created. It fades out on back or when hidden, and the end of the
 * fade-out removes the fragment. A selection goes to DrawableCallback, where adapter position 0
 * means no item. The attached and off flags show a label over the list, and attached also stops
 * selections from being reported. The path must be set before the view is created, because
 * onCreateView reads the shot date from it. onDestroyView saves the manager's history and drops
 * the views and callbacks.
 */
package com.zenvilin.album.camera.edit.logo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

public class FragmentLogo extends NaturalFragment {

	private Animation fadeInAnimation, fadeOutAnimation;

	private View headerView;

	/**
	 * -1 means nothing is selected. Otherwise it is a zero-based index into the date items, one
	 * less than the adapter position.
	 */
	private int selectedIndex;

	private View rootView = null;

	private RecyclerView recyclerView;

	private TextView dateTimeLabel;

	private String path;

	private boolean attached, off;
	private LogoManager logoManager;

	private LogoAdapter adapter;

	private GridLayoutManager layoutManager;

	private void hideView(TextView view) {

		if (view != null) {
			view.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns at once when the mode is unchanged. DATE_TIME pushes the selection and the attached
	 * flag to the adapter, then shows the label. attached takes priority over off.
	 */
	private void setMode(Mode mode) {

		if (this.mode != null && this.mode == mode) {
			return;
		}

		this.mode = mode;

		switch (mode) {
			case DATE_TIME:
				if (recyclerView != null && adapter != null) {
					adapter.setSelectedIndex(selectedIndex == -1 ? -1 : selectedIndex);
					adapter.setAnimationEnabled(attached);
				}

				if (attached) {
					showLabel(dateTimeLabel, DisableReason.DISABLE_ALREADY_ATTACHED);
				} else if (off) {
					showLabel(dateTimeLabel, DisableReason.DISABLE_OFF);
				} else {
					hideView(dateTimeLabel);
				}
				break;
			case WATERMARK:
				break;
		}
	}

	/**
	 * Makes the label visible and scrolls the list back to the top. The off reason leaves the
	 * label's current text as it is.
	 */
	private void showLabel(TextView view, DisableReason reason) {

		if (view != null) {

			switch (reason) {
				case DISABLE_ALREADY_ATTACHED:
					view.setText(getString(R.string.watermark_attached));
					break;
				case DISABLE_OFF:
					break;
			}
			view.setVisibility(View.VISIBLE);
			if (recyclerView != null) {
				recyclerView.scrollToPosition(0);
			}
		}
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	public boolean isAttached() {
		return attached;
	}

	public boolean isOff() {
		return off;
	}

	public enum Mode {
		DATE_TIME, WATERMARK
	}

	private Mode mode = Mode.WATERMARK;

	public interface EmptyListener {

	}

	private EmptyListener emptyListener = new EmptyListener() {
		//nothing
	};

	/**
	 * Adapter position 0 means no logo, so selectedIndex becomes -1 and the callback receives
	 * null. For example, position 3 gives selectedIndex 2 and sends getDateItems().get(2). Nothing
	 * is reported while attached.
	 */
	private LogoAdapter.OnLogoSelectListener indexListener = new LogoAdapter.OnLogoSelectListener() {
		@Override
		public void onSelected(int index) {

			if (index <= 0) {
				selectedIndex = -1;
			} else {
				selectedIndex = index-1;
			}

			if (drawableCallback != null && logoManager != null
					&& !attached)
			{
				drawableCallback.onDrawableSelected(index <= 0 ? null : logoManager.getDateItems().get(index-1));
			}
		}
	};

	public interface DrawableCallback {
		void onDrawableSelected(Drawable drawable);
	}

	public interface ActionCallback {
		void onAction();
	}

	public interface StartCallback {
		void onStart();
	}

	private StartCallback startCallback = null;

	private DrawableCallback drawableCallback = null;

	private ActionCallback actionCallback = null;

	/**
	 * Only updates the label. Unlike setAttached, it leaves the adapter's select listener in
	 * place.
	 */
	public void setOff(boolean off) {
		this.off = off;

		if (off) {
			showLabel(dateTimeLabel, DisableReason.DISABLE_OFF);
		} else {
			hideView(dateTimeLabel);
		}
	}

	/**
	 * Before onCreateView has built the adapter, the flag is not even stored. Attaching removes
	 * the select listener, so taps are no longer reported.
	 */
	public void setAttached(boolean attached) {

		if (adapter == null) {
			return;
		}

		this.attached = attached;

		if (attached) {
			showLabel(dateTimeLabel, DisableReason.DISABLE_ALREADY_ATTACHED);
		} else {
			hideView(dateTimeLabel);
		}

		adapter.setSelectListener(this.attached ? null : indexListener);
	}

	public void setDrawableCallback(DrawableCallback drawableCallback) {
		this.drawableCallback = drawableCallback;
	}

	public void setActionCallback(ActionCallback actionCallback) {
		this.actionCallback = actionCallback;
	}

	public void setStartCallback(StartCallback startCallback) {
		this.startCallback = startCallback;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Both fades last 250 ms. Fade-in notifies startCallback when it starts and scrolls to the top
	 * when it ends. Fade-out removes the fragment and hides the root when it ends.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in);
		fadeInAnimation.setDuration(250);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (startCallback != null) {
					startCallback.onStart();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsLayoutComplete = true;
				recyclerView.scrollToPosition(0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				//nothing
			}
		});

		fadeOutAnimation= AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_out);
		fadeOutAnimation.setDuration(250);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				//nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				FragmentLogo.this.remove();

				if (rootView != null) {
					rootView.clearAnimation();
					rootView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				//nothing
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// A fragment with no activity returns no view.
		if (getActivity() == null) {
			if (getActivity() != null
					&& getActivity().getFragmentManager() != null
					&& getActivity().getFragmentManager().beginTransaction() != null)
			{
				getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			}

			return null;
		}

		LayoutHelper.getInstance2(getContext());
		logoManager = LogoManager.getInstance(getContext());

		rootView = inflater.inflate(R.layout.fragment_logo, container, false);
		// The root takes focus and starts invisible, so showWithAnimation's visibility check
		// passes and the fade-in runs.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setVisibility(View.INVISIBLE);

		dateTimeLabel = rootView.findViewById(R.id.dateTimeLabel);
		dateTimeLabel.setTypeface(FontLoader.getRegular(getContext()));
		// Touches landing on the label are consumed, so nothing underneath it receives them while
		// it is shown.
		dateTimeLabel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		layoutManager = new GridLayoutManager(getContext(), 2);
		layoutManager.setAutoMeasureEnabled(false);

		// Half the cached screen height minus pixelDepth; for example, 1920 and 160 give 800. The
		// list gets the same height below.
		DisplayHelper.setViewHeight((HtmlHelper.cachedPoint.y / 2) - HtmlHelper.pixelDepth, dateTimeLabel);
		setMode(mode);

		adapter = new LogoAdapter(getContext(), logoManager, off);
		adapter.setSelectListener(indexListener);
		adapter.setOnLogoChangeListener(emptyListener);

		recyclerView = rootView.findViewById(R.id.list);
		// A change duration of zero means item rebinds swap at once rather than cross-fading.
		recyclerView.getItemAnimator().setChangeDuration(0);
		DisplayHelper.setViewHeight((HtmlHelper.cachedPoint.y / 2) - HtmlHelper.pixelDepth, recyclerView);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);

		// The shot date is read from path before the dates are refreshed.
		if (logoManager != null) {
			logoManager.readShotDate(path);
			logoManager.refreshDate();
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showWithAnimation();
	}

	/**
	 * Removes the logo views from their parents and fires actionCallback one last time before
	 * dropping it. It then cancels both fades, recycles the root and saves history, all before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroyView() {
		AppLog.Logger.mark();

		if (logoImage != null && logoImage.getParent() != null) {
			((ViewGroup)logoImage.getParent()).removeView(logoImage);
			logoImage = null;
		}

		if (watermarkContainer != null && watermarkContainer.getParent() != null) {
			((ViewGroup)watermarkContainer.getParent()).removeView(watermarkContainer);
			watermarkContainer = null;
		}

		if (actionCallback != null) {
			actionCallback.onAction();
			actionCallback = null;
		}

		if (fadeInAnimation != null) {
			fadeInAnimation.cancel();
			fadeInAnimation = null;
		}

		if (fadeOutAnimation != null) {
			fadeOutAnimation.cancel();
			fadeOutAnimation = null;
		}

		if (rootView != null) {
			ViewRecycler.recycleView(rootView);
			rootView = null;
		}

		if (logoManager != null) {
			logoManager.saveHistory();
			logoManager = null;
		}

		drawableCallback = null;
		MemoryLogger.logMemory();

		super.onDestroyView();
	}

	public float getRootY() {
		return rootView != null ? rootView.getY() : 0;
	}

	/**
	 * Runs only while the root is not visible, so a second call does not restart the fade.
	 */
	public void showWithAnimation() {

		if (rootView != null && rootView.getVisibility() != View.VISIBLE) {
			rootView.setVisibility(View.VISIBLE);
			rootView.startAnimation(fadeInAnimation);
		}
	}

	/**
	 * Back is always consumed here and starts the fade-out.
	 */
	@Override
	public boolean onBackPressed() {
		hideWithAnimation();
		return true;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			hideWithAnimation();
		} else {
			showWithAnimation();
		}
	}

	/**
	 * actionCallback fires on every call, even when the overlay is already hidden. The fade-out,
	 * and with it the removal, starts only from the visible state.
	 */
	public void hideWithAnimation() {

		if (actionCallback != null) {
			actionCallback.onAction();
		}

		if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
			rootView.startAnimation(fadeOutAnimation);
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_logo;
	}

	@Override
	protected void init() {

	}

	@Override
	protected void findViews(View v) {

	}

	@Override
	public void onClickRipple(View v) {
		onClickView(v);
	}

	public enum DisableReason {
		DISABLE_OFF, DISABLE_ALREADY_ATTACHED
	}

	/**
	 * In the code shown, logoImage and watermarkContainer are only read and cleared in
	 * onDestroyView.
	 */
	private ImageView logoImage;

	private ConstraintLayout watermarkContainer;
}
