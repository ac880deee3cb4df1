/*
 * Base fragment that gives subclasses a fixed setup order, animated entry and removal, and a
 * queued in-layout toast. onCreateView builds root from getLayoutView or the layout resource,
 * calls findViews and looks up the toast container. After the first global layout,
 * onLayoutComplete runs and then the enter animation; onActivityCreated runs setObserveLiveData
 * and then init. Toasts play one at a time: isToast marks one in progress, later ones wait in
 * toastQueue, and FragmentToastDrainListener starts the next when the current show-and-hide
 * sequence ends. remove() fades and slides root out before removing the fragment from its parent's
 * or activity's manager.
 */
package com.zenvilin.album.camera.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.util.PrefUtil;
import com.zenvilin.base.config.BaseFragment;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.koin.java.KoinJavaComponent;

import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Lazy;

public abstract class NaturalFragment extends BaseFragment {

    /**
     * Koin resolves the instance on first access of the Lazy's value.
     */
    public Lazy<PrefUtil> prefUtil = KoinJavaComponent.inject(PrefUtil.class);

    public Lazy JPAdManager;

    protected View root;

    /**
     * Created on first showToast; holds pending toast Completables and is polled by
     * FragmentToastDrainListener in the same package.
     */
    ConcurrentLinkedQueue<Completable> toastQueue;
    /**
     * True from the moment a toast starts until its animation set ends; decides whether a new
     * toast plays at once or waits in the queue.
     */
    boolean isToast;
    /**
     * Null when the layout has no view with this id, in which case showToast logs and returns.
     */
    protected ConstraintLayout layout_toast;

