package com.zenvilin.album.camera.edit;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.album.camera.ui.EditDrawView;
import com.zenvilin.album.camera.util.MoveGestureDetector;
import com.zenvilin.android.engine.filter.FadeController;
import com.zenvilin.android.engine.filter.FilterAdjuster;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {
    private boolean fromAlbum;
    private FilterViewModel filterController;
    private View contentView;
    private StartPointSeekBar intensitySeekBar;

    private ScaleTextView hintText2;
    private ScaleTextView bottomLabel;
    private ScaleTextView captionLabel;
    private TextView titleText;
    private PreviewView glView;
    private PointF focusPoint;
    private View bottomSheet;
    private ConstraintLayout beautyLayout;
    private ConstraintLayout panel3Layout;
    private ConstraintLayout adjustPanel;
    private ConstraintLayout adjustPanel3;
    private ConstraintLayout beautyPanel;
    private ConstraintLayout rootView;
    private int defaultSize = 120;
    private CustomHorizontalScrollView toolScroll;
    private JPBeautyFragment beautyFragment;
    private FadeController outFocusY;
    private View overlayView;
    private EditDrawView drawView;
    private FadeController leftTouchBar;
    private ProgressBar loadingBar;
    private FilterAdjuster cropTool;
    private String currentTag;
    private int[] imageSize;
    private boolean applyOnSave = true;
    private boolean controlsVisible;

    /**
     * Pinch gestures resize the focus area only while beautyLayout is visible; otherwise every
     * callback declines the gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Ignores span changes under 4 pixels between events, so finger jitter does not nudge
            // the intensity; returning false keeps the detector comparing against the older span
            // until a real pinch accumulates.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4.0f) {
                return false;
            }

            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE && leftTouchBar != null) {

                // Clamps the per-event scale factor to 0.8..1.2 and maps it to a progress delta of
                // -20..+20; for example a factor of 1.05 adds 5 to the progress.
                float scaleFactor = (Math.max(Math.min(detector.getScaleFactor(), 1.2f), 0.8f) - 1f) * 100f;

                // Keeps the new progress in 0..100 regardless of how far the pinch goes.
                float value = Math.max(Math.min((intensitySeekBar.getProgress() + scaleFactor), 100f), 0f);

                intensitySeekBar.setValue((int) value);

                if (leftTouchBar != null) {
                    // Maps progress 0..100 to a radius term of 0.1..0.5; for example progress 60
                    // gives 60/200 + 0.1 = 0.4, and the 0.5 cap is reached at progress 80.
                    float alpha = Math.min((value / 200f) + 0.1f, 0.5f);
                    // Both fade controllers get the same radius, 0.2..0.6 in normalized units, so
                    // the two focus regions stay matched.
                    leftTouchBar.setFocusRadius(0.1f + alpha);
                    outFocusY.setFocusRadius(0.1f + alpha);

                    // The GL preview does not redraw on its own after a radius change, so a render
                    // is requested explicitly.
                    glView.requestRender();

                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The guide circle uses the unclamped-by-0.1 term times the shorter view
                        // side; on a 1080x1920 view with alpha 0.4 that is 432 pixels.
                        int size = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * alpha);
                        drawView.setFadeRadius(size);
                        drawView.invalidate();
                    }
                }

                AppLog.Logger.debug("SCALE EDIT PRE " + value);

                return true;
            }

            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            AppLog.Logger.debug("scalee1!!!!!!!!!");


            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                if (drawView != null) {
                    drawView.showFadeGuide();
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                if (drawView != null) {
                    drawView.hideFadeGuide();
                }
            }

            super.onScaleEnd(detector);
        }
    }

    /**
     * Dragging moves the shared focus point of both fade controllers while beautyLayout is
     * visible.
     */
    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                PointF d = detector.getFocusDelta();
                // Assumes leftTouchBar and outFocusY are set whenever beautyLayout is visible;
                // unlike the scale path there is no null check here.
                focusPoint = leftTouchBar.getFocusPoint();
                PointF d2 = outFocusY.getFocusPoint();

                // Converts the pixel drag into the 0..1 range of the preview. Y is subtracted
                // because the focus point's Y axis runs opposite to screen Y.
                focusPoint.x += d.x / (float) glView.getWidth();
                focusPoint.y -= d.y / (float) glView.getHeight();

                // guarantee its not passing screen
                focusPoint.x = Math.max(Math.min(focusPoint.x, 1f), 0f);
                focusPoint.y = Math.max(Math.min(focusPoint.y, 1f), 0f);

                leftTouchBar.setFocusEnabled(true);
                outFocusY.setFocusEnabled(true);

                leftTouchBar.setFocusPoint(focusPoint);
                // outFocusY's own point object is overwritten with the clamped values so both
                // controllers hold equal but separate points.
                d2.set(focusPoint.x, focusPoint.y);
                outFocusY.setFocusPoint(d2);

                if (drawView != null) {
                    // Converts back to view pixels, flipping Y again with 1 - y so the guide lands
                    // under the finger.
                    drawView.drawFadeGuide(drawView.getWidth() * (focusPoint.x), drawView.getHeight() * (1f - (focusPoint.y)));
                }

                AppLog.Logger.verbose("OUTFOCUS MOVE " + focusPoint + " " + d);
            }

            // Always consumes the move, even when beautyLayout is hidden.
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            super.onMoveEnd(detector);

            if (leftTouchBar != null && drawView != null) {
                drawView.hideFadeGuide();
                glView.requestRender();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent event) {

            // While loading is shown, touches are consumed so no other gesture starts on the
            // image.
            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                return true;
            }

            // For album images, a touch is swallowed while the filter screen or the adjust panel
            // is open.
            if (fromAlbum == true) {
                if (findFilterFragment() != null) {
                    return true;
                }

                if (isAdjustPanelShown()) {
                    AppLog.Logger.debug("1");
                    return true;
                }
            }
            return super.onDown(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (fromAlbum == true) {
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            AppLog.Logger.debug("");

            // Any exception from the fling handling is logged and the fling counts as consumed.
            try {
                // right to left swipe..
                if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                    // A swipe must travel more than defaultSize, 120 pixels, to count.
                    if (e1.getX() - e2.getX() > defaultSize) {
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        // Horizontal swipes are ignored while any panel or tool screen is open, so
                        // filter switching never happens during a tool edit.
                        if ((beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) ||
                                (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) ||
                                (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) ||
                                (getFaceLiftFragment() != null)
                                || (getSpringFragment() != null) || (getNoseFragment() != null) || (getEyeFragment() != null)
                                || (findBlurFragment() != null)
                                || getDarkCircleFragment() != null || getSmileFragment() != null || getTiltFragment() != null
                                || findCropFragment() != null || getRotateFragment() != null
                                || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                                || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                                || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null) {
                            // skip
                        } else {
                            // With the filter screen open, a right-to-left swipe steps to the next
                            // filter.
                            if (findFilterFragment() != null && filterController != null) {
                                filterController.selectNextFilter();

                            } else {
                                if (findAutoBeautyFragment() != null) {
                                    // skip
                                } else {
                                    if (applyOnSave) {
                                        if (fromAlbum == false) {
                                            if (getActivity() != null) {
                                                ((JPActivity) getActivity()).isBackBlocked();
                                            }
                                        }

                                        // Returning false leaves the fling unconsumed in this
                                        // path.
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    // left to right swipe..
                    else if (e2.getX() - e1.getX() > defaultSize) {
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        if ((beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) ||
                                (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) ||
                                (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) ||
                                (getFaceLiftFragment() != null)
                                || (getSpringFragment() != null) || (getNoseFragment() != null) || (getEyeFragment() != null)
                                || (findBlurFragment() != null)
                                || getDarkCircleFragment() != null || getSmileFragment() != null || getTiltFragment() != null
                                || findCropFragment() != null || getRotateFragment() != null
                                || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                                || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                                || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null) {
                            // skip
                        } else {
                            // With the filter screen open, a left-to-right swipe steps back to the
                            // previous filter.
                            if (findFilterFragment() != null && filterController != null) {

                                filterController.selectPreviousFilter();
                            } else {
                                if (findAutoBeautyFragment() != null) {
                                    // skip
                                } else {
                                    if (applyOnSave) {
                                        if (fromAlbum == false) {
                                            if (getActivity() != null) {
                                                ((JPActivity) getActivity()).isBackBlocked();
                                            }
                                        }

                                        return false;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // bottom to top swipe..
                    if (e1.getY() - e2.getY() > defaultSize) {
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
                            AppLog.Logger.debug("layout_effect_whitenning_bottom pass");
                        } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                            AppLog.Logger.debug("layout_effect_outfocusing_bottom pass");
                        } else if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
                            AppLog.Logger.debug("layout_effect_smoothskin_bottom pass");
                        } else if (getFaceLiftFragment() != null || getSpringFragment() != null
                                || getNoseFragment() != null || getEyeFragment() != null
                                || (findBlurFragment() != null)
                                || getDarkCircleFragment() != null || getSmileFragment() != null || getTiltFragment() != null
                                || findCropFragment() != null || getRotateFragment() != null
                                || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                                || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                                || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null
                                || findAutoBeautyFragment() != null || findFilterFragment() != null) {
                            // skip
                        } else {
                            if (rootView != null && rootView.getVisibility() != View.VISIBLE) {
                                animateEditLayout(true);
                            }
                        }
                    } else if (e2.getY() - e1.getY() > defaultSize) {
                        // top to bottom swipe..
                        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                            // Unlike the other branches, a downward swipe during loading is
                            // reported as not consumed.
                            return false;
                        }

                        // A downward swipe acts as back for the first open screen or panel in this
                        // order; tool screens themselves are left alone.
                        if (findFilterFragment() != null) {
                            onBackPressed();
                        } else if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (isAdjustPanelShown()) {
                            onBackPressed();
                        } else if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
                            onBackPressed();
                        } else if ((beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) ||
                                getFaceLiftFragment() != null || getSpringFragment() != null
                                || getNoseFragment() != null || getEyeFragment() != null
                                || (findBlurFragment() != null)
                                || getDarkCircleFragment() != null || getSmileFragment() != null || getTiltFragment() != null
                                || findCropFragment() != null || getRotateFragment() != null
                                || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                                || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                                || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null
                                || findAutoBeautyFragment() != null) {
                            // skip
                        } else {
                            // The extra getActivity check here means the fling is consumed when
                            // there is no activity.
                            if (applyOnSave && getActivity() != null) {
                                if (fromAlbum == false) {
                                    if (getActivity() != null) {
                                        ((JPActivity) getActivity()).isBackBlocked();
                                    }
                                }

                                return false;
                            }
                        }
                    }

                    // Vertical flings that reach this point, including short ones, are consumed.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            AppLog.Logger.debug("robin back");

            AppLog.Logger.debug("");

            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                return true;
            }

            // Taps are consumed while loading or while any of the three beauty panels is visible,
            // so they don't fall through to the activity call below.
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                return true;
            } else {
                if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
                    return true;
                }

                if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
                    return true;
                } else if (isAdjustPanelShown() || getFaceLiftFragment() != null || getSpringFragment() != null
                        || getNoseFragment() != null || getEyeFragment() != null
                        || findBlurFragment() != null || getDarkCircleFragment() != null
                        || getSmileFragment() != null || getTiltFragment() != null
                        || findCropFragment() != null || getRotateFragment() != null
                        || getMosaicFragment() != null || findBreastFragment() != null || getMaleAbsFragment() != null
                        || getFemaleAbsFragment() != null || findAbsFragment() != null || getFemaleBreastFragment() != null
                        || getSkintoneFragment() != null || getWaistFragment() != null || getPelvisFragment() != null) {


                } else {
                    if (applyOnSave) {
                    }
                }

                // Reached for every tap not consumed above, including when a tool screen is open.
                if (getActivity() != null) {
                    ((JPActivity) getActivity()).isBackBlocked();
                }
            }
            return false;
        }
    }

}
