/*
 * Runs a crop screen that shows a bitmap in a crop view under a scrollable bar of aspect-ratio
 * tabs. newInstance stores the bitmap, and layoutViews later finds the crop view, builds the bar
 * and loads the bitmap. Each tab tap goes through onClickView, which switches the crop view
 * between free and fixed mode and sets a ratio, then hands off to updateRatioSelection to dim or
 * highlight the labels. For five of the tabs, a repeated tap flips between a ratio and its
 * transpose, tracked in boolean flags. applyEffect hands the current crop to the crop view as an
 * RxJava Single, and releaseResources recycles the view tree.
 */
package com.zenvilin.album.camera.edit;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.ui.CropImageView;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.ScaleRelativeLayout;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

import io.reactivex.Single;

public class FragmentCrop extends JPBeautyFragment {

    private TextView labelFree;
    private TextView label4to3;
    private TextView labelSquare;
    private TextView label3to2;
    private TextView label16to9;
    private TextView label6to7;
    private TextView labelSquareAlt;
    private TextView label4to5;
    private TextView label19to10;
    private TextView label300to111;
    private TextView label5to4;
    private TextView label6to7Alt;
    private ScaleRelativeLayout tabFree;
    private ScaleRelativeLayout tab4to3;
    private ScaleRelativeLayout tabSquare;
    private ScaleRelativeLayout tab3to2;
    private ScaleRelativeLayout tab16to9;
    private ScaleRelativeLayout tab6to7;
    private ScaleRelativeLayout tabSquareAlt;
    private ScaleRelativeLayout tab4to5;
    private ScaleRelativeLayout tab19to10;
    private ScaleRelativeLayout tab300to111;
    private ScaleRelativeLayout tab5to4;
    private ScaleRelativeLayout tab6to7Alt;

    private Bitmap sourceBitmap;
    private CropImageView cropView;

    private ImageView previewImage;

    /**
     * Each flag is true while its tab shows its first orientation, so the next tap on that tab
     * flips to the transposed ratio. ratio7to6Selected belongs to label6to7Alt.
     */
    private boolean ratio16to9Selected;
    private boolean ratio3to2Selected;
    private boolean ratio7to6Selected;
    private boolean ratio5to4Selected;
    private boolean ratio4to3Selected;

    /**
     * The bitmap is only stored here; nothing reads it until layoutViews passes it to the crop
     * view.
     */
    public static FragmentCrop newInstance(Bitmap bitmap) {

        FragmentCrop fragment = new FragmentCrop();
        fragment.setSourceBitmap(bitmap);

        return fragment;
    }

