/*
 * Older landing screen. It shows a preview bitmap, holding it back until the root view exists, and
 * forwards clicks on four views to an ActionListener together with paths built from the capture
 * date in newInstance. As an ImageSaver.SaveCallback it receives onUriSaved, stores the saved uri
 * and calls onPictureReady. onPictureReady notifies the CompleteListener and runs shareImage if a
 * share is pending. shareImage sends an ACTION_SEND intent, and on Android N and later non-content
 * uris go through fixUriForShare, which builds FileProvider uris and copies files on secondary
 * storage into the cache first. The busy flag refuses remove() during the enter and exit
 * animations.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.save.StorageUtils;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.ui.ArcProgress;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleTextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FragmentLandingOld extends NaturalFragment implements ImageSaver.SaveCallback {
    public interface ActionListener {
        void onAction(int id, String fileName, String filePath);
    }

    public interface CompleteListener {
        void onDone();
    }

    public static final String TAG = FragmentLandingOld.class.getSimpleName();


    private ScaleConstraintLayout footerLayout;
    private ScaleTextView shareText;
    private ScaleTextView cancelText;
    private ImageView previewImage;
    private ImageView loadingView;
    private ArcProgress progressArc;

    private FragmentLandingOld.ActionListener listener;
    private FragmentLandingOld.CompleteListener completeListener;

    private Uri pictureUri;
    /**
     * True while the enter or exit animation runs; remove() returns early while it is set.
     */
    private boolean busy;
    /**
     * Package the share intent is aimed at; also used for the store fallback when starting the
     * share fails.
     */
    private String targetPackage = "";
    /**
     * Bitmap held by setPreviewBitmap while root was null; applyLayout applies it when
     * hasPendingBitmap is set.
     */
    private Bitmap pendingBitmap;
    private boolean pendingShare = false;
    private boolean hasPendingBitmap = false;
    private String fileName;
    private String filePath;

    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyToCache(Context context, @NonNull Uri uri, @NonNull String suffix) {
        String oldfilePath = uri.getPath();
        String newFilePath = context.getCacheDir() + "/sharedPicture" + suffix;
        File cache = new File(context.getCacheDir(), "sharedPicture" + suffix);
        if (cache.exists()) {
            Logger.debug("robin delete old shared file");
            cache.delete();
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(oldfilePath));
            bos = new BufferedOutputStream(new FileOutputStream(newFilePath, false));
            byte[] buf = new byte[1024];
            int length;
            // write only the bytes actually read in each pass
            while ((length = bis.read(buf)) != -1) {
                bos.write(buf, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Method that will give us file uri for sharing
     *
     * @param uri current uri of the image
     * @return permitted uri for Android N+
     */
    private Uri fixUriForShare(Uri uri) {

        // Below Android N the uri is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String secondaryStorage = StorageUtils.getSecondaryStoragePath(getActivity());
            // The uri counts as being on the SD card when its string contains the secondary
            // storage path.
            boolean fromSd = uri.toString().contains(secondaryStorage);
            Logger.debug("robin Nougat file share, is from Sd ? " + fromSd);

            if (fromSd) {
                // The extension is .png only when the uri ends with .png, otherwise .jpg; the
                // cache file name here has to match the one copyToCache wrote.
                String ext = ".jpg";
                if (uri.toString().endsWith(".png")) {
                    ext = ".png";
                }

                // The authority is the package name plus ".provider", which must match the app's
                // registered FileProvider authority for getUriForFile to succeed.
                if (copyToCache(getActivity(), uri, ext)) {
                    uri = FileProvider.getUriForFile(
                            getActivity(),
                            getActivity().getPackageName() + ".provider",
                            new File(getActivity().getCacheDir(), "/sharedPicture" + ext)
                    );
                } else {
                    Logger.debug("robin fail to create file");
                }
            } else {
                String[] splitted = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (splitted != null && splitted.length > 0) {
                    uri = FileProvider.getUriForFile(
                            getActivity(),
                            getActivity().getPackageName() + ".provider",
                            new File(Environment.getExternalStorageDirectory(), splitted[splitted.length - 1])
                    );
                } else {
                    Logger.debug("robin fail to make content uri");
                }
            }
            Logger.debug("robin converted uri : " + uri);

        }
        return uri;
    }


    /**
     * Applies fonts and any deferred preview bitmap. When the display helper reports scaling, the
     * share and cancel texts get 10 dp padding on the left, top and right, 20 dp at the bottom and
     * half of 10 dp as drawable padding, and the footer becomes a square of the scaled
     * button_main_size.
     */
    private void applyLayout() {
        if (getActivity() == null) {
            return;
        }

        DisplayHelper dp = LayoutHelper.getInstance2(getActivity());
        dp.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.text_subtitle, cancelText, shareText);

        // Replays the bitmap that setPreviewBitmap stored while root was null.
        if (hasPendingBitmap) {
            setPreviewBitmap(pendingBitmap);
        }

        if (dp.isScaled()) {
            if (shareText != null) {
                int verticalPadding = dp.convertDpIntToPx(10);
                int horizontalPadding = dp.convertDpIntToPx(10);
                int compoundPadding = dp.convertDpIntToPx(20);

                shareText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, compoundPadding);
                shareText.setCompoundDrawablePadding(verticalPadding / 2);
            }
            if (cancelText != null) {
                int verticalPadding = dp.convertDpIntToPx(10);
                int horizontalPadding = dp.convertDpIntToPx(10);
                int compoundPadding = dp.convertDpIntToPx(20);

                cancelText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, compoundPadding);
                cancelText.setCompoundDrawablePadding(verticalPadding / 2);
            }
            if (footerLayout != null) {
                int targeSize = (int) dp.getScaledDimension(R.dimen.button_main_size);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) footerLayout.getLayoutParams();

                layoutParams.width = targeSize;
                layoutParams.height = targeSize;
                footerLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Both paths are derived from the same capture date and later passed to the ActionListener on
     * every click.
     */
    public static FragmentLandingOld newInstance(long date) {
        FragmentLandingOld fragment = new FragmentLandingOld();
        fragment.setFileInfo(CameraImageUtils.buildImagePath(date), CameraImageUtils.buildSecondaryImagePath(date));
        return fragment;
    }

    /**
     * Notifies the complete listener first. On success it turns on CameraConfig.gridEnabled and
     * keeps a non-null uri, then runs a pending share once and clears the flag.
     */
    private void onPictureReady(Uri uri, boolean complete) {
        if (completeListener != null) {
            completeListener.onDone();
        }

        if (complete) {
            CameraConfig.gridEnabled = true;
            if (uri != null) {
                pictureUri = uri;
            }
        } else {
            getActivity();
        }

        if (pendingShare) {
            shareImage();
            pendingShare = false;
        }
    }

    /**
     * Does nothing without an activity or a saved pictureUri.
     */
    private void shareImage() {
        if (getActivity() == null) {
            return;
        }

        if (pictureUri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // The intent is restricted to targetPackage for every value except the literal "...".
            if (!targetPackage.equals("...")) {
                shareIntent.setPackage(targetPackage);
            }

            Uri uri = pictureUri;
            if (!uri.toString().contains("content://")) {
                uri = fixUriForShare(pictureUri);
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, android.R.attr.tag);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // If starting the share throws, it opens the store details page for targetPackage
            // instead.
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + targetPackage));
                startActivity(intent);
                e.printStackTrace();
            }


        }
    }

    private void setFileInfo(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }

    /**
     * Clears the pending flag first, so a null or recycled bitmap also drops any earlier pending
     * one. A valid bitmap is stored when root is still null, and shown directly otherwise.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        hasPendingBitmap = false;
        if (bitmap != null && (bitmap == null || !bitmap.isRecycled())) {
            if (root == null) {
                hasPendingBitmap = true;
                pendingBitmap = bitmap;
                return;
            }

            if (previewImage != null) {
                previewImage.setImageBitmap(bitmap);
            }
        }

    }

    public void setListener(FragmentLandingOld.ActionListener listener) {
        this.listener = listener;
    }




    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_landing_old;
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        // Same 300 ms fade-and-scale entry as the newer landing screen, but once it ends a tap on
        // the root removes the fragment with no further condition.
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 0.0f, 1.0f);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(root, View.SCALE_X, 0.6f, 1.1f, 1.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(root, View.SCALE_Y, 0.6f, 1.1f, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(fadeAnim, scaleXAnim, scaleYAnim);
        animatorSet.removeAllListeners();

        if (listener != null) {
            animatorSet.addListener(listener);
        }

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                busy = false;
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        remove();
                    }
                });
            }
        });

        busy = true;
        animatorSet.start();
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 1.0F, 0.0F);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(fadeAnim);

        if (listener != null) {
            animatorSet.addListener(listener);
        }

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the fade ends it recycles the preview image and clears the loading
                // background, so the fragment's bitmaps and animation drawable are released.
                animation.removeListener(this);
                super.onAnimationEnd(animation);
                if (previewImage != null) {
                    ViewRecycler.recycleImageView(previewImage);
                }

                if (loadingView != null) {
                    loadingView.setBackgroundResource(0);
                }

                busy = false;
            }
        });

        busy = true;
        animatorSet.start();
    }

    @Override
    protected void findViews(View v) {
        // Every interactive view is registered here, and applyLayout runs last because it needs
        // the views that were just found.
        previewImage = v.findViewById(R.id.image_thumbnail);
        previewImage.setOnClickListener(this);
        shareText = v.findViewById(R.id.button_confirm);
        shareText.setOnClickListener(this);

        cancelText = v.findViewById(R.id.button_text_cancel);
        cancelText.setOnClickListener(this);

        progressArc = v.findViewById(R.id.view_progress);
        // Starts the progress arc at 0.
        progressArc.setProgress(0);

        footerLayout = v.findViewById(R.id.footer);
        footerLayout.setOnClickListener(this);

        loadingView = v.findViewById(R.id.image_loading);

        applyLayout();
    }

    @Override
    protected void init() {
        // Clears any previous uri and starts the loading view's background as an
        // AnimationDrawable. A background that is not one throws on the cast, and the error is
        // caught and logged.
        pictureUri = null;
        if(loadingView != null) {
            boolean useTimer = CameraConfig.timerEnabled;

            try {
                if (loadingView != null) {
                    Drawable background = loadingView.getBackground();
                    if (background != null) {
                        ((AnimationDrawable) background).start();
                    }

                }
            } catch (Exception e) {
                Logger.debug("robin landing error : " + e.toString());
            }
        }
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        // All four clickable views are forwarded the same way, with the view id telling the
        // listener which one was tapped.
        switch (v.getId()) {
            case R.id.button_confirm:
                if (listener != null) {
                    listener.onAction(v.getId(), fileName, filePath);
                }
                break;
            case R.id.button_text_cancel:
                if (listener != null) {
                    listener.onAction(v.getId(), fileName, filePath);
                }
                break;
            case R.id.image_thumbnail:
                if (listener != null) {
                    listener.onAction(v.getId(), fileName, filePath);
                }
                break;
            case R.id.footer:
                if (listener != null) {
                    listener.onAction(v.getId(), fileName, filePath);
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clearing pendingShare here means a share requested before the fragment was paused is not
        // run by a later save.
        pendingShare = false;
    }

    /**
     * Intentionally empty; the save result is handled through onUriSaved instead.
     */
    @Override
    public void onFileSaved(Uri uri, boolean success) {
    }

    @Override
    public void onUriSaved(Uri uri, Bitmap bitmap) {
        // The save counts as complete only when the bitmap is non-null and not recycled; the uri
        // is stored either way.
        pictureUri = uri;
        Logger.debug("robin landing onPictureSaved : " + (uri == null ? "uri is null" : uri.toString()) + " / " + (bitmap == null));
        Logger.debug("robin toast");
        onPictureReady(uri, bitmap != null && !bitmap.isRecycled());
    }

    @Override
    public void remove() {
        // A removal requested during an animation is dropped, not queued.
        if (busy) {
            return;
        }

        super.remove();
    }


}
