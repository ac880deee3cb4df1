/*
 * Builds bottom bars on Material's BaseTransientBottomBar whose body is a caller-supplied layout
 * or view, with optional message text and up to two action buttons. A factory inflates or takes
 * the content, pairs it with a ContentAnimator that drives the enter and exit motion, zeroes the
 * host view's padding and sets the duration. The setters then fill widgets found by id inside the
 * bar's view and return the same instance, so calls can be chained before showing. They look up
 * R.id.text_message, R.id.button_positive and R.id.button_negative, so the content must contain
 * whichever of those ids the caller uses.
 */
package com.zenvilin.album.camera.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.zenvilin.album.camera.R;

public class CustomSnackbar extends BaseTransientBottomBar<CustomSnackbar>{

    /**
     * Private so instances come only from the factories, which always pair the content with its
     * animator.
     */
    private CustomSnackbar(ViewGroup parent, View content, ContentAnimator contentAnimator) {
        super(parent, content, contentAnimator);
    }

    /**
     * Inflates with attachToRoot false: parent supplies the context and layout params, while the
     * base class adds the content to its own host view. Zero padding on getView() lets the content
     * reach the bar's edges.
     */
    public static CustomSnackbar makeFromLayout(@NonNull int layoutId, @NonNull ViewGroup parent, int duration){
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        final View content = inflater.inflate(layoutId, parent, false);
        ContentAnimator contentAnimator = new ContentAnimator(content);
        CustomSnackbar customSnackbar = new CustomSnackbar(parent, content, contentAnimator);
        customSnackbar.getView().setPadding(0,0,0,0);
        customSnackbar.setDuration(duration);
        return customSnackbar;
    }

    /**
     * Same setup as makeFromLayout, but wraps a view the caller already built, so no layout is
     * inflated.
     */
    public static CustomSnackbar makeFromView(@NonNull View contentView, @NonNull ViewGroup parent, int duration){
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ContentAnimator contentAnimator = new ContentAnimator(contentView);
        final CustomSnackbar customSnackbar = new CustomSnackbar(parent, contentView, contentAnimator);
        customSnackbar.getView().setPadding(0,0,0,0);
        customSnackbar.setDuration(duration);
        return customSnackbar;
    }

    /**
     * Shortcut that uses R.layout.layout_ok as the content.
     */
    public static CustomSnackbar make(@NonNull ViewGroup parent, int duration){
        return makeFromLayout(R.layout.layout_ok, parent, duration);
    }

    /**
     * Wraps the caller's listener so it runs first and the bar dismisses afterwards only when
     * autoDismiss is true. The listener must be non-null or the click throws. A second call
     * replaces the earlier click handler and text.
     */
    public CustomSnackbar setPositiveAction(CharSequence message, boolean autoDismiss, View.OnClickListener listener){
        final Button button = (Button)getView().findViewById(R.id.button_positive);
        button.setText(message);
        button.setVisibility(Button.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if(autoDismiss)
                    dismiss();
            }
        });
        return this;
    }

    /**
     * Mirror of setPositiveAction for the negative button, with the same ordering of callback then
     * optional dismiss.
     */
    public CustomSnackbar setNegativeAction(CharSequence message, boolean autoDismiss, View.OnClickListener listener){
        final Button button = (Button)getView().findViewById(R.id.button_negative);
        button.setText(message);
        button.setVisibility(Button.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if(autoDismiss)
                    dismiss();
            }
        });
        return this;
    }

    /**
     * Only sets the text; the message view's visibility is left as the layout defines it.
     */
    public CustomSnackbar setMessage(CharSequence message){
        final TextView textView=(TextView) getView().findViewById(R.id.text_message);
        textView.setText(message);
        return this;
    }

    // Slides the snackbar content in and out
    private static class ContentAnimator implements ContentViewCallback {
        private View view;
        public ContentAnimator(View view) {
            this.view = view;
        }

        /**
         * Ignores the delay and duration the base class passes in and always animates for a fixed
         * 300 ms.
         */
        @Override
        public void animateContentIn(int delay, int duration) {
            view.animate()
                    .yBy(300).y(0)
                    .setDuration(300)
                    .start();
        }

        /**
         * Also ignores the passed delay and duration and runs for a fixed 300 ms.
         */
        @Override
        public void animateContentOut(int delay, int duration) {
            view.animate()
                    .yBy(view.getTranslationY()).y(0)
                    .setDuration(300)
                    .start();
        }
    }
}
