/*
 * An alert dialog that adds custom variants, chosen through CustomType, each with its own child
 * layout, fonts and spacing. The overridden hooks getChideLayoutRes, onCreatedView and
 * resizeLayout act only when mAlertType is CUSTOM, and then branch on mCustomType. The flag set by
 * the two-argument constructor picks which face-failure message is shown. Two more overrides
 * change how the dialog closes: one for the back key and one that closes the face-detect variant
 * on touch.
 */
package com.zenvilin.album.camera.ui;

import com.zenvilin.album.camera.R;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.text.ColoredText;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.FontLoader;

public class NaturalDialog extends BaseAlertDialog {

    /**
     * Starts as CUSTOM, which has no case in either switch below, so it gets no child layout and
     * no extra sizing.
     */
    protected CustomType mCustomType = CustomType.CUSTOM;

    private boolean mIsAutoBeauty = false;

    /**
     * When false, the default, a back press with a listener set reports a negative result in place
     * of the base back-key handling.
     */
    private boolean isSkipNegative = false;


    @Override
    protected void onInitLayout() {
        super.onInitLayout();
        // Runs after the base init and only when the context and root view exist; layout_root is
        // then given a height of 0.
        if (getContext() != null && ly_dialog_root != null) {
            View dialogLayout = findViewById(R.id.layout_root);
            DisplayHelper.setViewHeight(0, dialogLayout);
        }
    }

    @Override
    public BaseAlertDialog setCustomType(String type) {
        // valueOf needs an exact constant name: "candy_induce" would throw
        // IllegalArgumentException. The super call is then skipped and mCustomType keeps its old
        // value.
        mCustomType = CustomType.valueOf(type);
        return super.setCustomType(type);
    }

    public void setSkipNegative(boolean skip) {
        isSkipNegative = skip;
    }

    @Override
    public void onBackPressed() {
        // This branch does not call super.onBackPressed(), so what happens next is left to the
        // listener's onResultNegative.
        if (!isSkipNegative && mOnDialogResult != null) mOnDialogResult.onResultNegative(this);
        else super.onBackPressed();
    }

    public NaturalDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreatedView() {
        super.onCreatedView();

        // Only the face-detect variant is styled here; every other case keeps the base view as
        // built.
        if(mAlertType == AlertType.CUSTOM && mCustomType == CustomType.FACE_DETECT_FAILED) {
            mCautionIconID = R.drawable.vector_caution_red;


            if (ly_dialog != null) {
                ly_dialog.getLayoutParams().height = HtmlHelper.pixelHeight + HtmlHelper.pixelDepth;
            }

            Spanned spanned = null;
            // mIsAutoBeauty is set only by the two-argument constructor, so the other constructors
            // always show msg_face_detect_failed.
            if (mIsAutoBeauty) {
                spanned = ColoredText.getSpannedString(getContext(), R.string.msg_beauty_face_failed,
                        null);
            } else {
                spanned = ColoredText.getSpannedString(getContext(), R.string.msg_face_detect_failed,
                        null);
            }
            TextView msg = (TextView) ly_dialog.findViewById(R.id.text_msg);
            msg.setText(spanned, TextView.BufferType.SPANNABLE);
            mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.SP_UI_018, msg);

            // On scaled displays the same DP_LAY_040 padding goes on all four sides.
            if (mDisHelper.isScaled()) {
                int padding = (int) mDisHelper.convertDimenToPx(R.dimen.DP_LAY_040);
                ly_dialog.setPadding(padding, padding, padding, padding);
            }
        }
    }

    @Override
    protected int getChideLayoutRes() {

        // Returns -1 when the dialog is not CUSTOM or the variant has no layout of its own, so
        // only CANDY_INDUCE and FACE_DETECT_FAILED pick a layout.
        if(mAlertType == AlertType.CUSTOM) {

            switch (mCustomType) {
                case CANDY_INDUCE:
                    return R.layout.item_dialog_title_msg;

                case FACE_DETECT_FAILED:
                    return R.layout.item_dialog_desc_img;

                default:
                    return -1;
            }

        }
        else return -1;
    }

    @Override
    protected void resizeLayout() {
        super.resizeLayout();

        // Dialogs that are not CUSTOM get only the base sizing.
        if(mAlertType != AlertType.CUSTOM) return;

        switch (mCustomType) {

            case CANDY_INDUCE:
                resizeCandyInduce();
                break;
            case FACE_DETECT_FAILED:
                resizeFaceDetectFailed();
                break;
        }
    }

    private void resizeCandyInduce() {

        // Font setting
        mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.SP_UI_019, tv_title);
        mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.SP_UI_017, tv_msg);

        // The buttons may not be TextViews, so each gets the font only after an instanceof check.
        if (btn_nega != null && btn_nega instanceof TextView)
        mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.SP_UI_022, (TextView) btn_nega);

        if (btn_posi != null && btn_posi instanceof TextView)
            mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.SP_UI_022, (TextView) btn_posi);

        // Fonts are applied at every scale, but the margins below are changed only on scaled
        // displays.
        if(!mDisHelper.isScaled()) return;

        LinearLayout containText = (LinearLayout) ly_dialog.findViewById(R.id.lay_message);
        // lay_message may be missing from the inflated layout, so its margins are set only when it
        // is found.
        if (containText != null) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) containText.getLayoutParams();
            p.topMargin = getSize(R.dimen.DP_LAY_049);
            p.leftMargin = getSize(R.dimen.DP_LAY_048);
            p.rightMargin = getSize(R.dimen.DP_LAY_048);
            p.bottomMargin = getSize(R.dimen.DP_LAY_036);
            containText.setLayoutParams(p);
        }

        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) iv_caution.getLayoutParams();
        p.bottomMargin = getSize(R.dimen.DP_LAY_031);
        iv_caution.setLayoutParams(p);

        ViewGroup.MarginLayoutParams p2 = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
        p2.bottomMargin = getSize(R.dimen.DP_LAY_037);
        tv_title.setLayoutParams(p2);
    }

    private void resizeFaceDetectFailed() {

    }

    /**
     * Use this constructor with true to show the beauty-failure text in the face-detect variant.
     */
    public NaturalDialog(Context context, boolean isAutoBeauty) {
        super(context);
        mIsAutoBeauty = isAutoBeauty;
    }

    public NaturalDialog(Context context, String title, String message, DialogResultListener listener) {
        super(context, title, message, listener);
    }

    public NaturalDialog(Context context, String title, Spanned message, DialogResultListener listener) {
        super(context, title, message, listener);
    }

    public NaturalDialog(Context context, Spanned title, String message, DialogResultListener listener) {
        super(context, title, message, listener);
    }

    public NaturalDialog(Context context, Spanned title, Spanned message, DialogResultListener listener) {
        super(context, title, message, listener);
    }
    public NaturalDialog(Context context, Spanned message, DialogResultListener listener) {
        super(context, message, listener);
    }
    public NaturalDialog(Context context, String message, DialogResultListener listener) {
        super(context, message, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For the face-detect variant any touch that reaches the dialog closes it before the base
        // handler runs. Other variants pass the event on unchanged.
        if(mAlertType == AlertType.CUSTOM && mCustomType == CustomType.FACE_DETECT_FAILED) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }

    /**
     * The constant names are the exact strings that setCustomType accepts.
     */
    public enum CustomType {
        CUSTOM,
        CANDY_INDUCE,
        FACE_DETECT_FAILED,
    }

}
