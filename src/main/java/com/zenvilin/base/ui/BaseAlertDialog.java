/*
 * Base dialog that picks its layout from a subclass hook or the alert type, fills in a title, a
 * message and two buttons, and animates the ly_dialog panel in and out. The setters must run
 * before the dialog is first shown, because onCreate reads the stored text, layout and type once,
 * when it inflates the view. Each focus gain shows the root and plays the enter animation. dismiss
 * plays the exit animation and closes the window only when it ends. mIsBlocking stops button
 * clicks from reaching the DialogResultListener while animations run, and mIsDismissStart stops
 * dismiss from restarting the exit animation once it has begun.
 */
package com.zenvilin.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.base.R;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.FontLoader;

/**
 * 모든 Dialog UI는 해당 다이얼로그를 상속 받도록 한다
 */
public class BaseAlertDialog extends Dialog implements View.OnClickListener, RippleClickListener {


    /**
     * Receives button outcomes from onClickView. Clicks never dismiss the dialog on their own, so
     * the listener decides whether to call dismiss, using the dialog passed in.
     */
    public interface DialogResultListener {
        public void onResultPositive(BaseAlertDialog dialog);
        public void onResultNegative(BaseAlertDialog dialog);
    }

    /**
     * Called from the exit animation in dismiss: onDismissStart when it begins, and onDismissEnd
     * after the window has closed. Neither is called when the layout has no ly_dialog panel,
     * because the dialog then closes without animating.
     */
    public interface DialogAnimationListener {
        public void onDismissEnd();
        public void onDismissStart();
    }

    /**
     * Chooses the layout and the resize pass. USER_INPUT uses the built-in input layout and
     * resizeUserInput; CUSTOM uses the layout from setLayoutView and resizeCustomResizeLayout.
     */
    public enum AlertType {
        USER_INPUT,
        CUSTOM
    }


    protected TextView tv_title;
    protected TextView tv_msg;
    protected ImageView iv_caution;
    protected DisplayHelper mDisHelper;
    protected DialogResultListener mOnDialogResult;
    protected DialogAnimationListener mOnDialogAnimationListener;
    protected AlertType mAlertType =  AlertType.USER_INPUT;
    /**
     * Outer container. onCreate hides it and each focus gain shows it again. It is also passed to
     * resizeCustomResizeLayout for CUSTOM dialogs.
     */
    protected ViewGroup ly_dialog_root = null;
    /**
     * The animated panel. If the layout has no ly_dialog view, neither the enter nor the exit
     * animation runs.
     */
    protected ViewGroup ly_dialog = null;
    protected int mCautionIconID = -1;
    /**
     * Null means onInitLayout falls back to the shared dialog_button_posi or dialog_button_nega
     * string.
     */
    protected String mButtonTxtPosi = null;
    protected String mButtonTxtNega = null;
    protected int mPosiBackground = -1;
    protected int mRippleColor = 0xff77cdc9;
    protected String mContent;
    protected String mTitle;
    protected Spanned mSpannedTitle;
    protected Spanned mSpannedContent;
    protected View btn_posi;
    protected View btn_nega;
    /**
     * Set when the exit animation starts and cleared when it ends. dismiss returns early in
     * between.
     */
    protected boolean mIsDismissStart = false;
    /**
     * Set when either animation starts and cleared only when the enter animation ends, so after an
     * exit animation begins, clicks stay ignored.
     */
    protected boolean mIsBlocking = false;
    private int mEnterAnim = R.anim.content_noti_dialog_slide_up;
    private int mExitAnim = R.anim.slide_down;
    /**
     * -1 means no custom layout. onCreate overwrites it with whatever id getLayoutRes resolved.
     */
    private int mLayoutResourceID = -1;

    @LayoutRes
    private int getLayoutRes() {
        // Any subclass layout other than -1 takes precedence over the alert type.
        int layoutResID =  getChideLayoutRes();
        if (getChideLayoutRes() != -1) {
            return layoutResID;
        }

        switch (mAlertType) {
            case USER_INPUT:
                layoutResID = R.layout.custom_dialog_user_input;
                break;
            case CUSTOM:
                if (mLayoutResourceID == -1) {
                    AppLog.Logger.d("HJ","Need Layout resource");
                    // This runs before the content view is set, so ly_dialog is still null and
                    // dismiss closes the window at once, without animation.
                    dismiss();
                } else {
                    layoutResID = mLayoutResourceID;
                }
                break;
        }
        return layoutResID;
    }