    @Nullable
    protected View getLayoutView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both hooks run after onCreateView, so views found in findViews are available to them,
        // with observers set up before init.
        setObserveLiveData();
        init();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Subclasses may supply a ready view; otherwise the layout resource is inflated.
        View layoutView = getLayoutView(inflater, container);
        if (layoutView != null) {
            root = layoutView;
        } else {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            root = inflater.inflate(getLayoutRes(), container, false);
        }
        // The listener removes itself on its first call, so onLayoutComplete and the enter
        // animation run once, after the view has been measured.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older versions only have the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (root != null && root.getViewTreeObserver() != null) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                } else {
                    if (root != null && root.getViewTreeObserver() != null) {
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
                onLayoutComplete();
                enterAnim();
            }
        });
        // findViews runs before root is returned and before the layout listener can fire, so
        // subclass fields are set before the enter animation uses them.
        findViews(root);
        layout_toast = root.findViewById(R.id.cl_toast);
        return root;
    }

    @Override
    public void onDestroy() {
        // Dropping pending toasts means the drain listener's null check finds nothing more to
        // start after destruction; an empty queue is left as it is.
        if(toastQueue != null && !toastQueue.isEmpty()) {
            toastQueue.clear();
            toastQueue = null;
        }

        super.onDestroy();
    }

    protected abstract void init();

    protected abstract void findViews(View root);

    /*****************
     * Animation for show/remove method
     ****************/
    protected void enterAnim() {
        // onGlobalLayout calls this, so a subclass override of the one-argument form also controls
        // the first-layout animation.
        enterAnim(null);
    }

    /***********************
     * @param adapter run after enter anim end
     ***********************/
    protected void enterAnim(final AnimatorListenerAdapter adapter) {
        onPreEnterAnim();
        if(root != null) {
            // Root starts transparent and 300 px lower, then fades in and rises to its place over
            // 300 ms.
            root.setAlpha(0);
            root.setTranslationY(300);

            final PropertyValuesHolder alphaPVH = PropertyValuesHolder.ofFloat("alpha_pvh", 0, 1f);
            final PropertyValuesHolder transPVH = PropertyValuesHolder.ofFloat("trans_pvh", 300, 0);
            final ValueAnimator entryAnimator = ValueAnimator.ofPropertyValuesHolder(alphaPVH, transPVH);
            entryAnimator.addUpdateListener(valueAnimator -> {
                if(root != null) {
                    final float alpha = (float) valueAnimator.getAnimatedValue(alphaPVH.getPropertyName());
                    final float trans = (float) valueAnimator.getAnimatedValue(transPVH.getPropertyName());
                    root.setAlpha(alpha);
                    root.setTranslationY(trans);
                }
            });
            entryAnimator.setDuration(300);

            // The caller's adapter is added first, then the internal one that calls
            // onPostEnterAnim.
            if (adapter != null) {
                entryAnimator.addListener(adapter);
            }

            entryAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onPostEnterAnim();
                }
            });

            entryAnimator.start();
        }else{
            // Without a root, onPostEnterAnim still runs at once, so subclasses get the hook
            // either way.
            onPostEnterAnim();
        }
    }

    /***********************
     * @param adapter listener of the exit anim
     ***********************/
    protected void exitAnim(final AnimatorListenerAdapter adapter) {
        // Starting from the current values lets an exit begun mid-entry continue smoothly, e.g.
        // alpha 0.4 at 120 px fades to 0 while sliding to 300.
        final PropertyValuesHolder alphaPVH = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0);
        final PropertyValuesHolder transPVH = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300);
        final ValueAnimator exitAnimator = ValueAnimator.ofPropertyValuesHolder(alphaPVH, transPVH);
        exitAnimator.addUpdateListener(valueAnimator -> {
            if (root != null) {
                final float alpha = (float) valueAnimator.getAnimatedValue(alphaPVH.getPropertyName());
                final float trans = (float) valueAnimator.getAnimatedValue(transPVH.getPropertyName());
                root.setAlpha(alpha);
                root.setTranslationY(trans);
            }
        });
        exitAnimator.setDuration(300);

        // remove() passes an adapter here that performs the removal when the animation ends.
        exitAnimator.addListener(adapter);
        exitAnimator.start();
    }

    protected void onPreEnterAnim() {
    }

    protected void onLayoutComplete() {
    }

    protected void onPostEnterAnim() {
    }

    protected abstract int getLayoutRes();

    public boolean onBackPressed() {
        return false;
    }

    protected SharedPreferences getPref() {
        if(getContext() != null) {
            // The preferences file is named by HtmlHelper.sourceTitle in private mode; null is
            // returned when the fragment has no context.
            return getContext().getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
        }else{
            return null;
        }
    }

    public void show() {
        try{
            // Child fragments use the parent's child manager, others the activity's; commitNow
            // applies the change synchronously, and any exception, including a missing activity,
            // is printed and ignored.
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().beginTransaction().show(getCurrentFragment()).commitNow();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().show(getCurrentFragment()).commitNow();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void hide() {
        try {
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().beginTransaction().hide(getCurrentFragment()).commitNow();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().hide(getCurrentFragment()).commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void remove() {
        if (root != null) {
            // With a view, removal waits for the exit animation to end; without one it happens at
            // once, and it is skipped when there is neither a parent nor an activity.
            exitAnim(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    try{
                        if (getParentFragment() != null) {
                            getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                        } else if(getActivity() != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                if(getParentFragment() != null) {
                    getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                }else if(getActivity() != null){
                    getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    protected void removeTargetFragment(final String tag) {
        // Searches this fragment's child manager; the cast requires any fragment under that tag to
        // be a NaturalFragment.
        final NaturalFragment targetFragment = (NaturalFragment) getChildFragmentManager().findFragmentByTag(tag);
        if(targetFragment != null) {
            targetFragment.remove();
        }
    }

    /**
     * Hook for observing LiveData, called before init
     */
    protected void setObserveLiveData() {
    }

    protected void showToast(String text) {
        showToast(false, text);
    }

    protected void showToast(boolean isSuccess, final String text) {
        // A layout without the toast container gets a log entry and no toast.
        if(layout_toast == null) {
            AppLog.Logger.error("showToast error, need include toast layout");
            return;
        }

        // Nothing is shown or queued while the fragment has no context.
        if(getContext() != null) {
            if (toastQueue == null) {
                toastQueue = new ConcurrentLinkedQueue<>();
            }

            // The first toast plays immediately and later ones are queued, e.g. three quick calls
            // show A now and queue B and C, each starting when the previous set ends.
            if (!isToast) {
                getToastCompletable(isSuccess, text).subscribe();
            } else {
                toastQueue.offer(getToastCompletable(isSuccess, text));
            }
        }
    }

    private Completable getToastCompletable(boolean isSuccess, final String text) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter completableEmitter) throws Exception {
                // Set when the toast starts; FragmentToastDrainListener clears it when the
                // animation set ends.
                isToast = true;

                // GONE becomes INVISIBLE so the container takes part in layout before the posted
                // block makes it visible.
                if (layout_toast.getVisibility() == View.GONE) {
                    layout_toast.setVisibility(View.INVISIBLE);
                }

                View img_state = layout_toast.findViewById(R.id.v_indicate);

                if(img_state != null) {
                    // dot_user_b marks success, dot_user_a everything else.
                    img_state.setBackgroundResource(isSuccess ? R.drawable.dot_user_b : R.drawable.dot_user_a);
                }

                TextView txt_message = layout_toast.findViewById(R.id.txt_message);

                if(txt_message != null) {
                    txt_message.setText(text);
                }

                // Posting defers the animation until after the pending layout pass.
                layout_toast.post(() -> {
                    if(layout_toast != null) {
                        layout_toast.setVisibility(View.VISIBLE);

                        final ConstraintSet set = new ConstraintSet();
                        // Fading in from the current alpha lets a toast shown while the container
                        // is partly faded continue from there.
                        final ValueAnimator animatorShow = ValueAnimator.ofFloat(layout_toast.getAlpha(), 1f);
                        animatorShow.setDuration(250);
                        animatorShow.addUpdateListener(animator -> {
                            // Alpha is written through a ConstraintSet cloned from the parent and
                            // applied back on every frame, so frames only take effect when the
                            // parent is a ConstraintLayout.
                            if (layout_toast != null && layout_toast.getParent() != null && layout_toast.getParent() instanceof ConstraintLayout) {
                                final float value = (float) animator.getAnimatedValue();
                                set.clone((ConstraintLayout) layout_toast.getParent());
                                set.setAlpha(layout_toast.getId(), value);
                                set.applyTo((ConstraintLayout) layout_toast.getParent());
                            }
                        });

                        final ValueAnimator animatorHide = ValueAnimator.ofFloat(1f, 0f);
                        animatorHide.setDuration(250);
                        // Each toast takes 250 ms to fade in, holds for 1500 ms and fades out over
                        // 250 ms, about 2 s before the next queued toast starts.
                        animatorHide.setStartDelay(1500);
                        animatorHide.addUpdateListener(animator -> {
                            if(layout_toast != null && layout_toast.getParent() != null && layout_toast.getParent() instanceof ConstraintLayout){
                                final float value = (float) animator.getAnimatedValue();
                                set.clone((ConstraintLayout) layout_toast.getParent());
                                set.setAlpha(layout_toast.getId(), value);
                                set.applyTo((ConstraintLayout) layout_toast.getParent());
                            }
                        });

                        final AnimatorSet animatorSet = new AnimatorSet();
                        // The drain listener fires only after both animators have finished,
                        // clearing isToast and starting the next queued toast.
                        animatorSet.addListener(new FragmentToastDrainListener(NaturalFragment.this));
                        animatorSet.playSequentially(animatorShow, animatorHide);
                        animatorSet.start();
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public Fragment getCurrentFragment() {
        // Target of every show, hide and remove transaction in this class; subclasses can return a
        // different fragment.
        return this;
    }

}
