package com.zenvilin.album.camera.edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.filter.CykikFilterEngine;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.album.camera.ui.EditDrawView;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.album.camera.util.MoveGestureDetector;
import com.zenvilin.android.engine.filter.FadeController;
import com.zenvilin.android.engine.filter.FilterPipeline;
import com.zenvilin.android.engine.filter.ShaderFilter;
import com.zenvilin.android.engine.filter.SkinToneFilter;
import com.zenvilin.android.engine.view.GLTextureBase;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.NumberSeekbar;
import com.zenvilin.base.ui.RippleConstraintLayout;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.FontLoader;

import java.util.ArrayList;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;
    private ConstraintLayout beautyLayout;
    private StartPointSeekBar intensitySeekBar;
    private ScaleTextView confirmButton2;
    private FadeController leftTouchBar;
    private FadeController outFocusY;
    private StartPointSeekBar centerSeekBar;
    private EditDrawView drawView;
    private SkinToneFilter bodyEffect;
    private boolean controlsVisible;
    private ConstraintLayout beautyPanel;
    private ScaleTextView labelC;
    private ScaleTextView centerLabel;
    private ScaleTextView labelL;
    private ScaleTextView labelF;
    private ScaleTextView labelM;
    private ScaleTextView labelJ;
    private ConstraintLayout adjustPanel3;
    private TextView statusText2;
    private VideoView videoView;
    private View contentView;
    private ConstraintLayout bannerLayout;
    private ConstraintLayout greetingLayout;
    private ImageSaver imageSaver;
    private CykikFilterEngine filterManager;
    private SharedPreferences prefs;
    private boolean fromAlbum;
    private String currentTag;
    private boolean applyOnSave = true;
    private ConstraintLayout editMenuLayout;
    private ConstraintLayout adjustMenuLayout;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private TextView greetingText;
    private TextView captionText;
    private TextView labelA;
    private TextView labelB;
    private TextView statusText;
    private ConstraintLayout adjustPanel;
    private ConstraintLayout rootView;
    private ConstraintLayout toolPanel;
    private ConstraintLayout menuContainer;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView effectScrollView;
    private CustomHorizontalScrollView toolScroll;
    private View bottomSheet;
    private View overlayView;
    private ConstraintLayout bottomBar;
    private ConstraintLayout adjustPanel2;
    private ImageView previewIcon;
    private ScaleTextView hintText2;
    private ImageView arrowIcon;
    private TextView hintText;
    private ConstraintLayout panel3Layout;
    private ScaleTextView bulgeEyeTab;
    private ConstraintLayout hintLayout;
    private SharedPreferences.Editor prefsEditor;
    private NumberSeekbar rangeSeekbar;
    private ShaderFilter whiteningFilter;
    private LayoutHelper configStore;
    private PreviewView glView;
    private int defaultSize = 120;
    private ConstraintLayout toolbarLayout;
    private ScaleTextView bottomLabel;
    private ScaleTextView bottomLabelFirst;
    private ScaleTextView autoBeautyTab;
    private ScaleTextView bottomLabelSecond;
    private ScaleTextView menuText15;
    private ScaleTextView bottomLabelEleventh;
    private ScaleTextView bottomLabelFourth;
    private ScaleTextView bottomLabelFifth;
    private ScaleTextView bottomLabelSixth;
    private ScaleTextView bottomLabelSeventh;
    private ScaleTextView bottomLabelEighth;
    private ScaleTextView bottomLabelNinth;
    private ScaleTextView bottomLabelTenth;
    private ScaleTextView skinToneTab;
    private ScaleTextView labelQ;
    private ScaleTextView bottomLabelTwelfth;
    private ScaleTextView bottomLabelThirteenth;
    private ScaleTextView bodyTab;
    private ScaleTextView bottomLabelFifteenth;
    private ScaleTextView bottomLabelSixteenth;
    private NumberSeekbar intensitySeekbar;
    private View backgroundView;
    private ScaleImageView confirmButton;
    private ScaleImageView cancelButton;
    private ScaleConstraintLayout zoomLayout;
    private ScaleConstraintLayout bottomToolsLayout;
    private ScaleImageView flipButton;
    private ScaleImageView cropButton;
    private JPBeautyFragment beautyFragment;
    private FilterViewModel filterController;
    private ScaleImageView toolButtonA;
    private ScaleImageView frameImage;
    private ScaleImageView undoButton;
    private int[] imageSize;
    private int selectedIndex = -1;
    private ConstraintLayout bottomPanel;
    private Bitmap cachedBitmap;
    private TextView titleText;
    private ImageView logoView;
    private ProgressBar loadingBar;
    private ScaleTextView menuText5;
    private ScaleTextView menuText7;
    private ScaleTextView menuText9;
    private ScaleTextView hintLabel;
    private ScaleTextView femaleAbsTabAlt;
    private int currentIndex;
    private StartPointSeekBar leftSeekBar;

    private void setupViews(View contentRoot) {
        // Without an activity, preferences, the saver and resources cannot be reached, so setup
        // stops before any view is bound and every view field stays null.
        if (getActivity() == null) {
            AppLog.Logger.log("start get acitivity is null");
            return;
        }
        AppLog.Logger.log("start");
        prefs = getActivity().getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The saver and the preview share gpuHandler, so saving and rendering go through the same
        // handler.
        imageSaver = ImageSaver.create(getActivity(), gpuHandler);

        contentView = contentRoot;
        layout_toast = contentView.findViewById(R.id.layout_toast);
        bannerLayout = contentView.findViewById(R.id.banner_layout);
        greetingLayout = contentView.findViewById(R.id.greeting_layout);

        greetingText = contentView.findViewById(R.id.greeting_text);
        greetingText.setTypeface(FontLoader.getUltraLight(getContext()));
        captionText = contentView.findViewById(R.id.caption_text);
        captionText.setTypeface(FontLoader.getUltraLight(getContext()));
        labelA = contentView.findViewById(R.id.label_a);
        labelA.setTypeface(FontLoader.getUltraLight(getContext()));
        labelB = contentView.findViewById(R.id.label_b);
        labelB.setTypeface(FontLoader.getUltraLight(getContext()));

        loadingBar = contentView.findViewById(R.id.loading_progress);
        loadingBar.setVisibility(View.GONE);

        rootView = contentView.findViewById(R.id.root);
        adjustPanel = contentView.findViewById(R.id.bottom_panel);
        // The preview starts visible but fully transparent with a white clear colour, so it can
        // lay out and receive GPU work before it is shown. The album touch handler treats alpha
        // 1.0 as the preview being shown.
        glView = (GLTextureBase) contentView.findViewById(R.id.image_preview);
        ((GLTextureBase) glView).setBackgroundColor(1f, 1f, 1f);
        ((View) glView).setVisibility(View.VISIBLE);
        ((View) glView).setAlpha(0.0f);
        ((GLTextureBase) glView).setHandler(gpuHandler);

        backgroundView = contentView.findViewById(R.id.popup_background);
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are ignored while loading is in progress, and false lets them pass
                // through.
                if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE)
                    return false;
                try {
                    // The gesture detector always gets the event first. Its result is kept only in
                    // the album flow, where any open panel, a rotate fragment, or a fully visible
                    // preview forces the touch to be consumed.
                    boolean reval = gestureDetector.onTouchEvent(event);
                    AppLog.Logger.log("reval " + reval + " " + event.getAction());
                    if (fromAlbum) {
                        if ((beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) || (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE))
                            reval = true;
                        if (getRotateFragment() != null)
                            reval = true;
                        if (glView != null && ((View) glView).getAlpha() == 1.0f && ((View) glView).getVisibility() == View.VISIBLE)
                            reval = true;
                        return reval;
                    }
                    // outside the album flow every touch is consumed
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
        });

        editMenuLayout = contentView.findViewById(R.id.bottom_tool_menu);


        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        moveDetector = new MoveGestureDetector(getActivity(), new MoveListener());


        defaultSize = getResources().getDimensionPixelSize(R.dimen.filter_item_size);


        adjustPanel3 = contentView.findViewById(R.id.bottom_panel3);
        // These empty click listeners make each panel take the tap, so it does not fall through to
        // the views behind it.
        adjustPanel3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });



        toolPanel = contentView.findViewById(R.id.bottom_panel0);
        hintText2 = contentView.findViewById(R.id.button_check);
        hintText2.setOnClickListener(this);
        Drawable img = hintText2.getBackground();
        if (img != null) {
            img.setColorFilter(getActivity().getResources().getColor(R.color.fab), PorterDuff.Mode.SRC_ATOP);
        }

        bottomSheet = contentView.findViewById(R.id.bottom_sheet);
        overlayView = contentView.findViewById(R.id.bottom_overlay);
        bottomBar = contentView.findViewById(R.id.bottom_toolbar);

        adjustMenuLayout = contentView.findViewById(R.id.adjust_menu_layout1);
        adjustMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        toolButtonA = contentView.findViewById(R.id.button_a);
        toolButtonA.setOnClickListener(this);
        frameImage = contentView.findViewById(R.id.button_b);
        frameImage.setOnClickListener(this);
        undoButton = contentView.findViewById(R.id.button_undo);
        undoButton.setOnClickListener(this);
        confirmButton = contentView.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this);
        cancelButton = contentView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        flipButton = contentView.findViewById(R.id.button_flip);
        flipButton.setOnClickListener(this);
        cropButton = contentView.findViewById(R.id.button_crop);
        cropButton.setOnClickListener(this);
        // The cancel button is hidden when applyOnSave has been set to false before setup runs.
        if (applyOnSave == false)
            cancelButton.setVisibility(View.GONE);

        int margin = HtmlHelper.pixelWidth;
        try {
            // The value looked up here is discarded. The catch only keeps a missing dimension from
            // stopping setup.
            getResources().getDimension(R.dimen.sk_beauty_item_size_more);
        } catch (Exception ex) {
        }


        beautyScroll = contentView.findViewById(R.id.beauty_horizontal_scroll);
        beautyScroll.setShowArrow(false);
        beautyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        beautyScroll.setFadingEdgeLength(0);
        beautyScroll.setHorizontalFadingEdgeEnabled(false);
        beautyScroll.setVerticalFadingEdgeEnabled(false);
        beautyScroll.setEnableBounceOverScroll(true);



        bottomLabelFifteenth = adjustMenuLayout.findViewById(R.id.button_filter);
        bottomLabelFifteenth.setOnClickListener(this);
        bottomLabelTwelfth = adjustMenuLayout.findViewById(R.id.button_eyebrow);
        bottomLabelTwelfth.setOnClickListener(this);
        bottomLabelThirteenth = adjustMenuLayout.findViewById(R.id.button_blush);
        bottomLabelThirteenth.setOnClickListener(this);
        bodyTab = adjustMenuLayout.findViewById(R.id.button_lipstick);
        bodyTab.setOnClickListener(this);
        bottomLabelSixteenth = adjustMenuLayout.findViewById(R.id.button_gradient);
        bottomLabelSixteenth.setOnClickListener(this);


        zoomLayout = contentView.findViewById(R.id.zoom_tool_layout);
        bottomToolsLayout = contentView.findViewById(R.id.bottom_tools_layout);

        // When CameraConfig.defaultFlag is set, the zoom and bottom tool rows are hidden.
        zoomLayout.setVisibility(CameraConfig.defaultFlag ? View.GONE : View.VISIBLE);
        bottomToolsLayout.setVisibility(CameraConfig.defaultFlag ? View.GONE : View.VISIBLE);

        labelC = adjustPanel3.findViewById(R.id.label_c);
        labelC.setOnClickListener(this);
        labelC.setTypeface(getMainFont());

        centerLabel = adjustPanel3.findViewById(R.id.label_d);
        centerLabel.setOnClickListener(this);
        centerLabel.setTypeface(getMainFont());

        labelL = adjustPanel3.findViewById(R.id.label_l);
        labelL.setTypeface(getMainFont());
        labelL.setOnClickListener(this);
        labelF = adjustPanel3.findViewById(R.id.label_f);
        labelF.setTypeface(getMainFont());
        labelF.setOnClickListener(this);

        labelM = adjustPanel3.findViewById(R.id.label_m);
        labelM.setTypeface(getMainFont());
        labelM.setOnClickListener(this);

        labelJ = adjustPanel3.findViewById(R.id.label_j);
        labelJ.setTypeface(getMainFont());
        labelJ.setOnClickListener(this);

        labelQ = adjustPanel3.findViewById(R.id.label_q);
        labelQ.setTypeface(getMainFont());
        labelQ.setOnClickListener(this);

        effectScrollView = adjustPanel.findViewById(R.id.adjust_horizontal_scroll);
        effectScrollView.setShowArrow(false);
        effectScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        effectScrollView.setFadingEdgeLength(0);
        effectScrollView.setHorizontalFadingEdgeEnabled(false);
        effectScrollView.setVerticalFadingEdgeEnabled(false);
        effectScrollView.setEnableBounceOverScroll(true);
        toolScroll = adjustPanel.findViewById(R.id.adjust_horizontal_scroll0);
        toolScroll.setShowArrow(false);
        toolScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        toolScroll.setFadingEdgeLength(0);
        toolScroll.setHorizontalFadingEdgeEnabled(false);
        toolScroll.setVerticalFadingEdgeEnabled(false);
        toolScroll.setEnableBounceOverScroll(true);


        // The tag on each menu label is the key used for that effect, and the name lists match
        // against it. label_bones and label_bones_tab both carry "female_abs".
        menuText7 = adjustPanel.findViewById(R.id.label_acne);
        menuText7.setTag("remove_mean");
        menuText7.setTypeface(getMainFont());
        menuText7.setOnClickListener(this);
        menuText5 = adjustPanel.findViewById(R.id.label_shine);
        menuText5.setTag("whitenning");
        menuText5.setTypeface(getMainFont());
        menuText5.setOnClickListener(this);
        menuText9 = adjustPanel.findViewById(R.id.label_material);
        menuText9.setTag("smoothskin");
        menuText9.setTypeface(getMainFont());
        menuText9.setOnClickListener(this);
        bottomLabel = adjustPanel.findViewById(R.id.label_background);
        bottomLabel.setTag("facelift");
        bottomLabel.setTypeface(getMainFont());
        bottomLabel.setOnClickListener(this);
        bottomLabelFirst = adjustPanel.findViewById(R.id.label_patterns);
        bottomLabelFirst.setTag("spring");
        bottomLabelFirst.setTypeface(getMainFont());
        bottomLabelFirst.setOnClickListener(this);

        bulgeEyeTab = adjustPanel.findViewById(R.id.label_bokeh);
        bulgeEyeTab.setTag("bulge_eye");
        bulgeEyeTab.setTypeface(getMainFont());
        bulgeEyeTab.setOnClickListener(this);
        autoBeautyTab = adjustPanel.findViewById(R.id.label_brightness);
        autoBeautyTab.setTag("auto_beauty");
        autoBeautyTab.setTypeface(getMainFont());
        autoBeautyTab.setOnClickListener(this);
        bottomLabelSecond = adjustPanel.findViewById(R.id.label_contrast);
        bottomLabelSecond.setTag("darkcircle");
        bottomLabelSecond.setTypeface(getMainFont());
        bottomLabelSecond.setOnClickListener(this);
        menuText15 = adjustPanel.findViewById(R.id.label_mean);
        menuText15.setTag("noselift");
        menuText15.setTypeface(getMainFont());
        menuText15.setOnClickListener(this);
        bottomLabelEleventh = adjustPanel.findViewById(R.id.label_smile);
        bottomLabelEleventh.setTag("smile");
        bottomLabelEleventh.setTypeface(getMainFont());
        bottomLabelEleventh.setOnClickListener(this);
        bottomLabelFourth = adjustPanel.findViewById(R.id.label_waist);
        bottomLabelFourth.setTag("waist");
        bottomLabelFourth.setTypeface(getMainFont());
        bottomLabelFourth.setOnClickListener(this);
        bottomLabelFifth = adjustPanel.findViewById(R.id.label_contour);
        bottomLabelFifth.setTag("pelvis");
        bottomLabelFifth.setTypeface(getMainFont());
        bottomLabelFifth.setOnClickListener(this);
        bottomLabelSixth = adjustPanel.findViewById(R.id.label_gravity);
        bottomLabelSixth.setTag("liquify");
        bottomLabelSixth.setTypeface(getMainFont());
        bottomLabelSixth.setOnClickListener(this);
        bottomLabelSeventh = adjustPanel.findViewById(R.id.label_name);
        bottomLabelSeventh.setTag("sexy");
        bottomLabelSeventh.setTypeface(getMainFont());
        bottomLabelSeventh.setOnClickListener(this);
        bottomLabelEighth = adjustPanel.findViewById(R.id.label_bones);
        bottomLabelEighth.setTag("female_abs");
        bottomLabelEighth.setTypeface(getMainFont());
        bottomLabelEighth.setOnClickListener(this);
        bottomLabelNinth = adjustPanel.findViewById(R.id.label_style);
        bottomLabelNinth.setTag("male_abs");
        bottomLabelNinth.setTypeface(getMainFont());
        bottomLabelNinth.setOnClickListener(this);
        bottomLabelTenth = adjustPanel.findViewById(R.id.label_organic);
        bottomLabelTenth.setTag("pecs");
        bottomLabelTenth.setTypeface(getMainFont());
        bottomLabelTenth.setOnClickListener(this);
        skinToneTab = adjustPanel.findViewById(R.id.label_florida);
        skinToneTab.setTag("skintone");
        skinToneTab.setTypeface(getMainFont());
        skinToneTab.setOnClickListener(this);
        hintLabel = adjustPanel.findViewById(R.id.label_animals);
        hintLabel.setTag("liquify_body");
        hintLabel.setTypeface(getMainFont());
        hintLabel.setOnClickListener(this);
        femaleAbsTabAlt = adjustPanel.findViewById(R.id.label_bones_tab);
        femaleAbsTabAlt.setTag("female_abs");
        femaleAbsTabAlt.setTypeface(getMainFont());
        femaleAbsTabAlt.setOnClickListener(this);

        // The loading text is optional in this layout, so it is set up only when present.
        // configStore must already be set here, or this call and the ones further down fail.
        statusText = rootView.findViewById(R.id.text_loading);
        if (statusText != null) {
            statusText.setText(getString(R.string.loading_template));
            configStore.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.text_size_22, statusText);
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        hintText = rootView.findViewById(R.id.text_hint_footer);
        hintLayout = rootView.findViewById(R.id.filter_button);
        hintLayout.setOnClickListener(this);
        arrowIcon = rootView.findViewById(R.id.button_more);

        // move the listed menu entries to the front, keeping the list's order
        if (effectScrollView != null && beautyMenuNames != null && beautyMenuNames.size() > 0) {
            ViewGroup container = effectScrollView.findViewById(R.id.container);
            // Walk the name list from last to first and move each match to index 0, so the first
            // listed name ends up at the very front and the listed entries keep the list's order.
            // For a list of "smile", "waist", "waist" goes to the front first, then "smile" goes
            // in ahead of it.
            for (int i = beautyMenuNames.size() - 1; i >= 0; i--) {
                String name = beautyMenuNames.get(i);
                for (int j = 0; j < container.getChildCount(); j++
                ) {
                    View col = container.getChildAt(j);
                    if (col instanceof RippleConstraintLayout) {
                        // Matching is case-insensitive on the tag set in code or layout, and only
                        // RippleConstraintLayout children take part; other children keep their
                        // relative order behind the moved ones.
                        if (col.getTag() != null && col.getTag().toString().equalsIgnoreCase(name)) {
                            container.removeView(col);
                            container.addView(col, 0);
                            // Stop after the first match, so a tag shared by two children moves
                            // only the earlier one, and a name given twice in the list moves that
                            // child twice, ending at the front for its first position in the list.
                            break;
                        }
                    }
                }
            }
            // The children were moved without a layout pass in between, so one request here makes
            // the new order show.
            container.requestLayout();
        }
        // This is the same reordering as above, for the body menu container, using bodyMenuNames.
        if (toolScroll != null && bodyMenuNames != null && bodyMenuNames.size() > 0) {
            ViewGroup container = toolScroll.findViewById(R.id.container0);
            for (int i = bodyMenuNames.size() - 1; i >= 0; i--
            ) {
                String name = bodyMenuNames.get(i);
                for (int j = 0; j < container.getChildCount(); j++
                ) {
                    View col = container.getChildAt(j);
                    if (col instanceof RippleConstraintLayout) {
                        if (col.getTag() != null && col.getTag().toString().equalsIgnoreCase(name)) {
                            container.removeView(col);
                            container.addView(col, 0);
                            break;
                        }
                    }
                }
            }
            container.requestLayout();
        }

        // currentIndex holds a drawable resource id, not a position.
        currentIndex = R.drawable.adjust_filter1;
        configStore.convertDimenToPx(R.dimen.bottom_toolbar_height15);
        int mediumPadding = (int) configStore.convertDimenToPx(R.dimen.bottom_toolbar_height25);
        int smallPadding = (int) configStore.convertDimenToPx(R.dimen.bottom_toolbar_height);

        beautyPanel = contentView.findViewById(R.id.bottom_panel_a);
        beautyPanel.setOnClickListener(v -> {
        });
        ((ConstraintLayout.LayoutParams) beautyPanel.getLayoutParams()).height = HtmlHelper.pixelHeight;

        configStore.setTextTypeface(getMainFont(), R.dimen.text_size_17, (TextView) rootView.findViewById(R.id.smooth_value));
        // The last argument is this slider's starting value: 50 for the left and right sliders and
        // 30 for the middle one.
        leftSeekBar = setupSeekBar(beautyPanel, R.id.adjust_left_seekbar, smallPadding, mediumPadding, 50);
        // With a cached screen point, the slider is 60% of its x value wide and centred by tying
        // both sides to the parent. At a point x of 1080, that is 648 px. Without one, the
        // layout's own width stays.
        if (HtmlHelper.cachedPoint != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) leftSeekBar.getLayoutParams();
            layoutParams.width = (int) (HtmlHelper.cachedPoint.x * 0.6f);
            layoutParams.leftToLeft = 0;
            layoutParams.rightToRight = 0;
            leftSeekBar.setLayoutParams(layoutParams);
        }
        leftSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (whiteningFilter != null) {
                    // The progress is scaled to a lookup intensity in 0 to 1, so 50 gives 0.5.
                    whiteningFilter.setLookupIntensity((float) progress / 100);
                    if (glView != null)
                        glView.onPause();
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
        beautyLayout = contentView.findViewById(R.id.bottom_panel2);
        beautyLayout.setOnClickListener(v -> {
        });
        ((ConstraintLayout.LayoutParams) beautyLayout.getLayoutParams()).height = HtmlHelper.pixelHeight;


        configStore.setTextTypeface(getMainFont(), R.dimen.text_size_17, (TextView) rootView.findViewById(R.id.intensity_value));
        intensitySeekBar = setupSeekBar(beautyLayout, R.id.adjust_middle_seekbar, smallPadding, mediumPadding, 30);
        if (HtmlHelper.cachedPoint != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) intensitySeekBar.getLayoutParams();
            layoutParams.width = (int) (HtmlHelper.cachedPoint.x * 0.6f);
            layoutParams.leftToLeft = 0;
            layoutParams.rightToRight = 0;
            intensitySeekBar.setLayoutParams(layoutParams);
        }
        intensitySeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.showFadeGuide();
                }
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // Only leftTouchBar is checked, so outFocusY and glView must be set whenever
                // leftTouchBar is.
                if (leftTouchBar != null) {
                    // This maps progress to a radius fraction capped at 0.5. At progress 0 it is
                    // 0.1, at 60 it is 0.4, and from 80 up it stays at 0.5, so the strength passed
                    // on runs from 0.2 to 0.6.
                    float radius = Math.min((float) progress / 200 + 0.1f, 0.5f);
                    leftTouchBar.setStrength(0.1f + radius);
                    outFocusY.setStrength(0.1f + radius);
                    // glView.onPause is called after every parameter change in these listeners, so
                    // the preview picks up the new value.
                    glView.onPause();
                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The guide circle is sized from the same fraction of the view's shorter
                        // side, so it matches the strength set on the controllers. On a 1080 by
                        // 1920 view at progress 60, the radius is 432 px.
                        int fixedRadius = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * radius);
                        drawView.setFadeRadius(fixedRadius);
                        drawView.invalidate();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE)
                    drawView.hideFadeGuide();
            }
        });
        panel3Layout = contentView.findViewById(R.id.bottom_panel_c);
        panel3Layout.setOnClickListener(v -> {
        });
        ((ConstraintLayout.LayoutParams) panel3Layout.getLayoutParams()).height = HtmlHelper.pixelHeight;
        centerSeekBar = setupSeekBar(panel3Layout, R.id.adjust_right_seekbar, smallPadding, mediumPadding, 50);
        if (HtmlHelper.cachedPoint != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) centerSeekBar.getLayoutParams();
            layoutParams.width = (int) (HtmlHelper.cachedPoint.x * 0.6f);
            layoutParams.leftToLeft = 0;
            layoutParams.rightToRight = 0;
            centerSeekBar.setLayoutParams(layoutParams);
        }
        configStore.setTextTypeface(getMainFont(), R.dimen.text_size_17, (TextView) rootView.findViewById(R.id.value_d));
        centerSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (bodyEffect != null) {
                    int intensity = (int) progress;
                    // A progress of zero turns the skin effect off rather than setting it to zero
                    // intensity. Any other value turns it on and maps progress into 0.0 to 1.0.
                    if (intensity == 0) {
                        bodyEffect.setSkinEnabled(false);
                    } else {
                        bodyEffect.setSkinEnabled(true);
                        bodyEffect.setIntensity(interpolateValue(intensity, 0.0f, 1.0f));
                    }
                    if (glView != null)
                        glView.onPause();
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });

        adjustPanel2 = contentView.findViewById(R.id.logo_layout);
        logoView = adjustPanel2.findViewById(R.id.logo_preview);
        drawView = contentView.findViewById(R.id.draw_view);
        // Software rendering is forced for the draw view, which draws the fade guide circle.
        drawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The draw view starts invisible, and the listeners above check its visibility before
        // drawing the guide.
        drawView.setVisibility(View.INVISIBLE);
        drawView.setOnTouchListener((v, event) -> {
            // No touch is handled while the loading bar is shown.
            if (loadingBar.isShown())
                return false;
            try {
                // The scale detector sees every event, even when the fade panel is hidden and the
                // touch is not consumed.
                scaleDetector.onTouchEvent(event);
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    // While the fade panel is visible, the fade controllers are switched off for
                    // the length of a touch, so the unfaded image shows while the finger is down
                    // and the fade comes back on ACTION_UP. Other actions, such as ACTION_CANCEL,
                    // leave the controllers as they are.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (leftTouchBar != null) {
                            leftTouchBar.setActive(false);
                            outFocusY.setActive(false);
                            glView.onPause();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (leftTouchBar != null) {
                            leftTouchBar.setActive(true);
                            outFocusY.setActive(true);
                            glView.onPause();
                        }
                    }
                    moveDetector.onTouchEvent(event);
                    // The touch is consumed only while the fade panel is visible. Otherwise false
                    // lets it reach the views below.
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        });

        bottomPanel = contentView.findViewById(R.id.bottom_panel_d);
        rangeSeekbar = contentView.findViewById(R.id.adjust_filter3);
        rangeSeekbar.setTypeface(FontLoader.getRegular(getContext()));
        rangeSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.effect_slider_thumb));
        rangeSeekbar.setFontSize(getResources().getDimension(R.dimen.seekbar_font_size));
        rangeSeekbar.setSuffix("%");
        rangeSeekbar.setMagnetic(false);
        rangeSeekbar.setRangeColor(0xFF454545);
        rangeSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // The filter slider does nothing when no filter is active. The value is written
                // back without notifying, so this listener does not fire again.
                FilterPipeline seekBarPipeline = CykikFilterEngine.provider.getCurrentFilter();
                if (seekBarPipeline != null) {
                    rangeSeekbar.setValue((int) progress, false);
                    seekBarPipeline.applyFilterAdjustment((int) progress);
                    if (filterController != null) {
                        filterController.setStrength((int) progress);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                // The selection is updated once the drag ends, not on every step.
                if (filterController != null) {
                    filterController.updateCurrentSelection();
                }
            }
        });
        toolbarLayout = contentView.findViewById(R.id.panel_end_actions_root);

        previewIcon = contentView.findViewById(R.id.logo_icon);
        GlideApp.with(this)
                .load(R.drawable.ic_happy_new_year)
                .into(previewIcon);

        confirmButton2 = contentView.findViewById(R.id.action_apply);
        confirmButton2.setOnClickListener(this);
        titleText = contentView.findViewById(R.id.feature_title);

        intensitySeekbar = contentView.findViewById(R.id.adjust_beauty3);
        intensitySeekbar.setTypeface(FontLoader.getRegular(getContext()));
        intensitySeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // Strength changes apply only while this slider is on screen, so values set on it
                // in code while it is hidden have no effect.
                if (intensitySeekbar != null && intensitySeekbar.isShown()) {
                    applyEffectStrength((int) progress);
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
        // Zero is shown as "OFF", and the magnetic setting is on for this slider but off for the
        // filter slider.
        intensitySeekbar.setZero("OFF");
        intensitySeekbar.setMagnetic(true);
        intensitySeekbar.setRangeColor(0xFF454545);
        intensitySeekbar.setFontSize(getResources().getDimension(R.dimen.seekbar_font_size));
        intensitySeekbar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.effect_slider_thumb));
        intensitySeekbar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.seekbar_star));
        menuContainer = contentRoot.findViewById(R.id.menu_container);
        // The menu container is optional in this layout, so its click handler is attached only
        // when it exists.
        if (menuContainer != null)
            menuContainer.setOnClickListener(this);
        videoView = contentRoot.findViewById(R.id.video_view);
        statusText2 = contentRoot.findViewById(R.id.text_idle_menu);
        AppLog.Logger.log("end");
    }

}
