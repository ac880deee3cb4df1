/*
 * Shows a full-screen translucent popup with one drawable, found by name. It slides up from an
 * offset of HtmlHelper.cachedPoint.y to its place over 500 ms. Back, a tap anywhere on root or a
 * tap on the image slides it back down over 500 ms and dismisses it. Only a tap on the image also
 * calls the listener from setOnClickListener afterwards, with the image view as argument. The
 * context comes from newInstance or setContext rather than fragment arguments, and setResource
 * must be called before the view is created.
 */
package com.zenvilin.album.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.base.config.HtmlHelper;

public class EventDialogYumYum extends DialogFragment {
	private Context mContext;
	private ImageView iv_event;
	private View dummy;
	private View root;
	private View.OnClickListener mListener;
	private String mResourceName = "popup_yumyum";
	/**
	 * Set only by a tap on the image; dismissAnim reads it at the end of the slide to decide
	 * whether mListener runs.
	 */
	private boolean passListener = false;

	public EventDialogYumYum() {
		setStyle( DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_Translucent );
	}

	public static EventDialogYumYum newInstance(@NonNull Context context) {
		EventDialogYumYum dialog = new EventDialogYumYum();
		dialog.setContext( context );
		return dialog;
	}

	public void dismissAnim() {
		// dismiss is requested at the end of the slide, before the listener is called.
		root.animate().translationY( HtmlHelper.cachedPoint.y ).setListener( new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd( animation );
				dismiss();
				if (passListener) {
					if (mListener != null) {
						mListener.onClick( iv_event );
					}
				}
			}
		} ).setDuration( 500 ).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		// A popup re-created by the system has lost the context and listener that only its caller
		// gives, so it closes instead of showing an empty image that ignores taps.
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back presses animate the popup out once its view exists; before that the default back
		// handling applies.
		return new Dialog( getActivity(), getTheme() ) {
			@Override
			public void onBackPressed() {
				if (root != null) {
					dismissAnim();
				} else {
					super.onBackPressed();
				}
			}
		};
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate( R.layout.cropme_dialog_event, container, false );

		iv_event = root.findViewById( R.id.iv_event );

		if (mContext != null) {
			// getIdentifier resolves mResourceName to a drawable id at runtime; with no context,
			// no image is set.
			int resId = mContext.getResources().getIdentifier( mResourceName, "drawable", mContext.getPackageName() );
			iv_event.setImageResource( resId );
		}

		dummy = root.findViewById( R.id.dummy );
		// The spacer's height is taken from CameraConfig.bottomMarginPx each time the view is
		// built.
		dummy.getLayoutParams().height = CameraConfig.bottomMarginPx;
		root.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAnim();
			}
		} );
		iv_event.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passListener = true;
				dismissAnim();
			}
		} );
		return root;

	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			// Makes the dialog window fill the screen in both directions.
			dialog.getWindow().setLayout( width, height );
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated( view, savedInstanceState );
		if (root != null) {
			// The view starts pushed down by HtmlHelper.cachedPoint.y and animates up to its
			// laid-out place.
			root.setTranslationY( HtmlHelper.cachedPoint.y );
			root.animate().translationY( 0 ).setDuration( 500 ).start();
		}

	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	public void setResource(String resourceName) {
		mResourceName = resourceName;
	}

}
