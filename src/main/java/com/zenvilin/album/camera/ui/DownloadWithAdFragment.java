/*
 * Shows an overlay panel with an image and a progress bar that fills over four or five seconds,
 * then shows a close button and lets the fragment remove itself. enterAnim slides the panel up by
 * its own height while the background fades in. The progress animation starts only when that slide
 * ends. Its end runs downloadCompleteListener and then finishDownload. hideDownload, reached from
 * background taps, the close button and exitAnim, does nothing while isDownloading is set. Every
 * frame of the slide and fade animations is written through a ConstraintSet cloned from root and
 * applied back to it.
 */
package com.zenvilin.album.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.base.ui.ScaleImageView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Random;

public class DownloadWithAdFragment extends NaturalFragment {

    /**
     * Optional callback whose onAnimationEnd runs when the progress reaches 100, before
     * finishDownload clears isDownloading.
     */
    AnimatorListenerAdapter downloadCompleteListener;
    /**
     * Set when the entry slide starts and cleared in finishDownload; while true, hideDownload
     * returns at once.
     */
    boolean isDownloading = false;
    /**
     * Drawable resource id to show, or -1 when the image is loaded from path; init picks the Glide
     * source by this value.
     */
    private int imageRes;
    private String path;
    ScaleImageView btn_ad_close;
    ConstraintLayout ly_download;
    ProgressBar pb_download;
    /**
     * Optional callback whose onAnimationEnd runs at the end of the exit slide, just before the
     * fragment is removed.
     */
    AnimatorListenerAdapter removeFragmentListener;
    View ly_background;
    private TextView tv_download;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ImageView iv_download;
    /**
     * When true, the downloading and downloaded texts get an emoji from AppUtil appended.
     */
    protected boolean isShowEmoji = false;

