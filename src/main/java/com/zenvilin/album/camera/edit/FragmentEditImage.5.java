package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * 美化主要页面
 */
public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {

    private DisposableObserver<Boolean> loadDisposable;

    // 标志位
    /**
     * 外部图片
     */
    private boolean fromAlbum;

    private boolean bitmapApplied;

    private boolean hasPendingBitmap;

    private ConstraintLayout toolPanel;

    private TextView greetingText;
    private ConstraintLayout greetingLayout;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView effectScrollView;
    private View overlayView;
    private boolean controlsVisible;
    private boolean isBusy;

    private ScaleTextView bottomLabelFirst;

    private PreviewView glView;
    private ProgressBar loadingBar;
    private ObjectAnimator fadeAnimator;

    private int[] imageSize;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean gpuReady;

    private boolean gpuLoaded = false;

    private ConstraintLayout bannerLayout;
    private ScaleTextView hintLabel;
    private View infoBlock;

    private JPBeautyFragment beautyFragment;

    public interface LoadCallback {
        /**
         * 加载完成;
         */
        void onLoaded();

        /**
         * 加载失败；
         */
        void onFailed();
    }

    public interface EditStateListener {
        /**
         * 完成
         */
        void onCompleted();

        /**
         * 关闭
         */
        void onCancelled();
    }

    private EditStateListener editListener2;


    //// for album flow   ////

    private void loadImageDefault() {

        // Loads with no callback, so success or failure is reported only through the toast and the
        // view state.
        loadImage(null);
    }

    /**
     * 加载外部图片；可以中断之前的任务，避免并发问题；
     * 失败时给出提示。
     */
    private void loadImage(LoadCallback loadCallback) {

        if (!fromAlbum) {
            return;
        }
        // The edit listener is told the previous edit is cancelled before any early return, so it
        // is notified even when this load goes no further.
        if (editListener2 != null) {
            editListener2.onCancelled();
        }
        // Without an output uri, or before layout has finished, there is nothing to show, so the
        // fragment is detached rather than left empty.
        if (CameraConfig.outputUri == null || !mIsLayoutComplete) {
            detachFragment();
            return;
        }

        // Disposing the earlier observer means a result from an older decode never reaches the UI,
        // so only the latest loadImage call applies its image.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            AppLog.Logger.debug("from extern exist task cancel try : ");
            loadDisposable.dispose();
        }

        String path = CameraConfig.outputUri.getPath();
        if (isSize512Image(path)) {
            detachFragment();
            return;
        }
        AppLog.Logger.debug("from extern");
        loadDisposable = new DisposableObserver<Boolean>() {

            @Override public void onNext(Boolean loadResult) {
                AppLog.Logger.debug("roakkk interval onNext " + loadResult + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                // The result can arrive after the fragment has been detached; it is dropped then
                // so no view or string lookup runs on a detached fragment.
                if (isDetached() ) {
                    return;
                }
                if (!loadResult ) {
                    hideOverlay();
                    if (getActivity() != null) {
                        showToast(true, getString(R.string.beautyx_load_img_failed));
                    }
                    if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                    if (loadCallback != null) loadCallback.onFailed();
                } else {
                    AppLog.Logger.debug("");
                    updateSmallImageFlag();

                    if (fromAlbum) {
                        // The thumbnail is pushed to the view only when one is pending and not yet
                        // applied; selection mode passes gpuHandler, the other path passes null.
                        if (hasPendingBitmap && !bitmapApplied) {
                            if (CameraConfig.isSelectionMode) {
                                glView.setImageWithParams(CameraConfig.lastThumbnail, gpuHandler, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                            } else {
                                glView.setImageWithParams(CameraConfig.lastThumbnail, null, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                            }
                        }
                        // imageSize is filled only once and only from a live thumbnail, so a
                        // recycled bitmap is never read; for a 1080 by 1920 thumbnail it becomes
                        // {1080, 1920}.
                        if (imageSize == null && CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                            imageSize = new int[2];
                            imageSize[0] = CameraConfig.lastThumbnail.getWidth();
                            imageSize[1] = CameraConfig.lastThumbnail.getHeight();
                        }
                        gpuLoaded = true;
                    } else {
                        onImageLoaded(CameraConfig.outputUri);
                    }
                    if (loadCallback != null){
                        loadCallback.onLoaded();
                    }
                }
            }

            // Errors from the decode are swallowed here, so neither the failure toast nor
            // loadCallback.onFailed runs for a thrown exception.
            @Override public void onError(Throwable e) {

            }

            @Override public void onComplete() {
                AppLog.Logger.debug("roakkk interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
            }
        };

        // This is checked after the early return on !fromAlbum, so fromAlbum is always true here
        // and the progress bar is never shown by this line.
        if (loadCallback != null && !fromAlbum && loadingBar != null) loadingBar.setVisibility(View.VISIBLE);

        // 还需要计算
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // The dispose check comes before decoding, so a load superseded before this runs
                // on the io thread never decodes and never emits; the observer then gets no
                // callback at all.
                if (loadDisposable == null || loadDisposable.isDisposed()) {
                    return;
                }
                // decodeSourceImage is given the observer so it can see the same disposed state;
                // whatever it returns is delivered on the main thread.
                emitter.onNext(decodeSourceImage(loadDisposable));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(loadDisposable);
    }


    private void playGreetingAnimation(boolean isHello) {
        if (greetingLayout == null) {
            return;
        }
        if (isHello) {
            if (greetingText != null) {
                greetingText.setText("Hello, ");
            }
        } else {
            if (greetingText != null) {
                greetingText.setText("Bye, ");
            }
        }

        // Any running banner animation is cleared first so the two animations do not overlap.
        if (bannerLayout != null && bannerLayout.getAnimation() != null) {
            bannerLayout.clearAnimation();
        }
        // The animator is built once and reused; restarting it begins from the alpha the layout
        // had when it was first created.
        if (fadeAnimator == null) {
            greetingLayout.setVisibility(View.VISIBLE);
            // Alpha holds at 1 for most of the 1000 ms and drops to 0 only in the last quarter,
            // since the keyframes are evenly spaced.
            fadeAnimator = ObjectAnimator.ofFloat(greetingLayout, View.ALPHA, greetingLayout.getAlpha(), 1f, 1f, 1f, 0f);
            fadeAnimator.setDuration(1000);
            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The layout is hidden at the end so the fully transparent view no longer
                    // takes up layout space.
                    if (greetingLayout != null) {
                        greetingLayout.setVisibility(View.GONE);
                    }
                }
            });
            fadeAnimator.start();
        } else {
            greetingLayout.setVisibility(View.VISIBLE);
            fadeAnimator.start();
        }
    }

}