    /**
     * Sizes the bar and wires every tab to this fragment as its click listener. It finishes by
     * selecting the free tab, so cropView must already be assigned before this runs.
     */
    private void setupViews() {

        // The bar container and its scroll view both get the height HtmlHelper.pixelHeight.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        layoutParams.height = HtmlHelper.pixelHeight;
        container.setLayoutParams(layoutParams);

        CustomHorizontalScrollView scrollView = container.findViewById(R.id.custom_scroll_view);
        layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.height = HtmlHelper.pixelHeight;
        scrollView.setLayoutParams(layoutParams);

        tabFree = scrollView.findViewById(R.id.btn_free);
        tabFree.setOnClickListener(this);

        tabSquare = scrollView.findViewById(R.id.btn_square);
        tabSquare.setOnClickListener(this);

        tab6to7 = scrollView.findViewById(R.id.btn_6_7);
        tab6to7.setOnClickListener(this);

        tabSquareAlt = scrollView.findViewById(R.id.btn_square_1);
        tabSquareAlt.setOnClickListener(this);

        tab4to5 = scrollView.findViewById(R.id.btn_4_5);
        tab4to5.setOnClickListener(this);

        tab19to10 = scrollView.findViewById(R.id.btn_19_10);
        tab19to10.setOnClickListener(this);

        tab300to111 = scrollView.findViewById(R.id.btn_300_111);
        tab300to111.setOnClickListener(this);

        tab16to9 = scrollView.findViewById(R.id.btn_16_9);
        tab16to9.setOnClickListener(this);

        tab3to2 = scrollView.findViewById(R.id.btn_3_2);
        tab3to2.setOnClickListener(this);

        tab4to3 = scrollView.findViewById(R.id.btn_4_3);
        tab4to3.setOnClickListener(this);

        tab5to4 = scrollView.findViewById(R.id.btn_5_4);
        tab5to4.setOnClickListener(this);

        tab6to7Alt = scrollView.findViewById(R.id.btn_7_6);
        tab6to7Alt.setOnClickListener(this);

        labelFree = scrollView.findViewById(R.id.text_free);
        labelSquare = scrollView.findViewById(R.id.text_1_2);
        label6to7 = scrollView.findViewById(R.id.text_6_7);
        labelSquareAlt = scrollView.findViewById(R.id.text_1_1);
        label4to5 = scrollView.findViewById(R.id.text_4_5);
        label19to10 = scrollView.findViewById(R.id.text_19_10);
        label300to111 = scrollView.findViewById(R.id.text_300_111);
        label16to9 = scrollView.findViewById(R.id.text_16_9);
        label3to2 = scrollView.findViewById(R.id.text_3_2);
        label4to3 = scrollView.findViewById(R.id.text_4_3);
        label5to4 = scrollView.findViewById(R.id.text_5_4);
        label6to7Alt = scrollView.findViewById(R.id.text_7_6);

        layoutHelper.applyPadding(0, LayoutHelper.PaddingMode.NONE, -2.0f, labelFree, labelSquare,
                label6to7, labelSquareAlt, label4to5, label19to10, label300to111,
                label16to9, label3to2, label4to3, label5to4, label6to7Alt);

        // If cachedPoint.x is 1080, widthOneFive is about 196.36, paddingDp is 49, and the first
        // tab group gets width (int)(196.36 + 147.36 / 5) = 225. widthOneFiveSix is about 116.13,
        // so the second group gets (int)(116.13 + (116.13 - 29) / 5) = 133.
        float widthOneFive = HtmlHelper.cachedPoint.x / 5.5f;
        float widthOneFiveSix = HtmlHelper.cachedPoint.x / 9.3f;
        int paddingDp;
        paddingDp = (int) (widthOneFive / 4.0f);
        int margin = (int) ((widthOneFive + (widthOneFive - paddingDp) / 5.0f));
        // Four tabs take the wider width and the other eight take the narrower one computed below.
        DisplayHelper.setViewWidthAll(margin, tabFree, tabSquare, tab6to7,
                tab300to111);
        margin = (int) ((widthOneFiveSix + (widthOneFiveSix - (int) (widthOneFiveSix / 4.0f)) / 5.0f));
        DisplayHelper.setViewWidthAll(margin, tabSquareAlt,
                tab19to10, tab4to5, tab16to9, tab3to2, tab4to3, tab5to4,
                tab6to7Alt);

        DisplayHelper.setViewWidthAll((int) layoutHelper.getScaledDimension(R.dimen.crop_bar_outer_panel_left_padding),
                container.findViewById(R.id.crop_bar_outer_panel_left), container.findViewById(R.id.crop_bar_outer_panel_right));

        int textBottomMargin = (int) layoutHelper.getScaledDimension(R.dimen.crop_bar_tab_label_margin_bottom);
        float textSize = layoutHelper.convertDimenToPx(R.dimen.crop_bar_tab_label_text_size);
        // Only the four TextViews found inside these tabs get the regular font, the pixel text
        // size and the bottom margin. The twelve label fields are styled only through applyPadding
        // above.
        applyLabelStyle(textBottomMargin, textSize, (TextView) tabSquare.findViewById(R.id.tv_square),
                (TextView) tab6to7.findViewById(R.id.tv_6_7),
                (TextView) tab4to5.findViewById(R.id.tv_4_5),
                (TextView) tab300to111.findViewById(R.id.tv_300_111));

        ((CustomHorizontalScrollView) root.findViewById(R.id.custom_scroll_view)).setShowArrow(false);

        previewImage = container.findViewById(R.id.preview_image);
        layoutParams = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        layoutParams.rightMargin = (int) LayoutHelper.getInstance2(getActivity())
                .getScaledDimension(R.dimen.margin_normal);

        // Fades the preview image over 250 ms. It eases to 0.7 alpha when the bar returns to the
        // far left, and to 0 when it scrolls further right from a position above 0. A leftward
        // scroll that stops short of 0, or a scroll starting at 0, leaves the alpha unchanged.
        scrollView.setOnCustomScrollListener(new CustomHorizontalScrollView.OnCustomScrollListener() {
            @Override
            public void onCustomScroll(int l, int t, int oldl, int oldt) {
                if (l == 0) {
                    if (previewImage != null) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(previewImage,
                                View.ALPHA, previewImage.getAlpha(), 0.7f);
                        anim.setDuration(250);
                        anim.start();
                    }
                } else if (oldl > 0 && oldl < l) {
                    if (previewImage != null) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(previewImage,
                                View.ALPHA, previewImage.getAlpha(), 0);
                        anim.setDuration(250);
                        anim.start();
                    }
                }
            }
        });

        View view = root.findViewById(R.id.crop_bar_inner_liner_panel);
        // The right padding reuses paddingDp, which is 49 in the 1080 example, so the last tab can
        // scroll clear of the edge.
        view.setPadding(0, 0, paddingDp, 0);

        // Starts in free mode. This goes through the same guarded click path as a real tap.
        onClickView(tabFree);
    }

    /**
     * Called only on the first-orientation branch of a toggling tab. Choosing free, a square tab
     * or any other non-toggling tab leaves the flags as they were.
     */
    private void resetRatioSelection() {

        ratio16to9Selected = false;
        ratio3to2Selected = false;
        ratio4to3Selected = false;
        ratio5to4Selected = false;
        ratio7to6Selected = false;
    }

    /**
     * Matches `selected` by reference against each label. The match gets alpha 1.0 and every other
     * label 0.4, so a view that matches none dims all twelve. The guideline setting is decided by
     * labelSquare alone: 3 when it is selected, otherwise 2. Toggling labels also set the icon,
     * text and crop ratio, and this runs after onClickView's own setAspectRatio call, so the ratio
     * set here is the one that stays.
     */
    private void updateRatioSelection(View selected) {

        if (selected == labelFree) {
            labelFree.setAlpha(1.0f);
        } else {
            labelFree.setAlpha(0.4f);
        }

        if (selected == labelSquare) {
            labelSquare.setAlpha(1.0f);
            cropView.setGuidelines(3);
        } else {
            labelSquare.setAlpha(0.4f);
            cropView.setGuidelines(2);
        }

        if (selected == label6to7) {
            label6to7.setAlpha(1.0f);
        } else {
            label6to7.setAlpha(0.4f);
        }

        if (selected == labelSquareAlt) {
            labelSquareAlt.setAlpha(1.0f);
        } else {
            labelSquareAlt.setAlpha(0.4f);
        }

        if (selected == label4to5) {
            label4to5.setAlpha(1.0f);
        } else {
            label4to5.setAlpha(0.4f);
        }

        if (selected == label19to10) {
            label19to10.setAlpha(1.0f);
        } else {
            label19to10.setAlpha(0.4f);
        }

        if (selected == label300to111) {
            label300to111.setAlpha(1.0f);
        } else {
            label300to111.setAlpha(0.4f);
        }

        // With the flag clear, a tap resets all flags, sets the flag and applies 160:90 shown as
        // "16 : 9". The next tap finds the flag set, clears it and applies 90:160 shown as "9 :
        // 16". A third tap returns to 16:9.
        if (selected == label16to9) {
            if (ratio16to9Selected) {
                ratio16to9Selected = false;
                label16to9.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_16_9_highlight, 0, 0);
                label16to9.setAlpha(1.0f);
                cropView.setAspectRatio(90, 160);
                label16to9.setText("9 : 16");
            } else {
                resetRatioSelection();
                ratio16to9Selected = true;
                label16to9.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_16_9, 0, 0);
                label16to9.setAlpha(1.0f);
                cropView.setAspectRatio(160, 90);
                label16to9.setText("16 : 9");
            }
        } else {
            label16to9.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ratio_9_16, 0, 0);
            label16to9.setAlpha(0.4f);
            label16to9.setText("16 : 9");
        }

        if (selected == label3to2) {
            if (ratio3to2Selected) {
                ratio3to2Selected = false;
                label3to2.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_3_2_highlight, 0, 0);
                label3to2.setAlpha(1.0f);
                cropView.setAspectRatio(20, 30);
                label3to2.setText("2 : 3");
            } else {
                resetRatioSelection();
                ratio3to2Selected = true;
                label3to2.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_3_2, 0, 0);
                label3to2.setAlpha(1.0f);
                cropView.setAspectRatio(30, 20);
                label3to2.setText("3 : 2");
            }
        } else {
            label3to2.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ratio_2_3, 0, 0);
            label3to2.setAlpha(0.4f);
            label3to2.setText("3 : 2");
        }

        if (selected == label4to3) {
            if (ratio4to3Selected) {
                ratio4to3Selected = false;
                label4to3.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_3_4_highlight, 0, 0);
                label4to3.setAlpha(1.0f);
                cropView.setAspectRatio(30, 40);
                label4to3.setText("3 : 4");
            } else {
                resetRatioSelection();
                ratio4to3Selected = true;
                label4to3.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_4_3, 0, 0);
                label4to3.setAlpha(1.0f);
                cropView.setAspectRatio(40, 30);
                label4to3.setText("4 : 3");
            }
        } else {
            label4to3.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ratio_3_4, 0, 0);
            label4to3.setAlpha(0.4f);
            label4to3.setText("4 : 3");
        }

        // Same toggle as 16:9. The first tap applies 40:50 shown as "4 : 5", and the second
        // applies 50:40 shown as "5 : 4".
        if (selected == label5to4) {
            if (ratio5to4Selected) {
                ratio5to4Selected = false;
                label5to4.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_4_5_highlight, 0, 0);
                label5to4.setAlpha(1.0f);
                cropView.setAspectRatio(50, 40);
                label5to4.setText("5 : 4");
            } else {
                resetRatioSelection();
                ratio5to4Selected = true;
                label5to4.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_5_4, 0, 0);
                label5to4.setAlpha(1.0f);
                cropView.setAspectRatio(40, 50);
                label5to4.setText("4 : 5");
            }
        } else {
            label5to4.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ratio_4_5, 0, 0);
            label5to4.setAlpha(0.4f);
            label5to4.setText("4 : 5");
        }

        // The first tap applies 60:70 shown as "6 : 7", and the second applies 70:60 shown as "7 :
        // 6".
        if (selected == label6to7Alt) {
            if (ratio7to6Selected) {
                ratio7to6Selected = false;
                label6to7Alt.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_6_7_highlight, 0, 0);
                label6to7Alt.setAlpha(1.0f);
                cropView.setAspectRatio(70, 60);
                label6to7Alt.setText("7 : 6");
            } else {
                resetRatioSelection();
                ratio7to6Selected = true;
                label6to7Alt.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ratio_7_6, 0, 0);
                label6to7Alt.setAlpha(1.0f);
                cropView.setAspectRatio(60, 70);
                label6to7Alt.setText("6 : 7");
            }
        } else {
            label6to7Alt.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ratio_7_6_highlight, 0, 0);
            label6to7Alt.setAlpha(0.4f);
            label6to7Alt.setText("6 : 7");
        }
    }

    @Override
    protected int getLayoutRes() {

        return R.layout.fragment_crop;
    }

    private void setSourceBitmap(Bitmap bitmap) {

        this.sourceBitmap = bitmap;
    }

    /**
     * Each view must have RelativeLayout.LayoutParams, or the cast throws ClassCastException.
     * textSize is applied as raw pixels, not sp.
     */
    private void applyLabelStyle(int textMargin, float textSize, TextView... views) {

        for (TextView view : views) {
            view.setTypeface(FontLoader.getRegular(getContext()));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.bottomMargin = textMargin;
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void setBusy(boolean busy) {

        // no-operation
    }

    /**
     * Recycles the views under root only when root exists, then logs memory use whether or not it
     * did.
     */
    @Override
    protected void releaseResources() {

        if (root != null) {
            ViewRecycler.recycleView(root);
        }
        MemoryLogger.logMemory();
    }

    @Override
    protected void init() {
        // noop
    }

    /**
     * cropView is looked up before setupViews because setupViews ends by selecting the free tab
     * through the crop view. The guideline and free-mode calls after loading the bitmap set the
     * same state as that click. They still hold if onClickView returned early because locked or
     * exiting was set.
     */
    @Override
    protected void layoutViews(View view) {

        cropView = root.findViewById(R.id.crop_view);
        setupViews();
        cropView.setImageBitmap(sourceBitmap, false, false);
        cropView.setGuidelines(2);
        cropView.setFixedAspectRatio(false);

        processing = true;
        Logger.log("end");
    }

    /**
     * Returns null without starting a new crop while the progress bar is visible. Otherwise it
     * shows the bar and asks the crop view for a Single of the cropped src. If the crop view
     * returns null, the bar is hidden again and null is returned. When there is no progress bar,
     * the busy check is skipped entirely.
     */
    public Single<Bitmap> applyEffect(Bitmap src) {

        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        Single<Bitmap> ret = cropView.getCroppedImage(src);

        if (ret != null) {
            return ret;
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return null;
        }
    }

    @Override
    protected void onClickView(View v) {

        // Taps are ignored while locked or exiting, before the superclass sees them.
        if (locked) return;

        if (exiting) return;


        super.onClickView(v);

        buttonsShown = true;

        // Each fixed-ratio case turns fixed mode on and sets a ratio expressed as tenths or
        // hundredths, for example 300:111 or 191:100. Ids not listed here do nothing beyond the
        // superclass handling.
        switch (v.getId()) {
            case R.id.btn_16_9:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(160, 90);
                updateRatioSelection(label16to9);
                break;

            // For this and the 16:9, 4:3, 5:4 and 7:6 cases, updateRatioSelection may apply the
            // transposed ratio afterwards, depending on the toggle flag.
            case R.id.btn_3_2:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(30, 20);
                updateRatioSelection(label3to2);
                break;

            case R.id.btn_4_3:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(40, 30);
                updateRatioSelection(label4to3);
                break;

            case R.id.btn_5_4:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(40, 50);
                updateRatioSelection(label5to4);
                break;

            case R.id.btn_7_6:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(60, 70);
                updateRatioSelection(label6to7Alt);
                break;

            case R.id.btn_square:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(10, 10);
                updateRatioSelection(labelSquare);
                break;

            case R.id.btn_300_111:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(300, 111);
                updateRatioSelection(label300to111);
                break;

            // Free mode only turns off the fixed ratio. The last ratio stays set in the crop view
            // but is not applied while fixed mode is off.
            case R.id.btn_free:
                cropView.setFixedAspectRatio(false);
                updateRatioSelection(labelFree);

                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tab6to7Alt.getLayoutParams();
                }
                break;

            case R.id.btn_19_10:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(191, 100);
                updateRatioSelection(label19to10);
                break;

            // Uses the same 10:10 ratio as btn_square, but a different label is highlighted and
            // the guidelines stay at 2.
            case R.id.btn_square_1:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(10, 10);
                updateRatioSelection(labelSquareAlt);
                break;

            case R.id.btn_4_5:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(40, 50);
                updateRatioSelection(label4to5);
                break;

            case R.id.btn_6_7:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(60, 70);
                updateRatioSelection(label6to7);
                break;
        }
    }
}