    /**
     * Switches to the downloaded text and reveals the close button. If getString fails, for
     * instance when the fragment is no longer attached, the text built so far is kept: the plain
     * fallback, or the label without its emoji. A failure in setText is swallowed as well.
     */
    final void finishDownload() {

        isDownloading = false;
        if (tv_download != null) {
            String str = "Downloaded .";
            try {
                str = getString(R.string.dt_downloaded) + ". ";
                if (isShowEmoji) {
                    // (int) (Math.random() * 5) + 1 gives a whole number from 1 to 5; for example
                    // 0.63 * 5 = 3.15 truncates to 3, plus 1 gives 4.
                    str += AppUtil.getRandomEmoji((int) (Math.random() * 5) + 1);
                }
            } catch (Exception e) {
            }
            try {
                tv_download.setText(str);
            } catch (Exception e) {
            }
        }
        if (btn_ad_close != null)
            btn_ad_close.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the panel from its current offset back to 0 over 300 ms and fades the background out
     * as it starts. At the end it hides the panel and the close button, calls
     * removeFragmentListener and removes this fragment.
     */
    private void hideDownload() {

        if (isDownloading) {
            return;
        }

        // A missing panel, or one not VISIBLE, is left alone; because the exit animation ends by
        // setting the panel INVISIBLE, calls after a finished exit stop here.
        if (ly_download == null || ly_download.getVisibility() != View.VISIBLE) {
            return;
        }
        ly_download.post(new Runnable() {
            @Override
            public void run() {

                ValueAnimator anim = ValueAnimator.ofFloat(ly_download.getTranslationY(), 0);
                ConstraintSet set = new ConstraintSet();

                anim.addUpdateListener(valueAnimator -> {
                    float value = (float) valueAnimator.getAnimatedValue();
                    // Cloning from root on every frame picks up the current constraints, so only
                    // the translation of the view with ly_background's id changes when the set is
                    // applied back.
                    set.clone((ConstraintLayout) root);
                    set.setTranslationY(ly_background.getId(), value);
                    set.applyTo((ConstraintLayout) root);
                });
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if (ly_download != null)
                            ly_download.setVisibility(View.INVISIBLE);

                        if (btn_ad_close != null)
                            btn_ad_close.setVisibility(View.INVISIBLE);

                        if (removeFragmentListener != null)
                            removeFragmentListener.onAnimationEnd(animation);

                        // When nested, the fragment is removed through its parent's child manager,
                        // otherwise through the activity's manager. commitNow removes it
                        // synchronously, and a failure such as a manager that has already saved
                        // state is only printed.
                        try {
                            if (getParentFragment() != null) {
                                getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                            } else {
                                if (getActivity() != null) {
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        showAdBackground(false);
                    }
                });

                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();
            }
        });

    }

    /**
     * Builds a fragment that shows a drawable resource; path is set empty because only imageRes is
     * read in this mode.
     */
    public static DownloadWithAdFragment newFragment(int resId) {
        DownloadWithAdFragment frag = new DownloadWithAdFragment();
        frag.setImageRes(resId);
        frag.setPath("");
        return frag;
    }

    /**
     * Builds a fragment that loads its image from path; imageRes -1 selects this mode in init.
     */
    public static DownloadWithAdFragment newFragment(String path) {
        DownloadWithAdFragment frag = new DownloadWithAdFragment();
        frag.setImageRes(-1);
        frag.setPath(path);
        return frag;
    }

    private void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    /**
     * Animates the alpha of the view with ly_background's id over 300 ms. Showing fades from 0 to
     * 0.8. Hiding fades from the current alpha to 0, so a hide called halfway through a fade-in,
     * at 0.5 say, continues down from 0.5 without a jump.
     */
    final void showAdBackground(boolean show) {


        if (show) {
            ly_background.post(new Runnable() {
                @Override
                public void run() {

                    ValueAnimator anim = ValueAnimator.ofFloat(0, (float) 0.8);
                    ConstraintSet set = new ConstraintSet();

                    anim.addUpdateListener(valueAnimator -> {
                        float value = (float) valueAnimator.getAnimatedValue();
                        set.clone((ConstraintLayout) root);
                        set.setAlpha(ly_background.getId(), value);
                        set.applyTo((ConstraintLayout) root);
                    });

                    anim.setDuration(300);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                }
            });

        } else {
            ly_background.post(new Runnable() {
                @Override
                public void run() {

                    ValueAnimator anim = ValueAnimator.ofFloat(ly_background.getAlpha(), 0);
                    ConstraintSet set = new ConstraintSet();

                    anim.addUpdateListener(valueAnimator -> {
                        float value = (float) valueAnimator.getAnimatedValue();
                        set.clone((ConstraintLayout) root);
                        set.setAlpha(ly_background.getId(), value);
                        set.applyTo((ConstraintLayout) root);
                    });

                    anim.setDuration(300);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                }
            });
        }

    }

    @Override
    protected void enterAnim() {

        // Posted so the panel has been laid out and getHeight returns its real height; a 600 px
        // panel slides from translation 0 to -600, up by its full height.
        ly_download.post(new Runnable() {
            @Override
            public void run() {

                ValueAnimator anim = ValueAnimator.ofFloat(ly_download.getTranslationY(), -ly_download.getHeight());
                ConstraintSet set = new ConstraintSet();

                anim.addUpdateListener(valueAnimator -> {
                    float value = (float) valueAnimator.getAnimatedValue();
                    set.clone((ConstraintLayout) root);
                    set.setTranslationY(ly_background.getId(), value);
                    set.applyTo((ConstraintLayout) root);
                });

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        JPAdManager.getValue();
                        // Simulated download progress lasting 4 to 5 seconds
                        ValueAnimator animator = ValueAnimator.ofInt(0, 100);

                        // nextInt(2) returns 0 or 1, so the progress run lasts 4000 or 5000 ms.
                        animator.setDuration(4000 + new Random().nextInt(2) * 1000);
                        animator.setInterpolator(new AccelerateInterpolator());

                        animator.addUpdateListener(
                                animation2 -> {
                                    pb_download.setProgress((int) animation2.getAnimatedValue());
                                });
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The listener runs while isDownloading is still true;
                                // finishDownload clears it only afterwards.
                                if (downloadCompleteListener != null)
                                    downloadCompleteListener.onAnimationEnd(animation);

                                finishDownload();
                            }
                        });
                        animator.start();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Setting the flag at the start of the slide, not at its end, keeps taps
                        // on the fading-in background from closing the panel.
                        showAdBackground(true);
                        isDownloading = true;
                    }
                });


                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();


            }
        });

    }

    /**
     * Exit goes through hideDownload, so it has no effect while the progress runs or once the
     * panel is hidden.
     */
    @Override
    protected void exitAnim(AnimatorListenerAdapter remove) {
        hideDownload();
    }

    @Override
    protected void findViews(View view) {

        iv_download = view.findViewById(R.id.iv_download);
        pb_download = view.findViewById(R.id.pb_download);
        tv_download = view.findViewById(R.id.tv_download);
        btn_ad_close = view.findViewById(R.id.btn_ad_close);
        ly_download = view.findViewById(R.id.ly_download);
        ly_background = view.findViewById(R.id.ly_background);


    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_download;
    }

    /**
     * Wires the background and close button to hideDownload, sets the downloading text and starts
     * the image load. Without the panel, the progress bar or a context, it returns right after the
     * click listeners are set, leaving the text and image as inflated.
     */
    @Override
    protected void init() {

        ly_background.setOnClickListener(v -> hideDownload());
        btn_ad_close.setOnClickListener(v -> hideDownload());

        if (ly_download == null || pb_download == null || getContext() == null)
            return;
        if (tv_download != null) {
            String str = "Downloading ..";
            try {
                str = getString(R.string.dt_downloading) + ". ";
                if (isShowEmoji) {
                    str += AppUtil.getRandomEmoji((int) (Math.random() * 5) + 1);
                }
            } catch (Exception e) {
            }
            tv_download.setText(str);
        }

        // Path mode uses a center crop, resource mode a circle crop; both skip Glide's memory and
        // disk caches, so every show decodes the image again.
        if (imageRes == -1) {

            GlideApp.with(getContext())
                    .load(path)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(new RequestOptions().centerCrop())
                    .into(iv_download);

        } else {
            GlideApp.with(getContext())
                    .load(imageRes)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(new RequestOptions().circleCrop())
                    .into(iv_download);
        }
        pb_download.setProgress(0);
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setDownloadCompleteListener(AnimatorListenerAdapter downloadCompleteListener) {
        this.downloadCompleteListener = downloadCompleteListener;
    }


    public void setPath(String path) {
        this.path = path;
    }

    public void setRemoveFragmentListener(AnimatorListenerAdapter removeFragmentListener) {
        this.removeFragmentListener = removeFragmentListener;
    }

}