    /**
     * Subclass hook for a fixed layout. Returning -1 hands the choice back to the alert type.
     */
    protected int getChideLayoutRes() {
        throw null;
    }

    /**
     * Called from resizeLayout for CUSTOM dialogs, after onInitLayout has bound the views. It
     * receives ly_dialog_root, which is null when the layout lacks that id. Empty by default.
     */
    protected void resizeCustomResizeLayout(View rootView) {

    }


    /**
     * Each constructor stores a String or a Spanned form of the title and content. onInitLayout
     * prefers the String form when both are set, and hides the message view when neither content
     * form is given.
     */
    public BaseAlertDialog(@NonNull Context context, Spanned title, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        this.mSpannedTitle = title;
        mOnDialogResult = listener;
    }

    public BaseAlertDialog(@NonNull Context context, Spanned title, Spanned content, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        this.mSpannedTitle = title;
        this.mSpannedContent = content;
        mOnDialogResult = listener;
    }

    public BaseAlertDialog(@NonNull Context context, Spanned title, String content, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        this.mSpannedTitle = title;
        this.mContent = content;
        mOnDialogResult = listener;
    }

    public BaseAlertDialog(@NonNull Context context, String title, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        this.mTitle = title;
        mOnDialogResult = listener;
    }

    public BaseAlertDialog(@NonNull Context context, String title, Spanned content, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        this.mTitle = title;
        this.mSpannedContent = content;
        mOnDialogResult = listener;
    }

    public BaseAlertDialog(@NonNull Context context, String title, String content, DialogResultListener listener) {
        super(context, R.style.CustomAlertDialog);
        this.mTitle = title;
        this.mContent = content;
        mOnDialogResult = listener;
    }

    /**
     * Title, content and listener stay unset, so tv_title keeps its layout text and tv_msg is
     * hidden unless a subclass fills them.
     */
    public BaseAlertDialog(@NonNull Context context) {
        super(context, R.style.CustomAlertDialog);
    }

    public BaseAlertDialog setCustomType(String type) {
        return this;
    }

    public BaseAlertDialog setDialogType(AlertType type) {
        mAlertType = type;
        return this;
    }

     /**
      * Read only when the type is CUSTOM and getChideLayoutRes returns -1, and it must be set
      * before the dialog is created.
      */
     public BaseAlertDialog setLayoutView(@LayoutRes int layoutResourceID) {
        mLayoutResourceID = layoutResourceID;
        return this;
    }

    public BaseAlertDialog setAlertButtonNega(String text) {
        mButtonTxtNega = text;
        return this;
    }

    /**
     * resId is a string resource, resolved at once through the dialog context. The same holds for
     * the positive overload.
     */
    public BaseAlertDialog setAlertButtonNega(int resId) {
        return setAlertButtonNega(getContext().getString(resId));
    }

    public BaseAlertDialog setAlertButtonPosi(String text) {
        mButtonTxtPosi = text;
        return this;
    }

    public BaseAlertDialog setAlertButtonPosi(int resId) {
        return setAlertButtonPosi(getContext().getString(resId));
    }

    public void setOnDialogResult(DialogResultListener mOnDialogResult) {
        this.mOnDialogResult = mOnDialogResult;
    }

    public void setOnDialogAnimationListener(DialogAnimationListener mOnDialogAnimationListener) {
        this.mOnDialogAnimationListener = mOnDialogAnimationListener;
    }

    public void setCautionIcon(int resId) {
        mCautionIconID = resId;
    }

    /**
     * Greys out and disables the negative button and removes its listener, which leaves only the
     * positive choice. Before onCreate has found btn_nega this does nothing, because the field is
     * still null.
     */
    public void setBlockOverwrite() {
        if (btn_nega != null)
        {
            if (btn_nega instanceof TextView) {
                ((TextView) btn_nega).setTextColor(Color.parseColor("#e7e7e7"));
            }
            btn_nega.setEnabled(false);
            btn_nega.setOnClickListener(null);
        }

    }
    /**
     * Both are animation resource ids. They are reloaded on every focus gain and every animated
     * dismiss, so a change takes effect on the next one.
     */
    public void setDefaultAnim(int enter, int exit) {
        mEnterAnim = enter;
        mExitAnim = exit;
    }



