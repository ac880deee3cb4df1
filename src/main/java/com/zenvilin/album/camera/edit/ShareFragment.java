/*
 * Shows a slide-up panel with a row of share targets and reports the tapped target to a listener.
 * findViews inflates the share row separately and wraps it in a CustomSnackbar inside the content
 * container, and init wires the back button and starts loading, or defers loading to onAttach when
 * no context exists yet. Loading uses the ShareAppLoader cache when it is non-empty; otherwise it
 * loads on an io thread and delivers on the main thread. showShareTargets maps each target's
 * package label to a fallback icon and text, then adds up to five tagged cells whose clicks look
 * the target up by index. The enter and exit animations fade the background and fade and slide the
 * content together over 300 ms.
 */
package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.CustomSnackbar;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.folder.LabeledDrawable;
import com.zenvilin.album.camera.save.ShareAppLoader;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends NaturalFragment {

  public static final String TAG = ShareFragment.class.getSimpleName();

  /**
   * Row that receives the target cells; it is found inside the inflated share item view, not the
   * panel root, and is null until findViews runs.
   */
  private LinearLayout shareContainer;

  private DisplayHelper dpConverter;

  // Set when init() runs before the fragment is attached; loading then happens in onAttach().
  private boolean pendingLoad;

  /**
   * Set only through newInstance; while null, taps on cells do nothing.
   */
  private ShareListener listener;

  private LinearLayout contentView;

  private View backgroundView;

  private ScaleImageView backButton;

  private LinearLayout pageRow;

  /**
   * Wraps the inflated share item view and is shown once layout completes.
   */
  private CustomSnackbar sharePopup;

  /**
   * Cleared in onDestroy along with releasing the loader.
   */
  private CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Builds one cell: a centered vertical layout a fifth of the usable width and 92dp tall, holding
   * a 36dp icon from a resource and a 12dp-high label 6dp below it. For example, with a 1080-pixel
   * display and 20dp converting to 60 pixels, the width is (1080 - 120) / 5 = 192 pixels. The
   * position tag is what the click handler reads back. dpConverter must already be set by init.
   */
  private ViewGroup createResourceItem(final String label, final int resourceId,
      final int position) {
    int displayWidth = HtmlHelper.cachedPoint.x;
    // Dividing by five matches the five-cell limit in showShareTargets, so the row fills the width
    // minus a 20dp margin on each side.
    int targetRealSize = (int) ((displayWidth - dpConverter.dpToPixel(20) * 2) / 5);
    int targetViewSize = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(92);

    LinearLayout targetView = new LinearLayout(getContext());
    targetView.setLayoutParams(
        new ViewGroup.LayoutParams(targetRealSize, targetViewSize));
    targetView.setOrientation(LinearLayout.VERTICAL);
    targetView.setGravity(Gravity.CENTER);
    targetView.setVerticalGravity(Gravity.CENTER);

    ImageView targetIcon = new ImageView(getActivity());
    int targetIconSize = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(36);
    targetIcon.setLayoutParams(new LinearLayout.LayoutParams(targetIconSize, targetIconSize));
    targetIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    targetIcon.setImageResource(resourceId);
    targetView.addView(targetIcon);

    TextView targetText = new TextView(getActivity());
    int textHeightSize = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(12);
    // A width of -1 is MATCH_PARENT, so the label spans the cell and centers its text.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, textHeightSize);
    layoutParams.topMargin = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(6.0f);
    targetText.setLayoutParams(layoutParams);
    targetText.setText(label);
    targetText.setTextColor(Color.parseColor("#454545"));
    targetText.setGravity(Gravity.CENTER);
    targetText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
    targetText.setTypeface(FontLoader.getRegular(getContext()));
    targetView.addView(targetText);

    // Stored as a boxed Integer; the click handler casts it back to index the full target list.
    targetView.setTag(position);

    return targetView;
  }

  /**
   * Same cell layout as createResourceItem, but the icon comes from the target's own Drawable
   * instead of a resource id.
   */
  private ViewGroup createDrawableItem(final String label,
      final Drawable drawable, final int position) {
    int displayWidth = HtmlHelper.cachedPoint.x;
    int targetRealSize = (int) ((displayWidth - dpConverter.dpToPixel(20) * 2) / 5);
    int targetViewSize = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(92);

    LinearLayout targetView = new LinearLayout(getContext());
    targetView.setLayoutParams(
        new ViewGroup.LayoutParams(targetRealSize, targetViewSize));
    targetView.setOrientation(LinearLayout.VERTICAL);
    targetView.setGravity(Gravity.CENTER);
    targetView.setVerticalGravity(Gravity.CENTER);

    ImageView targetIcon = new ImageView(getActivity());
    int targetIconSize = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(36);
    targetIcon.setLayoutParams(new LinearLayout.LayoutParams(targetIconSize, targetIconSize));
    targetIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    targetIcon.setImageDrawable(drawable);
    targetView.addView(targetIcon);

    TextView targetText = new TextView(getActivity());
    int textHeightSize = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(12);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, textHeightSize);
    layoutParams.topMargin = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(6.0f);
    targetText.setLayoutParams(layoutParams);
    targetText.setText(label);
    targetText.setTextColor(Color.parseColor("#454545"));
    targetText.setGravity(Gravity.CENTER);
    targetText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
    targetText.setTypeface(FontLoader.getRegular(getContext()));
    targetView.addView(targetText);

    targetView.setTag(position);

    return targetView;
  }

  /**
   * The listener is attached directly to the new instance, so only instances created here report
   * selections.
   */
  public static ShareFragment newInstance(ShareListener listener) {
    ShareFragment instance = new ShareFragment();
    instance.setListener(listener);
    return instance;
  }

  private void setListener(ShareListener listener) {
    this.listener = listener;
  }

  /**
   * Uses the loader's cached list when it has items. Otherwise it loads with the application
   * context and the CameraConfig.timerEnabled flag, running on the io scheduler and delivering to
   * the main thread. Without an activity it closes the panel instead.
   */
  private void loadShareTargets() {
    ArrayList<LabeledDrawable> sharedTargets = ShareAppLoader.getInstance().getCachedItems();
    if (sharedTargets != null && sharedTargets.size() > 0) {
      showShareTargets(sharedTargets);
    } else {
      if (getActivity() != null) {
        ShareAppLoader.getInstance()
            .loadShareItems(getActivity().getApplicationContext(),
                CameraConfig.timerEnabled)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<ArrayList<LabeledDrawable>>() {
              @Override
              public void onSubscribe(Disposable disposable) {
              }

              @Override
              public void onNext(ArrayList<LabeledDrawable> arrayList) {
                // Results can arrive after the fragment detaches; getString in showShareTargets
                // needs an attached fragment, so detached results are dropped.
                if (getContext() != null) {
                  showShareTargets(arrayList);
                }
              }

              @Override
              public void onError(Throwable e) {
                // Failures are only logged, so the row receives no cells.
                Logger.log("load share error : " + e.getLocalizedMessage());
              }

              @Override
              public void onComplete() {
              }
            });
      } else {
        // Without an activity there is no context to load with, so the panel removes itself.
        onBackPressed();
      }
    }
  }

  /**
   * Each target's label holds a package name, compared case-insensitively against known packages
   * to choose a fallback icon and display string. A target's own Drawable wins over the fallback
   * icon when present. Each call appends cells and does not clear earlier ones.
   */
  private void showShareTargets(final List<LabeledDrawable> sharedTargets) {
    if (sharedTargets != null && sharedTargets.size() > 0) {

      for (int i = 0; i < sharedTargets.size(); i++) {
        // Stays -1 with an empty label when no package matches; the resource is only used when the
        // target has no Drawable.
        int resourceId = -1;
        Drawable drawable = sharedTargets.get(i).getDrawable();
        String label = "";
        if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.kakao.talk")) {
          resourceId = R.drawable.ic_touch_kakao;
          label = getString(R.string.share_kakao);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.instagram.android")) {
          resourceId = R.drawable.ic_touch_instagram;
          label = getString(R.string.share_instagram);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.facebook.katana")) {
          resourceId = R.drawable.ic_touch_facebook;
          label = getString(R.string.share_facebook);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.com.kakao.story")) {
          resourceId = R.drawable.ic_touch_kakao_story;
          label = getString(R.string.share_kakao_story);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.pinterest")) {
          resourceId = R.drawable.ic_touch_pinterest;
          label = getString(R.string.share_pinterest);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.facebook.orca")) {
          resourceId = R.drawable.ic_touch_facebook_message;
          label = getString(R.string.share_facebook_message);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.twitter.android")) {
          resourceId = R.drawable.ic_touch_twitter;
          label = getString(R.string.share_twitter);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.whatsapp")) {
          resourceId = R.drawable.ic_touch_whatsapp;
          label = getString(R.string.share_whatsapp);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.tumblr")) {
          resourceId = R.drawable.ic_touch_tumblr;
          label = getString(R.string.share_tumblr);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.tencent.minihd.qq")) {
          resourceId = R.drawable.ic_touch_qq;
          label = getString(R.string.share_qq);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.tencent.mm")) {
          resourceId = R.drawable.ic_touch_wechat;
          label = getString(R.string.share_wechat);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("jp.naver.line.android")) {
          resourceId = R.drawable.ic_touch_line;
          label = getString(R.string.share_line);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("com.google.android.apps.plus")) {
          resourceId = R.drawable.ic_touch_google_plus;
          label = getString(R.string.share_google_plus);
        } else if (sharedTargets.get(i).getLabel().equalsIgnoreCase("...")) {
          resourceId = R.drawable.ic_touch_more;
          label = getString(R.string.share_more);
        } else if (sharedTargets.get(i).getLabel()
            .equalsIgnoreCase(ShareAppLoader.getInstance().getSmsPackage())) {
          resourceId = R.drawable.ic_touch_sms;
          label = getString(R.string.share_sms);
        }

        // Only the first five targets are shown in the row.
        if (i < 5 && shareContainer != null) {
          // The index i is the position in the full list, so the click handler can retrieve the
          // exact target even though only five cells exist.
          ViewGroup item;
          if (drawable != null) {
            item = createDrawableItem(label, drawable, i);
          } else {
            item = createResourceItem(label, resourceId, i);
          }
          item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (listener != null) {
                // The tag is checked against the list bounds and null entries are skipped before
                // reporting, so a bad index never reaches the listener.
                int position = (Integer) v.getTag();
                if (position >= 0 && sharedTargets.size() > position
                    && sharedTargets.get(position) != null) {
                  listener.onShareSelected(sharedTargets.get(position));
                }
              }
            }
          });
          shareContainer.addView(item);
          // Visibility is switched on only once a cell is added, so an empty result leaves the row
          // as the layout defines it.
          if (shareContainer.getVisibility() != View.VISIBLE) {
            shareContainer.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * Resets the content to fully transparent and 300 pixels down before starting, so it always
   * slides up from the same place. One animator drives both values so the background and content
   * alpha stay in step. onPostEnterAnim runs at the end, after any caller listener is added.
   */
  @Override
  protected void enterAnim(final AnimatorListenerAdapter adapter) {
    onPreEnterAnim();
    contentView.setAlpha(0f);
    contentView.setTranslationY(300);
    final PropertyValuesHolder propertyValuesHolder1, propertyValuesHolder2;
    // These names are only keys for getAnimatedValue below; they do not refer to real view
    // properties.
    propertyValuesHolder1 = PropertyValuesHolder.ofFloat("alpha_pvh", 0.0f, 1.0f);
    propertyValuesHolder2 = PropertyValuesHolder.ofFloat("trans_pvh", 300f, 0);

    ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(propertyValuesHolder1, propertyValuesHolder2);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(propertyValuesHolder1.getPropertyName());
        float translation  = (float) animation.getAnimatedValue(propertyValuesHolder2.getPropertyName());
        backgroundView.setAlpha(alpha);
        contentView.setAlpha(alpha);
        contentView.setTranslationY(translation);
      }
    });
    valueAnimator.setDuration(300L);
    if (adapter != null) {
      valueAnimator.addListener(adapter);
    }
    valueAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        onPostEnterAnim();
      }
    });
    valueAnimator.start();
  }

  /**
   * Starts from root's current alpha and translation rather than fixed values, animating to
   * transparent and 300 pixels down over 300 ms. The background and content follow the animated
   * values. The caller's adapter receives the end event.
   */
  @Override
  protected void exitAnim(final AnimatorListenerAdapter adapter) {
    final PropertyValuesHolder propertyValuesHolder1 =
        PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0.0f);
    final PropertyValuesHolder propertyValuesHolder2 =
        PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300f);

    ValueAnimator valueAnimator =
        ValueAnimator.ofPropertyValuesHolder(propertyValuesHolder1, propertyValuesHolder2);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(propertyValuesHolder1.getPropertyName());
        float translation = (float) animation.getAnimatedValue(propertyValuesHolder2.getPropertyName());
        backgroundView.setAlpha(alpha);
        contentView.setAlpha(alpha);
        contentView.setTranslationY(translation);
      }
    });
    valueAnimator.setDuration(300L);
    valueAnimator.addListener(adapter);
    valueAnimator.start();
  }

  /**
   * The share item layout is inflated with no parent and handed to CustomSnackbar with contentView
   * as its host and wrap-content height. The back button, page row and target container are looked
   * up in that inflated view, not in root.
   */
  @Override
  protected void findViews(View root) {
    contentView = (LinearLayout) root.findViewById(R.id.content_container);
    backgroundView = root.findViewById(R.id.background_container);

    View view = View.inflate(getContext(), R.layout.popup_share_item, null);
    backButton = (ScaleImageView) view.findViewById(R.id.shr_back_button);
    pageRow = (LinearLayout) view.findViewById(R.id.shr_page_row);
    shareContainer = (LinearLayout) view.findViewById(R.id.shr_target_container);

    sharePopup = CustomSnackbar.makeFromView(view, contentView, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * dpConverter must be set before any cell is built, because cell width depends on it. Loading
   * starts now only when a context is available; otherwise pendingLoad hands it to onAttach.
   */
  @Override
  protected void init() {
    dpConverter = DisplayHelper.getInstance(getActivity());
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        remove();
      }
    });
    if (getContext() != null) {
      loadShareTargets();
    } else {
      pendingLoad = true;
    }
  }

  /**
   * Runs the load deferred by init once a context exists.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (pendingLoad) {
      loadShareTargets();
    }
  }

  /**
   * Removes the panel, then returns whatever the base class decides about consuming the back
   * press.
   */
  @Override public boolean onBackPressed() {
    remove();
    return super.onBackPressed();
  }

  /**
   * Clears subscriptions and calls release on the shared loader, null-checking the singleton
   * first.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    disposables.clear();
    if (ShareAppLoader.getInstance() != null) {
      ShareAppLoader.getInstance().release();
    }
  }

  /**
   * The enter animation starts and the popup is shown only after layout completes, so the animated
   * views already have their sizes.
   */
  @Override
  protected void onLayoutComplete() {
    super.onLayoutComplete();
    enterAnim();
    sharePopup.show();
  }

  /**
   * This layout supplies the content_container and background_container views found in findViews.
   */
  @Override
  protected int getLayoutRes() {
    return R.layout.panel_share;
  }

  /**
   * Receives the LabeledDrawable behind the tapped cell.
   */
  public interface ShareListener {
    void onShareSelected(LabeledDrawable item);
  }
}
