package com.zenvilin.album.camera.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.save.StorageUtils;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.android.engine.filter.ShaderFilter;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;

import java.io.File;

/**
 * Edit screen fragment that scales its tool panels to the screen, swaps the preview shader,
 * reloads the edited bitmap and turns saved files into shareable URIs.
 */
public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {
    private LayoutHelper configStore;
    private View contentView;
    private ScaleConstraintLayout bottomToolsLayout;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView toolScroll;
    private CustomHorizontalScrollView effectScrollView;
    private ConstraintLayout adjustPanel;
    private ScaleTextView bottomTabFirst;
    private ScaleTextView bottomTabSecond;
    private ScaleTextView bottomTabThird;
    private ScaleTextView bottomTabFourth;
    private ScaleTextView bottomTabFifth;
    private ScaleTextView menuItemFirst;
    private ScaleTextView menuItemSecond;
    private ScaleTextView menuItemThird;
    private ScaleTextView menuItemFourth;
    private ScaleTextView menuItemFifth;
    private ScaleTextView menuItemSixth;
    private ScaleTextView menuItemSeventh;
    private ScaleTextView optionItemFirst;
    private ScaleTextView optionItemSecond;
    private ScaleTextView optionItemThird;
    private ScaleTextView optionItemFourth;
    private ScaleTextView optionItemFifth;
    private ScaleTextView optionItemSixth;
    private ScaleTextView optionItemSeventh;
    private ScaleTextView optionItemEighth;
    private ScaleTextView optionItemNinth;
    private ScaleTextView optionItemTenth;
    private ScaleTextView optionItemEleventh;
    private ScaleTextView optionItemTwelfth;
    private ScaleTextView optionItemThirteenth;
    private ScaleTextView optionItemFourteenth;
    private ScaleTextView optionItemFifteenth;
    private ScaleTextView optionItemSixteenth;
    private ScaleTextView optionItemSeventeenth;
    private ScaleTextView optionItemEighteenth;
    private ScaleTextView optionItemNineteenth;
    private ScaleTextView optionItemTwentieth;
    private ProgressBar loadingBar;
    private ImageView animViewStart;
    private ImageView animViewStop;
    private PreviewView glView;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private ImageSaver imageSaver;
    private ShaderFilter whiteningFilter;
    private String savedPath;
    /**
     * Starts at -1 before any item has been chosen.
     */
    private int selectedIndex = -1;
    private boolean actionInProgress = false;


    /**
     * Sizes the bottom bars from the screen width, so it needs configStore, the tool panels and
     * the menu and option views to exist already.
     */
    private void applyLayoutPadding() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // On a 1080 px wide screen this is 1080 / 6.45 ≈ 167.4 before configStore.scale, then
        // truncated to int.
        int bottomLabelWidth = (int) configStore.scale(screenWidth / 6.45F);
        int verticalSpacing = (int) configStore.getDimension(2131165282);
        int paddingStart = (int) configStore.getDimension(2131165453);
        int paddingEnd = (int) configStore.getDimension(2131165454);
        int sidePadding = (int) configStore.getDimension(2131165497);
        int bottomMargin = (int) configStore.getDimension(2131165452);
        bottomToolsLayout.setPadding(paddingStart, bottomToolsLayout.getPaddingTop(), paddingEnd, bottomToolsLayout.getPaddingBottom());
        // The bar's total width is the label width plus both horizontal paddings, so the label
        // keeps its full width inside the padding set just above.
        DisplayHelper.setViewWidth(bottomLabelWidth + paddingStart + paddingEnd, bottomToolsLayout);
        // Only large screens resize the animation views and pad the tool and effect tabs; other
        // screens keep their layout sizes.
        if (configStore.isLargeScreen()) {
            int animSize = (int) configStore.getDimension(2131165455);
            DisplayHelper.setViewSize(animSize, animSize, animViewStart);
            // The animation views are null-checked before their margins are set, and the margin
            // cast expects ConstraintLayout parameters.
            if (animViewStart != null) {
                ((ConstraintLayout.LayoutParams) animViewStart.getLayoutParams()).bottomMargin = bottomMargin;
            }
            DisplayHelper.setViewSize(animSize, animSize, animViewStop);
            View toolTab = toolScroll.findViewById(2131296869);
            toolTab.setPadding(sidePadding, toolTab.getPaddingTop(), sidePadding, toolTab.getPaddingBottom());
            View effectTab = effectScrollView.findViewById(2131296872);
            effectTab.setPadding(sidePadding, effectTab.getPaddingTop(), sidePadding, effectTab.getPaddingBottom());
            if (animViewStop != null) {
                ((ConstraintLayout.LayoutParams) animViewStop.getLayoutParams()).bottomMargin = bottomMargin;
            }
            View adjustView = adjustPanel.findViewById(2131297487);
            DisplayHelper.setViewWidthAll((int) configStore.getDimension(2131165468), adjustView);
        }
        configStore.applyMargins(verticalSpacing, LayoutHelper.PaddingMode.MARGIN_TOP_AND_BOTTOM, -2.0F, bottomTabFirst, bottomTabSecond, bottomTabThird, bottomTabFourth, bottomTabFifth);
        // All seven menu items get the same width, for example 1080 / 5.75 ≈ 187.8 before scaling.
        DisplayHelper.setViewWidthAll((int) configStore.scale(screenWidth / 5.75F), menuItemFirst, menuItemSecond, menuItemThird, menuItemFourth, menuItemFifth, menuItemSixth, menuItemSeventh);
        configStore.applyMargins(verticalSpacing, LayoutHelper.PaddingMode.MARGIN_TOP_AND_BOTTOM, -2.0F, menuItemFirst, menuItemSecond, menuItemThird, menuItemFourth, menuItemFifth, menuItemSixth, menuItemSeventh);
        // Only the first child of the scroll view is walked, and only its ScaleTextView children
        // get the vertical padding; other views keep theirs.
        for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {
            View child = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);
            if (child != null && child instanceof ScaleTextView) {
                child.setPadding(child.getPaddingLeft(), verticalSpacing, child.getPaddingRight(), verticalSpacing);
            }
        }
        menuItemFirst.setPadding(menuItemFirst.getPaddingLeft(), verticalSpacing, menuItemFirst.getPaddingRight(), verticalSpacing);
        menuItemSecond.setPadding(menuItemSecond.getPaddingLeft(), verticalSpacing, menuItemSecond.getPaddingRight(), verticalSpacing);

        menuItemThird.setPadding(menuItemThird.getPaddingLeft(), verticalSpacing, menuItemThird.getPaddingRight(), verticalSpacing);
        menuItemFourth.setPadding(menuItemFourth.getPaddingLeft(), verticalSpacing, menuItemFourth.getPaddingRight(), verticalSpacing);
        menuItemFifth.setPadding(menuItemFifth.getPaddingLeft(), verticalSpacing, menuItemFifth.getPaddingRight(), verticalSpacing);
        menuItemSixth.setPadding(menuItemSixth.getPaddingLeft(), verticalSpacing, menuItemSixth.getPaddingRight(), verticalSpacing);
        menuItemSeventh.setPadding(menuItemSeventh.getPaddingLeft(), verticalSpacing, menuItemSeventh.getPaddingRight(), verticalSpacing);
        // The side padding on both edges is taken off before dividing. With a width of 1080 and a
        // side padding of 40, that is 1000 / 6.25 = 160 per option before scaling.
        DisplayHelper.setViewWidthAll((int) configStore.scale((screenWidth - 2 * sidePadding) / 6.25F), optionItemFirst, optionItemSecond, optionItemThird, optionItemFourth, optionItemFifth, optionItemSixth, optionItemSeventh, optionItemEighth, optionItemNinth, optionItemTenth, optionItemEleventh, optionItemTwelfth, optionItemThirteenth, optionItemFourteenth, optionItemFifteenth, optionItemSixteenth, optionItemSeventeenth, optionItemEighteenth, optionItemNineteenth, optionItemTwentieth);
        configStore.applyMargins(verticalSpacing, LayoutHelper.PaddingMode.MARGIN_TOP_AND_BOTTOM, -2.0F, optionItemFirst, optionItemSecond, optionItemThird, optionItemFourth, optionItemFifth, optionItemSixth, optionItemSeventh, optionItemEighth, optionItemNinth, optionItemTenth, optionItemEleventh, optionItemTwelfth, optionItemThirteenth, optionItemNineteenth, optionItemTwentieth, optionItemSixteenth, optionItemFifteenth, optionItemFourteenth, optionItemSeventeenth, optionItemEighteenth);
        for (int i = 0; i < ((ViewGroup) toolScroll.getChildAt(0)).getChildCount(); i++) {
            View child = ((ViewGroup) toolScroll.getChildAt(0)).getChildAt(i);
            if (child != null && child instanceof ScaleTextView) {
                child.setPadding(child.getPaddingLeft(), verticalSpacing, child.getPaddingRight(), verticalSpacing);
            }
        }
        for (int i = 0; i < ((ViewGroup) effectScrollView.getChildAt(0)).getChildCount(); i++) {
            View child = ((ViewGroup) effectScrollView.getChildAt(0)).getChildAt(i);
            if (child != null && child instanceof ScaleTextView) {
                child.setPadding(child.getPaddingLeft(), verticalSpacing, child.getPaddingRight(), verticalSpacing);
            }
        }
    }

    /**
     * Puts a plain BaseFilter shader back on the preview and drops the whitening filter reference.
     * Does nothing when there is no preview view.
     */
    private void removeWhiteningFilter() {
        if (glView != null) {
            glView.setShader(new Shader(new BaseFilter()));
            whiteningFilter = null;
            AppLog.Logger.log("removeEditWhitenningFilter");
        }
    }

    /**
     * Captures the full edited bitmap from the last thumbnail with a copy of the current shader.
     * Later shader changes on the preview therefore do not affect this capture.
     */
    private void reloadEditedBitmap(final boolean shouldConfirmSave) {
        if (glView == null) return;
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        imageSaver.captureFullBitmap(
                CameraConfig.lastThumbnail,
                new ImageSaver.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        // A null or recycled result is ignored, and the previous thumbnail is left
                        // untouched.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            // The old thumbnail is recycled only after a usable replacement
                            // exists, so CameraConfig.lastThumbnail always points at a live bitmap
                            // here.
                            if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                                CameraConfig.lastThumbnail.recycle();
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            imageSaver.trackBitmap(bitmap);
                            // The new bitmap already has the edits baked in, so the preview gets a
                            // plain BaseFilter shader to avoid applying the edits twice.
                            glView.setImageWithShader(bitmap, new Shader(new BaseFilter()));
                            MemoryLogger.logMemory();
                            // Either go straight on to the save confirmation or hand touch
                            // feedback back to the user.
                            if (shouldConfirmSave) {
                                confirmSave();
                            } else {
                                setRippleEnabled(true);
                            }
                            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    }
                },
                glView.getShader().clone());
    }

    /**
     * Returns the input unchanged below Android N. From N on, it rewrites it as a FileProvider URI
     * under "<package>.provider".
     */
    private Uri toShareableUri(Uri outputUri) {
        // From Android N on, shared files are handed out as FileProvider content URIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isSdFile = outputUri.toString().contains(StorageUtils.getSecondaryStoragePath(getActivity()));
            AppLog.Logger.log("rowan Nougat file share, is from Sd ? " + isSdFile);
            if (isSdFile) { // files on secondary storage are copied into the cache and shared from there

                // Only a ".png" ending keeps PNG; every other file is shared with a ".jpg" suffix.
                String suffix = outputUri.toString().endsWith(".png") ? ".png" : ".jpg";
                if (copySharedPicture(getActivity(), outputUri, suffix)) {
                    // The cache copy always has the same name, "sharedPicture" plus the suffix, so
                    // each share replaces the previous copy. On a failed copy, the original URI is
                    // returned.
                    outputUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(getActivity().getCacheDir(), "/sharedPicture" + suffix));
                } else {
                    AppLog.Logger.log("rowan fail to create file");
                }
            } else {
                String[] splitPath = outputUri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (splitPath != null && splitPath.length > 0) {
                    outputUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), splitPath[splitPath.length - 1]));
                } else {
                    AppLog.Logger.log("rowan fail to make content uri");
                }
            }
            AppLog.Logger.log("rowan converted uri : " + outputUri);
        }
        return outputUri;
    }


}