    /**
     * true goes through the animated dismiss(). false closes the window straight away, skipping
     * the exit animation and the DialogAnimationListener callbacks.
     */
    public void dismiss(boolean delay) {
        if (delay) {
            dismiss();
        } else {
            super.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Stops a second exit animation from starting while one is already running.
        if (mIsDismissStart) {
            return;
        }
        // With no ly_dialog view, dismiss() closes at once with no animation.
        if (ly_dialog != null) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), mExitAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Both flags are set here rather than on the dismiss call, so a second dismiss
                    // made before the animation starts is not blocked.
                    mIsDismissStart = true;
                    mIsBlocking = true;
                    if (mOnDialogAnimationListener != null) {
                        mOnDialogAnimationListener.onDismissStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Both views are hidden before closing so that, if the dialog is shown again,
                    // they stay invisible until the next focus gain reveals and animates them.
                    if (ly_dialog != null) {
                        ly_dialog.setVisibility(View.INVISIBLE);
                    }
                    mIsDismissStart = false;
                    if (ly_dialog_root != null) {
                        ly_dialog_root.setVisibility(View.INVISIBLE);
                    }

                    // The qualified call reaches Dialog.dismiss. A plain dismiss() here would
                    // re-enter this override and, with mIsDismissStart already cleared, start a
                    // new exit animation.
                    BaseAlertDialog.super.dismiss();
                    if (mOnDialogAnimationListener != null) {
                        mOnDialogAnimationListener.onDismissEnd();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            ly_dialog.startAnimation(anim);
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, not only the first, so the enter animation replays whenever
        // the window regains focus.
        if (hasFocus) {
            if (ly_dialog_root != null ) {
                // The root appears at once, but the panel stays invisible until its animation
                // starts, so it is never drawn in its resting position first.
                ly_dialog_root.setVisibility(View.VISIBLE);
            }
            if (ly_dialog != null) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), mEnterAnim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (ly_dialog != null) {
                            ly_dialog.setVisibility(View.VISIBLE);
                        }
                        mIsBlocking = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mIsBlocking = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ly_dialog.startAnimation(anim);
            }
        }
    }

