/*
 * Lets the user try filters on one of two bundled sample photos, a "sight" image and a "selfie"
 * image, shown in a GL preview. init builds the shader engine and filter panel, then copies the
 * samples to app storage on an IO thread; when that completes the sight source is selected.
 * setSource passes the file to loadSource, which decodes, downscales and evens the bitmap off the
 * main thread before applyImage puts it in the preview. Filter choices arrive through the panel
 * callbacks, which set the shader on the preview and post a FilterSelection event. Swipes and the
 * apply button step through filters. sourceBitmap, currentShader and loadObserver are shared
 * between these paths, and only the most recent load delivers its result.
 */
package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.camera.FilterSelection;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.filter.CykikFilterEngine;
import com.zenvilin.album.camera.filter.FilterItem;
import com.zenvilin.album.camera.filter.FilterSetLoader;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.filter.ui.FilterFragment;
import com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.GLTextureBase;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.anim.effects.AnimationFactory;
import com.zenvilin.base.anim.effects.AnimationType;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.LetterSpacingTextView;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Overrides the NaturalFragment hooks for layout, view lookup, setup, clicks, back press and
 * enter/exit animation, and its views register this fragment as their click listener.
 */
public class FragmentFilterExperience
        extends NaturalFragment
{
    public static final String TAG = FragmentFilterExperience.class.getSimpleName();

    /**
     * Which sample photo is in the preview; setSource switches between the two values.
     */
    public enum ImageSource
    {
        SIGHT,
        SELFIE
    }

    /**
     * Child view that hosts the FilterFragment placed by showFilterFragment.
     */
    private FrameLayout filterContainer;
    private ImageSource source;
    /**
     * File names used under files/drawable/ by prepareSampleImages for the copied samples.
     */
    private String sampleSightName = "sample_sight.png";
    private String sampleSelfieName = "sample_selfie.png";
    private File sightFile;
    private File selfieFile;
    /**
     * Minimum finger travel in pixels, along the dominant axis, before onFling treats a fling as a
     * swipe.
     */
    private int swipeThreshold = 120;
    private ConstraintLayout containerLayout;
    private ScaleImageView closeButton;
    private ScaleImageView applyButton;
    private PreviewView previewView;
    private CandyCircleProgress loadingIndicator;
    private FilterViewModel filterPanel;
    private TextView messageView;
    private GestureDetector gestureDetector;
    private CykikFilterEngine shaderFactory;
    /**
     * Stays null until a panel callback picks a filter; applyImage takes its delayed, unfiltered
     * path while it is null.
     */
    private Shader currentShader;
    private Uri sourceUri;
    private LetterSpacingTextView titleView;
    private ConstraintLayout bottomPanel;
    private TextView sightLabel, selfieLabel;

    /**
     * Receives the result of the current background decode; loadSource disposes the previous one
     * so a slower earlier load cannot overwrite a newer choice.
     */
    private DisposableObserver<Boolean> loadObserver;
    /**
     * Built in init before prepareSampleImages subscribes with it; its completion selects the
     * sight source.
     */
    private CompletableObserver imageLoadObserver;
    private EditCallback listener;

    /**
     * Decoded image shown in the preview, owned here; loadImageFromUri recycles the old one before
     * decoding a replacement.
     */
    private Bitmap sourceBitmap;

    private LayoutHelper styleLoader;

    public static FragmentFilterExperience newInstance() {
        return new FragmentFilterExperience();
    }

    private void showFilterFragment() {
        // commitNowAllowingStateLoss runs the replace synchronously and does not throw if state
        // was already saved. The panel passed in must already exist, which is why init and
        // onActivityResult call initFilterPanel first.
        getChildFragmentManager().beginTransaction().replace(filterContainer.getId(), FilterFragment.Companion.create(filterPanel, new FilterFragment.FilterCallback() {
            @Override
            public void onSettingsRequested() {

            }

            // With no filters to show, the user is told and the whole fragment is detached.
            @Override
            public void onNoFilters() {
                showToast(true, getString(R.string.noti_no_filter));
                detachFragment();
            }

            @Override
            public void onDismissRequested() {
                showToast(getString(R.string.btn_cancel));
            }
        }, 0.0F), "frag_filter_ex").commitNowAllowingStateLoss();

    }

    /**
     * Picks the selfie sample variant: true only for country codes MX, BR, AR or PE, compared
     * without case.
     */
    private boolean isLatinAmericanLocale() {
        String country = getResources().getConfiguration().locale.getCountry();

        return country.equalsIgnoreCase("MX") || country.equalsIgnoreCase("BR") ||
                country.equalsIgnoreCase("AR") || country.equalsIgnoreCase("PE");
    }

    /**
     * Downscales an over-limit bitmap through the native library. Example with textureLevel 0: the
     * limit becomes 3000 and maxSize 2109. A 4000x3000 image gives ratio 2109/4000 = 0.52725, so
     * 2109x1581.75, truncated and made even to 2108x1580. The input is recycled and a new bitmap
     * returned, but an image within the limit is returned as is.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int textureLevel = BaseConfig.textureLevel;
        if (BaseConfig.textureLevel == 0) textureLevel = 3000;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // A bitmap within the limit on both sides is returned as is, so the caller may get back
        // the same object it passed in.
        if (w <= textureLevel && h <= textureLevel) return bitmap;

        // The target is a fixed fraction of the limit, so a resized image lands well under it
        // (3000 gives 2109).
        int maxSize = (int) (textureLevel * 0.703125f);

        // The ratio divides by the width whenever the width is over the limit, otherwise by the
        // height.
        float fRatio = (float) maxSize / ((w > textureLevel) ? w : h);

        float _w = w * fRatio;
        float _h = h * fRatio;

        AppLog.Logger.debug("GGGG checkNResizeBitmap resized bitmap before " + w + " " + h + " after : " + _w + " " + _h);
        // The pixels are handed to the native object before the Java bitmap is recycled; the
        // result comes from takeBitmap.
        ImageNativeLibrary nl = new ImageNativeLibrary(bitmap);
        bitmap.recycle();

        MemoryLogger.logMemory();

        // the native scaler needs even dimensions
        nl.scale(((int) _w) % 2 == 1 ? ((int) _w - 1) : (int) _w,
                ((int) _h) % 2 == 1 ? ((int) _h - 1) : (int) _h, ImageNativeLibrary.ScaleMode.BilinearInterpolation);

        Bitmap newBitmap = nl.takeBitmap();
        AppLog.Logger.debug("GGGG checkNResizeBitmap resized bitmap result " + (newBitmap != null));
        return newBitmap;
    }

    /**
     * Without a listener, cancelling does nothing.
     */
    private void cancelEdit() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Decodes sourceUri into sourceBitmap and returns true only when sourceBitmap was replaced. It
     * decodes twice: once for bounds only, then for pixels with subsampling chosen from those
     * bounds. Between steps it checks whether the observer was disposed, frees whatever it decoded
     * and returns false. Example with textureLevel 0: a 4032x3024 file reaches the 4000 limit, so
     * it decodes at 2016x1512. That is under resizeBitmap's 3000 limit and already even, so it is
     * used unchanged.
     */
    private boolean loadImageFromUri(DisposableObserver observer) {

        try {
            // The old image is recycled before decoding even starts, so on failure sourceBitmap
            // points at a recycled bitmap.
            if (sourceBitmap != null && !sourceBitmap.isRecycled())
                sourceBitmap.recycle();

            String filePath = sourceUri.getPath();

            InputStream is = new FileInputStream(filePath);

            // Stops early if a newer load has already disposed this observer.
            if (observer != null && observer.isDisposed()) {
                is.close();
                return false;
            }

            // A bounds-only decode reads outWidth and outHeight without allocating pixels; the
            // stream is then reopened because it has been consumed.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            is = new FileInputStream(filePath);

            // Mutable so later native or GL steps can work on the bitmap in place.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            opt.inPreferQualityOverSpeed = true;

            // The decode threshold defaults to 4000 when no texture level is set, while
            // resizeBitmap defaults to 3000, so both can apply to one image.
            int textureLevel = BaseConfig.textureLevel;
            if (BaseConfig.textureLevel == 0) textureLevel = 4000;

            // Subsampling by 2 halves each side at decode time, such as 8000x6000 to 4000x3000,
            // before the finer resize.
            if (options.outWidth >= textureLevel || options.outHeight >= textureLevel) {
                AppLog.Logger.debug("setEditImgFromUri sampling 2 : " + options.outWidth + " " + options.outHeight + " " + BaseConfig.textureLevel);
                opt.inSampleSize = 2;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
            is.close();

            // If disposed after the costly decode, the fresh bitmap is recycled so it does not
            // linger.
            if (observer != null && observer.isDisposed()) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                return false;
            }

            // resizes if needs
            Bitmap resized = resizeBitmap(bitmap);

            // Trims one pixel from any odd side, for example 1001x750 to 1000x750, since
            // resizeBitmap only evens sizes it actually scales.
            if (resized.getWidth()%2!=0 || resized.getHeight()%2!=0){
                AppLog.Logger.debug("setEditImgFromUri size % 2 is not , resizing");
                resized = Bitmap.createScaledBitmap(resized,
                        resized.getWidth() - resized.getWidth() % 2,
                        resized.getHeight() - resized.getHeight() % 2, false);
            }

            // Last disposal check before publishing. bitmap and resized may be the same or already
            // recycled objects, hence the isRecycled guards.
            if (observer != null && observer.isDisposed()) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                if (resized != null && !resized.isRecycled()) resized.recycle();
                MemoryLogger.logMemory();
                return false;
            }

            sourceBitmap = resized;
            return true;

        } catch (Exception e) {
            AppLog.Logger.debug("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
        }
        // Any exception, such as a missing file or a null decode, is logged and reported as false.
        return false;
    }

    /**
     * Rebuilds the filter panel, starting from previousFilterId (init passes -1). Both selection
     * callbacks do the same thing: they build a shader from the item's type, path, strength, blend
     * mode and params, store it as currentShader, set it on the preview and announce it on the
     * EventBus.
     */
    private void initFilterPanel(int previousFilterId) {

        filterPanel = FilterSetLoader.INSTANCE.createFilterManager(getContext(), new FilterViewModel.FilterListener() {
            @Override
            public void onFavorChanged(int position, boolean isFavored) {

            }


            @Override
            public void onFilterSelected(FilterItem mCurrentFilter, int position) {
                // The shader engine is the one created in init, so the panel must not fire before
                // init has run.
                Shader selectedShader = shaderFactory.createShader(getContext(), mCurrentFilter.getFilter().getType(),
                        mCurrentFilter.getFilter().getPath(), mCurrentFilter.getStrength(), mCurrentFilter.getFilter().getBlendMode(),
                        mCurrentFilter.getFilter().getParams(), true);
                currentShader = selectedShader;
                previewView.setShader(currentShader);
                // Other parts of the app learn of the choice only through this bus event.
                EventBus.getInstance().post(new FilterSelection(selectedShader, mCurrentFilter, position, true));
            }

            @Override
            public void onFilterAutoSelected(FilterItem mCurrentFilter, int position) {
                Shader selectedShader = shaderFactory.createShader(getContext(), mCurrentFilter.getFilter().getType(),
                        mCurrentFilter.getFilter().getPath(), mCurrentFilter.getStrength(), mCurrentFilter.getFilter().getBlendMode(),
                        mCurrentFilter.getFilter().getParams(), true);
                currentShader = selectedShader;
                previewView.setShader(selectedShader);
                EventBus.getInstance().post(new FilterSelection(selectedShader, mCurrentFilter, position, true));
            }
        }, previousFilterId);

        // notifySelected is only called when creation returned a panel.
        if (filterPanel != null) {
            filterPanel.notifySelected();
        }
    }

    private void prepareSampleImages() {
        // Copies the sample sight and selfie images into the app's files folder
        if (getContext() == null) return;


        // Runs on an IO thread and completes on the main thread, where imageLoadObserver selects
        // the sight source.
        Completable.create(emitter -> {
            String tempPath = getContext().getFilesDir().getAbsolutePath() + "/drawable/";
            File sightDir = new File(tempPath);
            // The file named by sampleSightName receives the sight drawable and becomes sightFile;
            // the one named by sampleSelfieName receives the selfie drawable and becomes
            // selfieFile.
            File sightImage = new File(tempPath + sampleSelfieName);
            File selfieImage = new File(tempPath + sampleSightName);

            // mkdirs creates the drawable folder under the files directory on first run.
            if (!sightDir.exists()) {
                sightDir.mkdirs();
            }
            // sight
            if (!selfieImage.exists()) {
                saveBitmap(selfieImage, BitmapFactory.decodeResource(getResources(),
                        R.drawable.sample_sight), Bitmap.CompressFormat.PNG, 100);
            }
            // The files are registered even when they already existed, so later runs reuse the
            // copies without decoding resources again.
            setSightFile(selfieImage);

            // selfie
            if (!sightImage.exists()) {
                // The selfie variant depends on the device country at first copy; an existing file
                // is kept even if the locale changes later.
                saveBitmap(sightImage, BitmapFactory.decodeResource(getResources(),
                        isLatinAmericanLocale() ? R.drawable.sample_selfie_new_la : R.drawable.sample_selfie_new),
                        Bitmap.CompressFormat.PNG, 100);
            }
            setSelfieFile(sightImage);
            // The completion signal is what triggers setSource(SIGHT), so no image is loaded
            // before both files are set.
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(imageLoadObserver);

    }


    /**
     * Shows a decoded bitmap in the preview and hides the loading indicator. A missing activity or
     * a null or recycled bitmap detaches the fragment instead.
     */
    private void applyImage(Bitmap bitmap) {

        if (getActivity() == null || bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }


        AppLog.Logger.debug("gpuimage set data imme");
        if (previewView != null) {

            if (currentShader==null){
                // no filter selected yet, wait a moment and show the image unfiltered
                Completable.timer(1, TimeUnit.SECONDS).subscribe(new Action() {
                    @Override
                    public void run() throws Exception {

                        // After the one-second wait, the base shader and image are set from a
                        // computation thread; the fade-in then runs on the main thread.
                        Completable.create(new CompletableOnSubscribe() {
                            @Override
                            public void subscribe(CompletableEmitter emitter) throws Exception {
                                // The preview may be gone by the time the timer fires.
                                if (previewView!=null){
                                    previewView.setShader(new Shader(new BaseFilter()));
                                    previewView.setImage(bitmap);
                                }
                                emitter.onComplete();

                            }
                        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onComplete() {
                                // The fade-in is skipped if the fragment has lost its activity
                                // during the delay.
                                if (previewView != null && getActivity() != null) {

                                    ((View) previewView).setAlpha(1);
                                    ((View) previewView).startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                            R.anim.fade_in));
                                }
                                if (loadingIndicator != null) {
                                    loadingIndicator.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });
                    }
                });
            } else {
                // With a filter already chosen, the image and current shader go to the preview
                // together at normal rotation.
                previewView.setImageWithParams(bitmap, null, currentShader,
                        Rotation.NORMAL, false, false);
                ((View) previewView).setAlpha(1);
                ((View) previewView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                if (loadingIndicator != null) loadingIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Compresses bmp into file at the given format and quality. On an IOException it logs and
     * closes the stream, so a partial file may remain.
     */
    private void saveBitmap(File file, Bitmap bmp, Bitmap.CompressFormat format, int quality) {

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bmp.compress(format, quality, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e("app", e.getMessage());
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }

    /**
     * Switches the preview to the chosen sample. Selecting the current source, or a source whose
     * file is not set yet, does nothing. On a switch it starts the load, highlights the chosen
     * label, dims the other and notifies the listener.
     */
    public void setSource(ImageSource source) {
        // Makes repeated taps on the active label free.
        if (this.source == source) return;

        switch (source) {
            case SIGHT:
                // source is only updated when the file exists, so a later call can still switch
                // once the file is set.
                if (sightFile != null) {
                    this.source = source;
                    this.sourceUri = Uri.fromFile(sightFile);
                    loadSource(sourceUri);

                    if (getActivity() != null) {
                        // Label colours are changed through runOnUiThread so this method can be
                        // reached from non-main threads.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (sightLabel != null) {
                                    sightLabel.setTextColor(Color.parseColor("#1ED8C5"));
                                }
                                if (selfieLabel != null) {
                                    selfieLabel.setTextColor(Color.parseColor("#88454545"));
                                }
                            }
                        });
                    }
                    // The listener is told right after the load starts, not after the image
                    // appears.
                    if (listener != null) {
                        listener.onSightSelected();
                    }
                }
                break;
            case SELFIE:
                if (selfieFile != null) {
                    this.source = source;
                    this.sourceUri = Uri.fromFile(selfieFile);
                    loadSource(sourceUri);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (selfieLabel != null) {
                                    selfieLabel.setTextColor(Color.parseColor("#1ED8C5"));
                                }
                                if (sightLabel != null) {
                                    sightLabel.setTextColor(Color.parseColor("#88454545"));
                                }
                            }
                        });
                    }

                    if (listener != null) {
                        listener.onSelfieSelected();
                    }
                }
                break;
        }
    }

    /**
     * Reads only the header. Example: 512x768 returns true and 1024x1024 returns false. An
     * unreadable file leaves sizes that are not 512, so it returns false.
     */
    protected boolean isSize512(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return options.outWidth == 512 || options.outHeight == 512;
    }

    protected void hideContainer() {
        containerLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts an asynchronous decode of uri and returns true once it has started. It returns false
     * and detaches the fragment for a null uri or an image with either side exactly 512. Success
     * is reported to loadObserver on the main thread.
     */
    public boolean loadSource(Uri uri) {
        if (uri == null) {
            detachFragment();
            return false;
        }
        // 512 크기는 받지 않는 조건
        if (!isSize512(uri.getPath())) {

            // Disposing the previous observer makes its in-flight load bail out at its next
            // isDisposed check.
            if (loadObserver != null && !loadObserver.isDisposed()) {
                loadObserver.dispose();
            }

            loadObserver = new DisposableObserver<Boolean>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onNext(Boolean success) {

                    // A result that arrives after the fragment is detached is dropped.
                    if (isDetached()) return;
                    // A failed decode hides the main container and shows a red message for 700 ms.
                    if (!success) {
                        hideContainer();
                        if (getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage(getString(R.string.selfie_not_detected), 700, false);
                                }
                            });

                        }
                        return;
                    }
                    AppLog.Logger.debug("");
                    // sourceBitmap was set by loadImageFromUri on the IO thread before this
                    // main-thread callback.
                    applyImage(sourceBitmap);

                }

                @Override
                public void onError(Throwable e) {
                }
            };

            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                    if (loadObserver != null) {
                        if (!loadObserver.isDisposed()) {
                            // The emission happens only if the observer is still live at the
                            // moment the work starts on the IO thread.
                            emitter.onNext(loadImageFromUri(loadObserver));
                            emitter.onComplete();
                        }
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(loadObserver);
            return true;
        } else {
            // The 512 case is handled like a missing uri: the fragment is detached.
            detachFragment();
            return false;
        }

    }

    public void setSightFile(File sightFile) {
        this.sightFile = sightFile;
    }

    public void setSelfieFile(File selfieFile) {
        this.selfieFile = selfieFile;
    }

    public void setListener(EditCallback listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_filter_experience;
    }

    /**
     * Sets up in dependency order: the shader engine, gestures and fonts, then imageLoadObserver
     * before prepareSampleImages subscribes with it, then the filter panel before
     * showFilterFragment hands it to the child fragment.
     */
    @Override
    protected void init() {
        // The engine's callback asks the preview to render again, presumably when a shader's
        // resources become ready; it tolerates a missing preview.
        shaderFactory = CykikFilterEngine.Provider.getInstance(() -> {
            if (previewView!=null){
                previewView.requestRender();
            }
        });
        shaderFactory.init(getContext());

        gestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener());
        styleLoader = LayoutHelper.getInstance2(getContext());
        // Uses the labels assigned in findViews, so they must be set by this point.
        styleLoader.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.text_subhead_size, sightLabel, selfieLabel);

        styleLoader.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.text_actionbar_size, titleView);

        imageLoadObserver = new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                AppLog.Logger.info("imageLoadObserver onSubscribe");
            }

            @Override
            public void onComplete() {
                AppLog.Logger.info("imageLoadObserver onComplete");
                // Completion of the sample copy selects the sight image, which starts the first
                // load.
                setSource(ImageSource.SIGHT);
            }

            @Override
            public void onError(Throwable e) {
                AppLog.Logger.debug("imageLoadObserver onError : " + e.toString());
            }
        };

        // A panel that already exists is kept, such as one rebuilt by onActivityResult.
        if (filterPanel == null) {
            initFilterPanel(-1);
        }

        prepareSampleImages();

        showFilterFragment();
    }

    @Override
    protected void findViews(View view) {
        containerLayout = view.findViewById(R.id.container_layout);
        // Top and bottom panel heights come from shared pixel sizes so this screen matches others.
        view.findViewById(R.id.top_panel).getLayoutParams().height = HtmlHelper.pixelHeight;

        bottomPanel = view.findViewById(R.id.bottom_panel);

        closeButton = view.findViewById(R.id.left_1_imgbtn);
        applyButton = view.findViewById(R.id.right_1_imgbtn);
        sightLabel = view.findViewById(R.id.sight_tv);
        selfieLabel = view.findViewById(R.id.selfie_tv);

        titleView = view.findViewById(R.id.center_title_tv);
        filterContainer = view.findViewById(R.id.filter_container);

        if (titleView!=null){
            titleView.setTextColor(0xFF454545);
            titleView.setShadowLayer(0,0,0,0);
        }

        bottomPanel.getLayoutParams().height = HtmlHelper.pixelDepth;

        closeButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        sightLabel.setOnClickListener(this);
        selfieLabel.setOnClickListener(this);

        // A touch that starts while the loading indicator is visible returns false and passes on;
        // otherwise every touch goes to the swipe detector and is consumed.
        view.findViewById(R.id.fragment_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (loadingIndicator!=null && loadingIndicator.getVisibility() == View.VISIBLE){
                    return false;
                }
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        previewView = (GLTextureBase) view.findViewById(R.id.preview_view);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        // The indicator starts visible, which blocks swipes until applyImage hides it.
        loadingIndicator.setVisibility(View.VISIBLE);
        messageView = view.findViewById(R.id.message_tv);

    }

    /**
     * Shows message with a 400 ms fade-in, holds it for duration ms, then fades it out over 500 ms
     * and sets it to GONE. For 700 that is about 1.6 s. success picks the primary colour,
     * otherwise red.
     */
    public void showMessage(final String message, final int duration, boolean success) {
        try {
            messageView.setText(message);
            messageView.bringToFront();
            if (success) {
                messageView.setBackgroundColor(CameraConfig.primaryColor);
            } else {
                messageView.setBackgroundColor(Color.parseColor("#ff4444"));
            }

            AnimationFactory.AnimationBuilder builder = AnimationFactory.create(AnimationType.FadeIn);
            builder.setDuration(400L);
            builder.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    messageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    AnimationFactory.AnimationBuilder builder = AnimationFactory.create(AnimationType.FadeOut);
                    builder.setDuration(500L);
                    // The fade-out is delayed by duration, so duration is how long the text stays
                    // fully visible.
                    builder.setDelay(duration);
                    builder.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            messageView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    builder.playOn(messageView);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            builder.playOn(messageView);
        } catch (Exception e) {
            AppLog.Logger.debug("error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs the pre- and post-enter hooks back to back with no animation in between.
     */
    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();

        onPostEnterAnim();

    }

    /**
     * No exit animation; the listener's end callback is called at once so the caller can continue.
     */
    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        if (listener!=null){
            listener.onAnimationEnd(null);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1003 with result code 2002 rebuilds the panel, starting from the
        // returned filterId (default -1), and puts the filter fragment back.
        if (requestCode == 1003){
            if (resultCode == 2002){
                initFilterPanel(data.getIntExtra("filterId", -1));
                showFilterFragment();
            }
        }
    }

    /**
     * Back is always consumed here and turned into a cancel request to the listener.
     */
    @Override
    public boolean onBackPressed() {
        cancelEdit();
        return true;
    }

    /**
     * Implemented by the host: the two selection calls come from setSource and onCancel from the
     * close button or back press.
     */
    public interface EditCallback {
        public void onSightSelected();

        public void onSelfieSelected();

        public void onCancel();
    }

    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        public SwipeGestureListener() {
            super();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        /**
         * Acts on the dominant axis only. Example: a fling from x=500 to x=300 with 50 px of
         * vertical travel is horizontal, and 200 > 120, so it calls moveNext. Any swipe is ignored
         * while loading, and vertical swipes trigger nothing else. Exceptions are logged and the
         * event is still reported handled.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    // right to left swipe
                    if ((e1.getX() - e2.getX()) > swipeThreshold) {
                        if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        // Right-to-left goes to the next filter and left-to-right to the previous
                        // one, through the panel's own selection callbacks.
                        filterPanel.moveNext();

                    } else if ((e2.getX() - e1.getX()) > swipeThreshold){
                        if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        filterPanel.movePrevious();

                    }
                } else {
                    // Vertical swipes only check the loading state and otherwise have no effect.
                    if ((e1.getY() - e2.getY()) > swipeThreshold) {
                        if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                    } else if ((e2.getY() - e1.getY()) > swipeThreshold) {
                        if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE) {
                            return false;
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Routes clicks: close cancels, the apply button picks a random filter, and the two labels
     * switch source.
     */
    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        switch (v.getId()){
            case R.id.left_1_imgbtn :
                cancelEdit();
                break;
            case R.id.right_1_imgbtn:
                // The apply button does not save anything; it asks the panel for a random next
                // filter.
                if (filterPanel!=null) filterPanel.selectNextRandom();
                break;
            case R.id.selfie_tv:
                setSource(ImageSource.SELFIE);
                break;
            case R.id.sight_tv:
                setSource(ImageSource.SIGHT);
                break;
        }
    }
}