    /**
     * Hook called after the root and panel are found and hidden, and before onInitLayout binds the
     * standard views.
     */
    protected void onCreatedView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while inflating or binding is logged and swallowed. The dialog keeps
        // whatever views were set up before the exception.
        try {
            // Stored back so the log in the catch block names the layout that was actually
            // resolved.
            mLayoutResourceID = getLayoutRes();
            setContentView(mLayoutResourceID);

            mDisHelper = DisplayHelper.getInstance(getContext());

            ly_dialog_root = findViewById(R.id.ly_dialog_root);
            if (ly_dialog_root != null) {
                // Hidden until the window gains focus. onWindowFocusChanged then reveals the root
                // and animates the panel in.
                ly_dialog_root.setVisibility(View.INVISIBLE);
            }

            ly_dialog = (ViewGroup) findViewById(R.id.ly_dialog);
            if (ly_dialog != null) {
                ly_dialog.setVisibility(View.INVISIBLE);
            }

            onCreatedView();

            onInitLayout();
                /*
                유저 디스플레이 크기를 적용한다.
                 */
            resizeLayout();
        } catch (Exception e) {
            AppLog.Logger.d("Jack", "Exception layout : " + mLayoutResourceID + " cause by " + e.toString());
            e.printStackTrace();
        }
    }


    protected void onInitLayout() {
        // Sizes the dummy_softkey spacer to the navigation bar height. With a ConstraintLayout
        // root, a height of 0 is skipped and the spacer keeps its layout height. Any other root,
        // or no root, gets navH even when it is 0.
        if (getContext() != null) {
            if (ly_dialog_root == null) {
                DisplayHelper.setViewHeight(DisplayHelper.getInstance(getContext()).getNavBarHeight(), findViewById(R.id.dummy_softkey));
            } else {
                int navH = DisplayHelper.getInstance(getContext()).getNavBarHeight();
                if (ly_dialog_root instanceof ConstraintLayout){
                    if (navH > 0) {
                        DisplayHelper.setViewHeight(navH, findViewById(R.id.dummy_softkey));
                    }
                } else {
                    DisplayHelper.setViewHeight(navH, findViewById(R.id.dummy_softkey));
                }
            }
        }

        tv_title = findViewById(R.id.tv_title);
        if (tv_title != null) {
            // A String title takes precedence over a Spanned one. With neither set, the layout's
            // own text stays.
            if (mTitle != null) {
                tv_title.setText(mTitle);
            } else if (mSpannedTitle != null){
                tv_title.setText(mSpannedTitle);
            }
        }

        tv_msg = findViewById(R.id.tv_msg);

        if (tv_msg != null) {
            if (mContent != null) {
                tv_msg.setText(mContent);
            } else if (mSpannedContent != null) {
                tv_msg.setText(mSpannedContent);
            } else {
                // With no content at all, the message view is removed from the layout instead of
                // leaving an empty gap.
                tv_msg.setVisibility(View.GONE);
            }
        }

        iv_caution = findViewById(R.id.iv_caution);

        // Non-TextView buttons only get the click listener. TextView buttons also get the stored
        // text or the default string.
        btn_posi = findViewById(R.id.btn_posi);
        if (btn_posi != null) {
            if (btn_posi instanceof TextView) {
                if (mButtonTxtPosi != null) {
                    ((TextView) btn_posi).setText(mButtonTxtPosi);
                } else {
                    ((TextView) btn_posi).setText(getContext().getString(R.string.dialog_button_posi));
                }
                btn_posi.setOnClickListener(this);
            } else {
                btn_posi.setOnClickListener(this);
            }
        }

        // The negative button gets the same treatment: its stored text, or the default string, and
        // the click listener.
        btn_nega = findViewById(R.id.btn_nega);
        if (btn_nega != null) {
            if (btn_posi instanceof TextView) {
                if (mButtonTxtNega != null) {
                    ((TextView) btn_nega).setText(mButtonTxtNega);
                } else {
                    ((TextView) btn_nega).setText(getContext().getString(R.string.dialog_button_nega));
                }

                btn_nega.setOnClickListener(this);
            } else {
                btn_nega.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        onClickView(v);
    }

    @Override
    public void onClickRipple(@NonNull View v) {
        onClickView(v);
    }

    private void onClickView(@Nullable View v) {
        if (v != null) {
            if (mOnDialogResult != null &&  !mIsBlocking) {

                // Matched by identity against the bound buttons. Clicks from any other view, or
                // with no listener set, are ignored.
                if (v == btn_posi) {
                    mOnDialogResult.onResultPositive(this);
                } else if (v == btn_nega) {
                    mOnDialogResult.onResultNegative(this);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Runs last in onCreate, after every view is bound, so each resize pass works on the final
     * views.
     */
    protected void resizeLayout() {
        switch (mAlertType) {
            case USER_INPUT:
                resizeUserInput();
                break;
            case CUSTOM:
                resizeCustomResizeLayout(ly_dialog_root);
                break;
        }
    }

    private void resizeUserInput() {
        // Applies the regular font and the dimension-based text sizes to the title and message,
        // and to each button that is a TextView.
        mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.custom_dialog_user_input_title_text_size, tv_title);
        mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.custom_dialog_user_input_message_text_size, tv_msg);
        if (btn_nega != null &&  btn_nega instanceof TextView ) {
            mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, (TextView) btn_nega);
        }
        if (btn_posi != null && btn_posi  instanceof TextView) {
            mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, (TextView) btn_posi);
        }

        // Margins are rewritten only when DisplayHelper reports a scaled display; otherwise the
        // XML values stand. This branch expects ly_dialog, ly_dialog_content_wrapper and
        // iv_caution to exist and to have margin layout params.
        if (mDisHelper.isScaled()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ly_dialog.getLayoutParams();
            params.bottomMargin = getSize(R.dimen.custom_dialog_user_input_margin_bottom);
            params.leftMargin = params.rightMargin = getSize(R.dimen.custom_dialog_user_input_margin_lr);
            ly_dialog.setLayoutParams(params);

            LinearLayout ly_dialog_content_wrapper = ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
            params = (ViewGroup.MarginLayoutParams)  ly_dialog_content_wrapper.getLayoutParams();
            params.topMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            params.leftMargin = params.rightMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            ly_dialog_content_wrapper.setLayoutParams(params);


            params = (ViewGroup.MarginLayoutParams) iv_caution.getLayoutParams();
            params.bottomMargin = getSize(R.dimen.custom_dialog_user_input_icon_margin_bottom);
            iv_caution.setLayoutParams(params);

            if (tv_title != null) {
                params = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
                params.bottomMargin = getSize(R.dimen.custom_dialog_user_input_title_margin_bottom);
                tv_title.setLayoutParams(params);
            }
        }
    }

    protected int getSize(@DimenRes int defReSizeValue) {
        // Converts the dimension resource to pixels through DisplayHelper, and the int cast
        // truncates toward zero: 12.7 px becomes 12.
        return (int) mDisHelper.convertDimenToPx(defReSizeValue);
    }

    public void setPosiBackground(int mPosiBackground) {
        this.mPosiBackground = mPosiBackground;
    }


    public void setRippleColor(int rippleColor) {
        this.mRippleColor = rippleColor;
    }
}
