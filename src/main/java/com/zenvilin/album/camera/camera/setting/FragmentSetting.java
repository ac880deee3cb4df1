/*
 * A camera settings panel fragment that builds its rows by parsing an XML resource on an io
 * thread, shows them in a one-column RecyclerView, and slides the list in over a fading
 * background. Each category or item tag becomes a SettingItem, which reads its attributes, its
 * saved preference and any missing runtime permissions while it is built. Later the item applies
 * the user's choice to static CameraConfig or GlConfig fields and to SharedPreferences. Option
 * rows that share a preference key are grouped in itemsByKey so that choosing one redraws its
 * siblings. setupViews must run before loadSettings, because parsing fills the maps, adapter and
 * prefs that setupViews creates.
 */
package com.zenvilin.album.camera.camera.setting;

import android.Manifest;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.logo.LogoAdapter;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.filter.FilterExActivity;
import com.zenvilin.album.camera.save.StorageUtils;
import com.zenvilin.album.camera.ui.NaturalDialog;
import com.zenvilin.album.camera.util.LocationService;
import com.zenvilin.android.engine.base.gl.DeviceUtil;
import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.eugdpr.UmpDialog;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.BaseAlertDialog;
import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.zenvilin.base.ui.list.ItemAdapter;
import com.zenvilin.base.ui.list.holders.ExpandableHolder;
import com.zenvilin.base.ui.list.items.ExpandableListItem;
import com.zenvilin.base.ui.list.items.HeaderItem;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.xmlpull.v1.XmlPullParser;

public class FragmentSetting extends NaturalFragment {
    public static final String TAG = FragmentSetting.class.getSimpleName();
    /**
     * Internal row kinds. readType maps the XML "type" attribute onto these; for example "button"
     * first becomes 2 and then TYPE_ACTION (3), and an unrecognised string ends as -1.
     */
    private static final int TYPE_OPTION = 1;
    private static final int TYPE_TOGGLE = 2;
    private static final int TYPE_ACTION = 3;
    private static final int TYPE_LOGO = 4;
    private static final int TYPE_VERSIONINFO = 5;
    /**
     * The list the adapter currently shows. Each successful load replaces it with the freshly
     * parsed pendingItems.
     */
    private ArrayList<ListItem> displayItems = null;
    private ItemAdapter<ListItem> adapter;
    private GridLayoutManager mainLayoutManager;

    private View settingsFooter;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    RecyclerView logoList;
    LogoAdapter logoAdapter;
    private SettingListener settingListener;
    LogoAdapter.OnLogoSelectListener logoCallback;
    /**
     * True while an enter or exit slide of the settings list runs. handleBack and slideLogoList
     * ignore input while it is set, so a second slide cannot start over the first.
     */
    boolean animating = false;
    private Animation mShowAnim;
    private Animation mHideAnim;
    private LogoManager logoController;
    private SettingCallback listener;
    /**
     * Rows collected by the parse in loadSettings. It is null outside a load and is handed over to
     * displayItems when the load completes.
     */
    private ArrayList<ListItem> pendingItems;
    /**
     * Groups the option rows that write the same preference key, such as every quality choice
     * under "isPicQuality". updateItemsForKey uses it to redraw all the siblings after one of them
     * is picked.
     */
    private HashMap<String, ArrayList<SettingItem>> itemsByKey;
    /**
     * Items with no preference key that still lacked permissions when they were parsed.
     * removeUnavailableItems drops those that have nothing left to grant.
     */
    private ArrayList<SettingItem> actionItems;
    private View backgroundView;
    private RecyclerView settingList;
    /**
     * Currently chosen save directory. It stays null until readSavedValue, setSavePath or
     * applyValue sets it, and isSelected and getDisplayValue compare it against
     * CameraConfig.photoDirPlain.
     */
    private String savePath = null;
    private boolean autoSaveEnabled;
    private View rootView;
    private LocationService locationService;
    private LocationManager locationManager;
    /**
     * Width shared by the settings list and the logo list. It is computed only while it is still
     * 0, so a later view creation reuses the first value.
     */
    private int listWidth;
    /**
     * The item waiting on a permission request or a location-settings check. onActivityResult
     * clears its permissions once the result is OK.
     */
    private SettingItem pendingItem;
    private PermissionRequester permissionRequester;
    private GridLayoutManager logoLayoutManager;
    /**
     * Compared against each item's "notsupport" attribute at parse time, so items marked for the
     * current mode never get a row.
     */
    private CaptureMode captureMode = CaptureMode.CAMERA;
    private void setListener(SettingCallback listener) {
        this.listener = listener;
    }
    /**
     * Starts the 500 ms entrance after the rows load. The list and background stay invisible (set
     * in setupViews) until their animations start, so they appear at the moment the slide begins.
     * Without a context the fragment is removed instead.
     */
    private void playEnterAnimation() {
        if (getContext() == null) {
            this.remove();
            return;
        }
        Animation animList = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        animList.setDuration(500);
        animList.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Holding animating during the slide makes handleBack swallow presses until
                // onAnimationEnd clears it.
                animating = true;
                rootView.setVisibility(View.VISIBLE);
                if (settingList != null) {
                    settingList.setVisibility(View.VISIBLE);
                    settingList.setAlpha(1.0f);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation animBackground = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in2);
        animBackground.setDuration(500);
        animBackground.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                backgroundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Each view is checked separately, so a missing list or background skips only its own
        // animation.
        if (settingList != null)
            settingList.startAnimation(animList);
        if (backgroundView != null)
            backgroundView.startAnimation(animBackground);
    }

    /**
     * 로고 리스트 표시/숨기기
     */
    private void slideLogoList(boolean visible) {
        // Refuses to start while the panel itself is sliding or the logo list already has an
        // animation running, so show and hide never overlap.
        if (logoList == null || animating || logoList.isAnimating()) {
            return;
        }
        logoList.startAnimation(visible ? mShowAnim : mHideAnim);
    }


    /**
     * Empties the list before dropping the reference, so any rows it held are released even if
     * another reference to the list remains.
     */
    private void clearPendingItems() {
        if (pendingItems != null)
            pendingItems.clear();
        pendingItems = null;
    }

    /**
     * On the devices flagged by DeviceUtil.isSamsungLowEnd, hides the "isPicQuality" entries whose
     * value is 0 or 1 (see isOption). For example, value 1 is hidden, while the value-2 entry
     * stays and gets the unsupported hint from readHint. Every other item is always visible.
     */
    private boolean isItemVisible(SettingItem setting) {
        if (DeviceUtil.isSamsungLowEnd()
                && setting.getKey() != null && setting.getKey().equals("isPicQuality")) {
            AppLog.Logger.info("morgan key : " + setting.getKey() + " / " + setting.isOption());
            if (setting.isOption()) {
                return false;
            }
        }
        return true;
    }

    private void setupViews() {

        // The preferences and the single editor are kept for the life of the view. SettingItem
        // reads saved values and writes choices through them.
        prefs = getActivity().getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // These collections must exist before loadSettings parses, since each parsed item is added
        // to them.
        itemsByKey = new HashMap<>();
        actionItems = new ArrayList<>();
        displayItems = new ArrayList<>();
        Context context = getContext();
        // Example: with cachedPoint.x = 1080 and a padding dimension of 40 px, this gives 1080 -
        // 135 - 40 = 905 px. The eighth uses integer division.
        if (listWidth == 0) {
            int max = (int) ((HtmlHelper.cachedPoint.x - HtmlHelper.cachedPoint.x / 8 - LayoutHelper.getInstance2(context).convertDimenToPx(R.dimen.main_title_button_padding)));

            listWidth = max;
        }




        // Touches on the list's rows are consumed by the rows themselves. Any touch that reaches
        // the root closes the panel on ACTION_UP. Returning true for every action keeps those
        // touches from reaching whatever lies beneath the panel.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        handleBack();
                        break;
                }
                return true;
            }
        });
        // The adapter is built on the current, empty displayItems. loadSettings later swaps the
        // field, and refreshAdapter copies the new rows into the adapter.
        adapter = new ItemAdapter<>(displayItems, getActivity());
        adapter.expandItemsAtStartUp();
        adapter.setAutoScrollOnExpand(true);
        adapter.setAutoCollapseOnExpand(false);
        adapter.setAnimationOnForwardScrolling(false);
        adapter.setAnimationOnReverseScrolling(false);
        adapter.showAllHeaders();
        mainLayoutManager = createSettingLayoutManager();
        backgroundView = rootView.findViewById(R.id.setting_background);
        backgroundView.setVisibility(View.INVISIBLE);

        settingList = (RecyclerView) rootView.findViewById(R.id.list_setting);
        settingList.setAdapter(adapter);
        settingList.setLayoutManager(mainLayoutManager);
        settingList.setHasFixedSize(true);
        // Hidden here and made visible by playEnterAnimation when its slide starts.
        settingList.setVisibility(View.INVISIBLE);

        // The cast assumes the list's parent is a ConstraintLayout. The same holds for the logo
        // list below.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) settingList.getLayoutParams();
        params.width = listWidth;
        settingList.setLayoutParams(params);
        logoList = (RecyclerView) rootView.findViewById(R.id.waterdepth_code_list);
        logoLayoutManager = new GridLayoutManager(getContext(), 1);
        // A change duration of 0 makes selection updates in the logo grid redraw at once, without
        // a cross-fade.
        logoList.getItemAnimator().setChangeDuration(0L);
        logoList.setLayoutManager(logoLayoutManager);
        params = (ConstraintLayout.LayoutParams) logoList.getLayoutParams();
        params.width = listWidth;
        // With no bottom margin, the logo list is pinned to the parent's bottom (0 is PARENT_ID)
        // and its bottom-to-top constraint is cleared (-1 is UNSET).
        if (CameraConfig.bottomMarginPx == 0) {
            params.bottomToBottom = 0;
            params.bottomToTop = -1;
        }
        logoList.setLayoutParams(params);

        if (LayoutHelper.getInstance2(context).isScaled()) {
            int horizontalPadding = (int)LayoutHelper.getInstance2(context).convertDimenToPx(R.dimen.setting_list_horizontal_margin);
            settingList.setPadding(horizontalPadding, settingList.getPaddingTop(), horizontalPadding, settingList.getPaddingBottom());
        }

        settingsFooter = rootView.findViewById(R.id.setting_footer);
        // The footer takes the same height as the bottom margin, so the last rows are not hidden
        // behind it.
        DisplayHelper.setViewHeight(CameraConfig.bottomMarginPx, settingsFooter);
    }

    /**
     * The factory is the only way to set the SettingCallback, which applyToggle calls for the
     * "startActivity" and "isAutoSave" rows.
     */
    public static FragmentSetting newInstance(SettingCallback listener) {
        FragmentSetting f = new FragmentSetting();
        f.setListener(listener);
        return f;
    }

    /**
     * When true, isDisabled greys out the "isAutoSave" row.
     */
    public void setAutoSaveEnabled(boolean value) {
        autoSaveEnabled = value;
    }

    public void setPermissionRequester(PermissionRequester handler) {
        permissionRequester = handler;
    }

    public void setSettingListener(SettingListener listener) {
        settingListener = listener;
    }

    public void setCaptureMode(CaptureMode mode) {
        captureMode = mode;
    }


    /**
     * Slides the list out over 300 ms and calls the base detach only from onAnimationEnd, so the
     * fragment stays in place until the slide finishes. While the slide runs, animating blocks
     * handleBack.
     */
    @Override
    public void detachFragment() {
        Animation animList = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        animList.setDuration(300);
        animList.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                FragmentSetting.super.detachFragment();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The background fade has no listener. It runs alongside the list slide, which alone
        // decides when the fragment detaches.
        Animation animBackground = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        animBackground.setDuration(300);

        if (settingList != null)
            settingList.startAnimation(animList);
        if (backgroundView != null)
            backgroundView.startAnimation(animBackground);
    }

    /**
     * The given listener is not used. The pre and post hooks run at once, and the visible entrance
     * is left to playEnterAnimation after loading.
     */
    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected void findViews(View rootView) {
        // rootView has to be stored before setupViews, which looks up every child view through it.
        this.rootView = rootView;
        this.locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        setupViews();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_setting_fragment;
    }

    @Override
    protected void init() {
        // Builds the logo adapter and the logo show and hide animations on an io thread.
        // loadSettings starts right after, without waiting, so setLogoCallback and showLogoList
        // check logoAdapter for null.
        Completable.create(emitter -> {
            Context c = getContext();
            if (c == null) {
                emitter.onError(new Throwable("context is null"));
            } else {
                logoController = LogoManager.getInstance(c);
                logoController.updateDateItems(CameraConfig.cameraId, false);
                logoAdapter = new LogoAdapter(c, logoController);
                logoAdapter.setShowIcon(true);
                logoAdapter.setIconScale(1.2f);
                // The logo selected in the grid follows CameraConfig.cameraId, the same index
                // showLogoList scrolls to.
                logoAdapter.setSelectedIndex(CameraConfig.cameraId);
                logoAdapter.setMaxCount(LayoutHelper.getInstance2(c).convertDpToJpPx(7.5f));

                // The show slide lasts 1000 ms and the hide slide 500 ms. Their listener classes
                // receive this fragment.
                mShowAnim = AnimationUtils.loadAnimation(c, R.anim.slide_in_right);
                mShowAnim.setDuration(1000L);
                mShowAnim.setAnimationListener(new SettingShowListener(this));

                mHideAnim = AnimationUtils.loadAnimation(c, R.anim.slide_out_right);
                mHideAnim.setDuration(500L);
                mHideAnim.setAnimationListener(new SettingHideListener(this));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            // Reached when the context was gone on the io thread. If it is still gone here, the
            // fragment is removed outright; otherwise the normal exit slide runs.
            @Override
            public void onError(Throwable e) {
                if (getContext() == null) {
                    FragmentSetting.this.remove();
                    return;
                }
                detachFragment();
            }

            @Override
            public void onComplete() {

            }

        });
        loadSettings();
    }

    public void clearLogoCallback() {
        if (logoAdapter != null) {
            logoAdapter.setSelectListener(null);
        }
    }

    /**
     * One column where every position spans a single cell, so the grid behaves like a vertical
     * list but keeps the smooth-scroll layout manager.
     */
    protected GridLayoutManager createSettingLayoutManager() {
        SmoothScrollGridLayoutManager gridLayoutManager = new SmoothScrollGridLayoutManager(getActivity(), 1);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        gridLayoutManager.setAutoMeasureEnabled(false);
        return gridLayoutManager;
    }

    /**
     * Any rows left from an earlier load are dropped first. Parsing runs on an io thread and the
     * result is swapped in on the main thread.
     */
    public void loadSettings() {
        if (pendingItems != null)
            clearPendingItems();
        Completable.create(emitter -> {

            try {
                // Walks the XML events. Only START_TAG events build a SettingItem, and only tags
                // that produce a view item (category or item, and not unsupported) are kept.
                XmlResourceParser parser = getResources().getXml(R.xml.settings_bril);
                int eventType = parser.next();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            SettingItem s = new SettingItem(parser);
                            if (s.getViewItem() != null) {
                                if (!isItemVisible(s)) {
                                    break;
                                }
                                // On API 30 and above, the save-path and save-original entries are
                                // skipped entirely, so they never reach the list or itemsByKey.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    if(s.key != null) {
                                        if (s.key.equalsIgnoreCase("imageSavePathVisible")
                                                || s.key.equalsIgnoreCase("isSaveOrig")) {
                                            break;
                                        }
                                    }

                                }
                                pendingItems.add(s.getViewItem());
                                // Option rows with a value are grouped under their key. Rows
                                // without a preference key are tracked as action items only when
                                // they still need permissions.
                                String key = s.getPreferenceKey();
                                if (key != null) {
                                    if (!itemsByKey.containsKey(key))
                                        itemsByKey.put(key, new ArrayList<SettingItem>());
                                    itemsByKey.get(key).add(s);
                                } else if (s.getPermissions() != null) {
                                    actionItems.add(s);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                // The social-links footer is always the last row appended after parsing.
                pendingItems.add(new SocialLinksItem("copyright"));
            } catch (Exception e) {
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                // This runs on the subscribing thread before the io work is scheduled, so
                // pendingItems exists before the parse starts adding to it.
                pendingItems = new ArrayList<>();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                clearPendingItems();
            }

            @Override
            public void onComplete() {
                // The old list is cleared and replaced by the new rows. refreshAdapter then
                // rebuilds the adapter's contents from them.
                if (displayItems != null) {
                    displayItems.clear();
                    displayItems = null;
                }
                displayItems = pendingItems;
                refreshAdapter();
                pendingItems = null;

                // The entrance slide plays after every successful load, once the rows are in
                // place.
                playEnterAnimation();
            }
        });
    }


    /**
     * Expands the inline markup used in titles: "-=" opens a colored span, "==" closes it, and
     * "_=" is a line break. For example, "A-=B==_=C" becomes "A<font …>B</font><br />C" before
     * HtmlHelper turns it into a Spanned. A null input returns null.
     */
    public Spanned toSpanned(String source) {
        if (source == null)
            return null;
        return HtmlHelper.toSpanned(source.replace("-=", "<font color='#FF77CDC9'>")
                .replace("==", "</font>")
                .replace("_=", "<br />"));
    }

    public enum CaptureMode {CAMERA, VIDEO}


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        AppLog.Logger.trace();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles results for REQUEST_PERMISSION_CODE (9). On RESULT_OK, the waiting item loses its
     * permission list and redraws. If nothing is waiting, the first "isGeoTag" row is cleared
     * instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SettingItem.REQUEST_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if(pendingItem != null)
                    pendingItem.clearPermissions();
                else {
                    for(int i = 0; i < adapter.getCurrentItems().size(); i++) {
                        ListItem item = adapter.getItem(i);
                        if(item instanceof SettingListItem) {
                            SettingItem curItem = ((SettingListItem) item).getSetting();
                            if(curItem != null && "isGeoTag".equals(curItem.key)) {
                                curItem.clearPermissions();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Releases the location helper started by the geotag toggle, then the parsed collections.
        // Once the adapter is nulled, the adapter-guarded refresh methods do nothing.
        if(locationService != null) {
            locationService.destory();
            locationService = null;
        }
        if (pendingItems != null)
            clearPendingItems();
        if (actionItems != null) {
            actionItems.clear();
            actionItems = null;
        }
        if (itemsByKey != null) {
            itemsByKey.clear();
            itemsByKey = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        if (rootView != null)
            ViewRecycler.recycleView(rootView);
        MemoryLogger.logMemory();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Hiding the fragment starts the same exit slide as a back press.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        AppLog.Logger.trace();
        super.onHiddenChanged(hidden);

        if (hidden) {
            detachFragment();
        }
    }

    @Override
    public void onPause() {
        AppLog.Logger.trace();
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLog.Logger.trace();
        super.onResume();
    }

    /**
     * Returns true when the press is consumed: a slide is running, or the open logo list is slid
     * away first. Otherwise it starts the exit slide and returns false.
     */
    public boolean handleBack() {
        if (animating)
            return true;

        if (logoList != null && logoList.getVisibility() == View.VISIBLE) {
            slideLogoList(false);
            return true;
        }

        detachFragment();
        return false;
    }

    /**
     * Redraws only the first "isFlipLeft" row found, so its toggle reflects GlConfig.flipLeft
     * after an outside change.
     */
    public void refreshFlipLeftItem(boolean reversePreview) {
        if(adapter != null && adapter.getCurrentItems() != null) {
            for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                ListItem item = adapter.getItem(i);
                if (item instanceof SettingListItem) {
                    SettingItem curItem = ((SettingListItem) item).getSetting();
                    if (curItem != null && "isFlipLeft".equals(curItem.key)) {
                        adapter.notifyItemChanged(i);
                        return;
                    }
                }
            }
        }

    }
    /**
     * A null path falls back to CameraConfig.photoDirPlain. The path is persisted under
     * "imageSavePathVisible" and the save-path rows are redrawn. Value -1 matches no grouped item,
     * since grouping requires a value other than -1, so only the redraw matters.
     */
    public void setSavePath(String savePath) {

        if (savePath == null)
            this.savePath = CameraConfig.photoDirPlain;
        else
            this.savePath = savePath;

        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePathVisible", this.savePath);
            prefsEditor.apply();
        }
        updateItemsForKey("imageSavePathVisible", -1, false);
    }

    /**
     * Removes every current row and inserts displayItems from position 0, then redraws everything.
     */
    public void refreshAdapter() {
        if(adapter != null) {
            adapter.removeRange(0, adapter.getItemCount());
            adapter.addItems(0, displayItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes only the first row whose key matches. A null key does nothing.
     */
    public void refreshItem(String key) {
        if(key == null)
            return;
        if(adapter != null) {
            for(int i = 0; i < adapter.getCurrentItems().size(); i++) {
                ListItem item = adapter.getItem(i);
                if(item instanceof SettingListItem) {
                    SettingItem curItem = ((SettingListItem) item).getSetting();
                    if(curItem != null && key.equals(curItem.key)) {
                        curItem.refreshView();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Redraws every row grouped under the key. It returns preApply when that is true; otherwise it
     * returns true only if one sibling carries the given value. Example: "isPicQuality" with rows
     * of value 0, 1 and 2, value 1 and preApply false returns true and notifies three positions.
     * It needs itemsByKey from setupViews.
     */
    public boolean updateItemsForKey(String key, int value, boolean preApply) {
        boolean toggled = preApply;
        if (itemsByKey.containsKey(key)) {
            ArrayList<SettingItem> items = itemsByKey.get(key);
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).value == value) {
                    if (!preApply) {
                        toggled = true;
                    }
                }
                adapter.notifyItemChanged(adapter.getGlobalPositionOf(items.get(i).getViewItem()));
            }
        }
        return toggled;
    }

    /**
     * checkPermissions recomputes each item's missing permissions. Items with nothing left to
     * grant return false and are removed from actionItems. The whole list then redraws so rows
     * reflect the new state.
     */
    public void removeUnavailableItems() {
        if (actionItems != null) {
            Iterator<SettingItem> i = actionItems.iterator();
            while (i.hasNext()) {
                SettingItem item = i.next();
                if (item == null)
                    continue;
                if (!item.checkPermissions())
                    i.remove();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the save-path options after the chosen directory changes.
     */
    public void refreshSavePathItem() {
        updateItemsForKey("imageSavePathVisible", 0, false);
    }

    /**
     * onQualityChanged is fired by applyValue; onSettingChanged is forwarded by
     * notifySettingChanged.
     */
    public interface SettingListener {
        void onQualityChanged();

        void onSettingChanged(boolean reAttach);
    }

    /**
     * requestPermissions passes REQUEST_PERMISSION_CODE here, and the result comes back through
     * onActivityResult.
     */
    public interface PermissionRequester {
        void requestPermissions(String[] permissionNeed, int request_code);

    }

    /**
     * One parsed category or item. It is an inner class so it can reach the fragment's prefs,
     * adapter, logo views and config state. Its constructor expects the parser to sit on the tag's
     * START_TAG.
     */
    public class SettingItem {
        private String[] permissions = null;
        private String title = "";
        private Spanned coloredTitle = null;
        private String hint = "";
        private String key = "";
        private Drawable icon;
        /**
         * -1 means the tag had no numeric "value". Such items never get a preference key.
         */
        private int value = -1;
        /**
         * Only "item" tags overwrite this through readType. Category headers keep TYPE_OPTION.
         */
        private int type = TYPE_OPTION;
        private String savedValue = null;
        private ListItem viewItem;

        public SettingItem(XmlPullParser parser) {
            parseAttributes(parser);
        }

        /**
         * A missing or non-numeric "defaultvalue" makes parseInt throw, and the method returns -1.
         */
        private int readDefaultInt(XmlPullParser parser) {
            int defValue = -1;
            try {
                defValue = Integer.parseInt(parser.getAttributeValue(null, "defaultvalue"));
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("RS", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return defValue;
        }

        private String readDefaultString(XmlPullParser parser) {
            String defValue = null;
            try {
                defValue = parser.getAttributeValue(null, "defaultvalue");
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("RS", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return defValue;
        }

        /**
         * Resolves the "drawable" attribute by resource name. With no attribute the icon is null.
         * An unknown name yields id 0, getDrawable throws, the exception is logged, and the icon
         * is also null.
         */
        private Drawable readDrawable(XmlPullParser parser) {
            Drawable d = null;
            try {
                String drawableName = parser.getAttributeValue(null, "drawable");
                String packageName = getContext().getApplicationContext().getPackageName();
                if (null != drawableName) {
                    int id = getResources().getIdentifier(drawableName, "drawable", packageName);
                    d = getResources().getDrawable(id);
                }
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("RS", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return d;
        }

        /**
         * Relies on key and value having been read already, which parseAttributes does before
         * calling this. The value-2 quality entry on low-end devices gets a fixed unsupported
         * message instead of its own hint.
         */
        private String readHint(XmlPullParser parser) {
            // 저사양 단말인 경우에는 화질 옵션을 조정할 수 없도록 알림 출력
            if (DeviceUtil.isSamsungLowEnd()  && key != null && key.equals("isPicQuality") && value == 2) {
                return getLocalizedString("setting_unsupported_device");
            } else
                return getLocalizedString(parser.getAttributeValue(null, "hint"));
        }

        /**
         * Returns null when the tag has no "key" attribute, and callers such as loadSettings check
         * for that.
         */
        private String readKey(XmlPullParser parser) {
            String result = null;
            try {
                result = parser.getAttributeValue(null, "key");
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("RS", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return result;
        }

        /**
         * The normal-quality title gets " - " plus the mute-mode string appended. If that lookup
         * returns null, nothing is appended.
         */
        private String readTitle(XmlPullParser parser) {
            String title = parser.getAttributeValue(null, "string");
            if (title != null && title.equals("setting_pic_quality_normal")) {
                String append = getLocalizedString("setting_mute_mode");
                append = append != null ? " - " + append : "";
                return getLocalizedString(title) + append;
            } else {
                return getLocalizedString(title);
            }
        }

        /**
         * Returns the raw "notsupport" attribute, or null. isNotSupported compares it with the
         * capture mode.
         */
        private String readNotSupport(XmlPullParser parser) {
            String notsupport = null;
            try {
                notsupport = parser.getAttributeValue(null, "notsupport");
            } catch (Exception e) {
            }
            return notsupport;
        }

        /**
         * Looks up a string resource by name in the app package. A null name returns null. An
         * unknown name gives id 0, getString throws, and the result is logged and returned as
         * null.
         */
        private String getLocalizedString(String title) {
            String result;
            if (title == null)
                return null;

            try {
                title.equalsIgnoreCase("setting_candy");
                int id = getResources().getIdentifier(title, "string", getContext().getApplicationContext().getPackageName());
                result = getString(id);
            } catch (Exception e) {
                AppLog.Logger.info("Robin : " + title + " error");
                AppLog.Logger.debugWithTag("Robin", "Exception : " + e.toString());
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Two steps: the attribute string first maps to 0–4, then that index maps to a TYPE_
         * constant. For example, "logo" becomes 3 and then TYPE_LOGO (4).
         */
        private int readType(XmlPullParser parser) {
            String typeValue = parser.getAttributeValue(null, "type");
            int result;
            switch (typeValue) {
                case "option":
                    result = 0;
                    break;
                case "toggle":
                    result = 1;
                    break;
                case "button":
                    result = 2;
                    break;
                case "logo":
                    result = 3;
                    break;
                case "version":
                    result = 4;
                    break;
                default:
                    result = -1;
                    break;
            }
            switch (result) {
                case 0:
                    result = TYPE_OPTION;
                    break;
                case 1:
                    result = TYPE_TOGGLE;
                    break;
                case 2:
                    result = TYPE_ACTION;
                    break;
                case 3:
                    result = TYPE_LOGO;
                    break;
                case 4:
                    result = TYPE_VERSIONINFO;
                    break;
                default:
                    result = -1;
                    break;
            }
            return result;
        }

        /**
         * Missing or non-numeric "value" leaves -1, which getPreferenceKey treats as having no
         * option value.
         */
        private int readValue(XmlPullParser parser) {
            int result = -1;
            try {
                result = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } catch (Exception e) {
            }
            return result;
        }


        /**
         * The save-path item is always unsupported on KitKat. Otherwise the item is unsupported
         * when "notsupport" names the current capture mode, ignoring case; for example "video"
         * while captureMode is VIDEO.
         */
        private boolean isNotSupported(XmlPullParser parser) {
            boolean notSupported;
            if("imageSavePathVisible".equals(key) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                notSupported = true;
            } else {
                String notsupport = readNotSupport(parser);
                notSupported = notsupport != null && captureMode.toString().equalsIgnoreCase(notsupport);
            }
            return notSupported;
        }

        public static final int REQUEST_PERMISSION_CODE = 9;

        /**
         * Only on API 23 and above. The "permission" attribute holds a semicolon-separated list,
         * and only the entries not yet granted are kept. Example: "A;B" with A granted returns
         * {B}. An overlay permission the app already holds, an absent attribute, or everything
         * granted returns null.
         */
        @Nullable
        private String[] readPermissions(XmlPullParser parser) {
            String[] permissionRequired = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> permissionNeed = new ArrayList<>();
                try {
                    String permission = parser.getAttributeValue(null, "permission");
                    if (permission == null) {
                        return null;
                    }
                    if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                        if (Settings.canDrawOverlays(getContext())) {
                            return null;
                        }
                    }
                    String[] items = permission.split(";");
                    for (String item : items) {
                        if (getActivity().checkSelfPermission(item) != PackageManager.PERMISSION_GRANTED) {
                            permissionNeed.add(item);
                        }
                    }
                }  catch (Exception e) {
                    AppLog.Logger.debugWithTag("RS", "Exception : " + e.toString());
                    e.printStackTrace();
                }
                if (permissionNeed.size() > 0) {
                    permissionRequired = permissionNeed.toArray(new String[permissionNeed.size()]);
                }
                if (permissionRequired != null) {
                    String messageKey = "setting_" + key.toLowerCase() + "_permission";
                    String msg = getLocalizedString(messageKey);
                }
            }

            return permissionRequired;
        }

        /**
         * Only the string branch stores a result on the item. For the save-path key, the stored
         * value also becomes the fragment's savePath. An unknown or empty save type matches no
         * case.
         */
        private void readSavedValue(XmlPullParser parser) {
            if (key != null) {
                String savetype = readSaveType(parser);
                switch (savetype) {
                    case "int":
                        if ("isPicQuality".equals(key)) {
                            if (prefs.getInt(key, -1) == -1) {
                                if (prefs.getInt("isPicQualityFromFirebase", -1) == -1) {
                                    prefs.getInt(key, readDefaultInt(parser));
                                }
                            } else {
                                prefs.getInt(key, readDefaultInt(parser));
                            }
                        }
                        break;
                    case "string":
                        if ("imageSavePathVisible".equals(key)) {
                            if (!prefs.getBoolean("fixSavePath", false)) {
                                // 저장된 경로 URI를 최초 한 번 파일 경로로 변환한다.
                                prefsEditor.putBoolean("fixSavePath", true).apply();
                                Uri lastUri = Uri.parse(prefs.getString("imageSavePath", CameraConfig.photoDirPlain));
                                String photoPath = StorageUtils.getPathFromUri(FragmentSetting.this.getActivity(), lastUri);
                                prefsEditor.putString(key, photoPath).apply();
                            }
                            savedValue = prefs.getString(key, CameraConfig.photoDirPlain);
                            FragmentSetting.this.savePath = savedValue;
                        } else {
                            savedValue = prefs.getString(key, readDefaultString(parser));
                        }
                        break;
                    case "boolean":
                        prefs.getBoolean(key, readDefaultBoolean(parser));
                        break;
                }
            }
        }

        /**
         * Never returns null: a missing "savetype" becomes an empty string, which readSavedValue's
         * switch can safely test.
         */
        private String readSaveType(XmlPullParser parser) {
            String saveType = "";
            try {
                saveType = parser.getAttributeValue(null, "savetype");
            } catch (Exception e) {
                AppLog.Logger.debugWithTag("RS", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return saveType != null ? saveType : "";
        }

        /**
         * The "isFlipLeft" default follows CameraConfig.timerEnabled. Other keys default to true
         * only when "defaultvalue" is exactly "true". A missing attribute or null key throws
         * inside the try, and the result is false.
         */
        private boolean readDefaultBoolean(XmlPullParser parser) {
            boolean defValue = false;
            try {
                if (key.equals("isFlipLeft")) {
                    return CameraConfig.timerEnabled;
                } else {
                    defValue = parser.getAttributeValue(null, "defaultvalue").equals("true");
                }
            } catch (Exception e) {
            }
            return defValue;
        }

        public Drawable getIcon() {
            return icon;
        }

        /**
         * For the custom-directory option (value 1) while it is selected, the row shows the actual
         * save path instead of its hint.
         */
        public String getDisplayValue() {
            if ("imageSavePathVisible".equals(key)) {
                if (value == 1) {
                    if (isSelected()) {
                        return FragmentSetting.this.savePath;
                    }
                }
            }
            return hint;
        }

        public ListItem getViewItem() {
            return viewItem;
        }

        public String getKey() {
            return key;
        }

        public LogoManager getLogoController() {
            return logoController;
        }

        /**
         * An option is selected when its value equals the ordinal of the current config enum. For
         * the save path, value 0 is selected when savePath is the default directory and value 1
         * when it is not. For example, a null savePath selects value 1.
         */
        public boolean isSelected() {
            if (key != null) {
                switch (key) {
                    case "isStartPage":
                        if (CameraConfig.startPage.ordinal() == value)
                            return true;
                        break;
                    case "isPicQuality":
                        if (CameraConfig.qualityLevel.ordinal() == value)
                            return true;
                        break;
                    case "imageSavePathVisible":
                        boolean selected = savePath != null && savePath.equals(CameraConfig.photoDirPlain);
                        if (value == 1) {
                            selected = !selected;
                        }
                        return selected;
                }
            }
            return false;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        /**
         * Expects a non-null key. "isSaveOrig" is disabled when GlConfig reports no support, and
         * "isAutoSave" whenever autoSaveEnabled was set on the fragment.
         */
        public boolean isDisabled() {
            boolean disabled = key.equals("isSaveOrig") && !GlConfig.saveOrigSupported;
            if (key.equals("isAutoSave") && autoSaveEnabled) {
                disabled = true;
            }

            return disabled;
        }

        /**
         * Only tag 1 opens the logo grid, and only once init has built the adapter. The grid is
         * scrolled to and highlights CameraConfig.cameraId.
         */
        public void showLogoList(int itemTag) {
            if (logoList == null)
                return;
            if (itemTag == 1) {
                if (logoAdapter != null) {
                    logoList.setVisibility(View.VISIBLE);
                    logoList.setAdapter(logoAdapter);
                    logoList.scrollToPosition(CameraConfig.cameraId);
                    logoAdapter.setSelectedIndex(CameraConfig.cameraId);
                    if (logoController != null) {
                        logoController.refreshDate();
                    }
                    slideLogoList(true);
                }
            }
        }

        /**
         * Dropping the list makes getPermissions return null, so the next toggle acts directly
         * instead of asking again. The row redraws to show this.
         */
        public void clearPermissions() {
            permissions = null;
            refreshView();
        }

        /**
         * Order matters: key must be read before isNotSupported, value before hint, key before the
         * saved value and permissions, and title before the colored title. An unsupported tag
         * keeps a null viewItem, which loadSettings skips.
         */
        public void parseAttributes(XmlPullParser parser) {
            title = readTitle(parser);
            key = readKey(parser);
            if (isNotSupported(parser)) {
                viewItem = null;
                return;
            }
            switch (parser.getName()) {
                case "category":
                    viewItem = new SectionHeaderItem(title);
                    break;
                case "item":
                    value = readValue(parser);
                    hint = readHint(parser);
                    readSavedValue(parser);
                    permissions = readPermissions(parser);
                    icon = readDrawable(parser);
                    type = readType(parser);
                    coloredTitle = readColoredTitle(parser);
                    viewItem = new SettingListItem(this);
                    break;
            }
        }

        public boolean isOption() {
            return value == 0 || value == 1;
        }

        /**
         * The callback is kept on the fragment as well, because init may not have built
         * logoAdapter yet.
         */
        public void setLogoCallback(LogoAdapter.OnLogoSelectListener cb) {
            logoCallback = cb;
            if (logoAdapter != null) {
                logoAdapter.setSelectListener(cb);
            }
        }

        /**
         * Only option rows that carry a value are grouped by key. Toggles, actions and valueless
         * rows return null.
         */
        public String getPreferenceKey() {
            if (value == -1 || type != TYPE_OPTION)
                return null;
            else
                return key;
        }

        /**
         * Recomputes which stored permissions are still missing and overwrites the list with that
         * subset, or null when all are granted. Example: {A,B} with B now granted leaves {A} and
         * returns true. Null permissions, or an API level below 23, return false.
         */
        public boolean checkPermissions() {
            String[] permissionNeed = null;
            boolean needConfirm = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> arrayList = new ArrayList<>();
                if (this.permissions != null) {
                    if (permissions.length > 0) {
                        for (String permission : permissions) {
                            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                arrayList.add(permission);
                            }
                        }
                        String[] item = arrayList.size() <= 0 ? null : arrayList.toArray(new String[arrayList.size()]);
                        if (item != null) {
                            String messageKey = "setting_" + key.toLowerCase() + "_permission";
                            String msg = getLocalizedString(messageKey);
                            needConfirm = true;
                        }
                        permissionNeed = item;
                        this.permissions = permissionNeed;
                    }
                }
            }
            return needConfirm;
        }

        /**
         * Terms use the fragment manager, while the privacy page below uses the child fragment
         * manager.
         */
        public void openTerms() {
            UmpDialog.showPage(getFragmentManager(), "terms");
        }

        public void notifySettingChanged(boolean reAttach) {
            if (settingListener != null) {
                settingListener.onSettingChanged(reAttach);
            }
        }

        public void openPrivacyPolicy() {
            UmpDialog.showPage(getChildFragmentManager(), "privacy-policy");
        }

        /**
         * When watermarkEnabled is set, it starts a fixed store app through its launch intent with
         * fixed extras, and does nothing if that app is absent. Otherwise, on Lollipop and above,
         * it asks the Play Core library for an in-app rating flow, opening the store page if the
         * request fails. Older devices go straight to the store page.
         */
        private void openRating() {
            if (CameraConfig.watermarkEnabled) {
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                if (launchIntent == null) {
                    return;
                }
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent.setAction("COLLAB_ACTION");
                launchIntent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000000000/0".getBytes());
                launchIntent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                startActivity(launchIntent);
            } else if (getActivity() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ReviewManager manager = ReviewManagerFactory.create(getActivity());
                    manager.requestReviewFlow().addOnCompleteListener(request -> {
                        if (request.isSuccessful()) {
                            ReviewInfo reviewInfo = request.getResult();
                            manager.launchReviewFlow(getActivity(), reviewInfo)
                                    .addOnCompleteListener(flow -> {});
                        } else {
                            openMarketPage();
                        }
                    });
                } else {
                    openMarketPage();
                }
            }
        }

        /**
         * Opens the store entry for this package. If no app handles market links, the error is
         * only logged.
         */
        private void openMarketPage() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        private void openFilterExperience() {
            if (getActivity() != null) {
                // Started from the activity with request code 1002, so the result goes to the
                // activity rather than this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), FilterExActivity.class), 1002);
            }
        }

        /**
         * Sends a plain-text share with the localized message in brackets, followed by the app's
         * store link.
         */
        private void shareApp() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
            intent.putExtra(Intent.EXTRA_TEXT,
                    "[" + getString(R.string.share_message)
                    + "]\n https://play.google.com/store/apps/details?id=com.zenvilin.album.camera");
            intent.setType("text/plain");
            startActivity(intent);
        }

        private void openPartnerWebsite() {
            Uri uri = Uri.parse("http://www.partner.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        /**
         * The body begins with a bracketed line of model, app version, brand and SDK level. If the
         * package lookup fails, the body is null and the mail is still offered through a chooser.
         */
        private void sendFeedbackEmail() {
            String deviceInfo;
            try {
                deviceInfo = "[" + Build.MODEL + " / " + getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName + " / "
                        + Build.BRAND + " / " + Build.VERSION.SDK_INT + " / Android] \n";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                deviceInfo = null;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, getString(R.string.setting_email_chooser)));
        }

        public void hideLogoList() {
            if (logoList != null) {
                // While the panel itself is sliding, the hide request is dropped rather than
                // queued.
                if (!animating)
                    slideLogoList(false);
            }
        }

        /**
         * Dispatches action rows by key. A key that matches no case does nothing.
         */
        public void handleAction() {
            switch (key) {
                case "experience":
                    openFilterExperience();
                    break;
                case "candy":
                    openPartnerWebsite();
                    break;
                case "tell":
                    shareApp();
                    break;
                case "privacy":
                    openPrivacyPolicy();
                    break;
                case "agreement":
                    openTerms();
                    break;
                case "email_to":
                    sendFeedbackEmail();
                    break;
                case "give":
                    openRating();
                    break;
                case "faq":
                    // The FAQ dialog's positive button starts the feedback mail. Its layout sizes
                    // text and the footer from the shared dimensions.
                    NaturalDialog naturalDialog = new NaturalDialog(FragmentSetting.this.getContext()) {
                        @Override
                        protected void onInitLayout() {
                            super.onInitLayout();
                            ly_dialog = (RelativeLayout) findViewById(R.id.ly_faq);
                            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_faq);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                            recyclerView.setAdapter(new FaqAdapter(getContext()));
                        }

                        @Override
                        protected void resizeLayout() {
                            RelativeLayout innerLayout = (RelativeLayout) ly_dialog.findViewById(R.id.ly_faq_inner);
                            TextView textView1 = (TextView) innerLayout.findViewById(R.id.setting_license);
                            TextView textView2 = (TextView) innerLayout.findViewById(R.id.setting_license);
                            // This reassigns the fragment's settingsFooter field to the dialog's
                            // footer view before resizing it to the bottom margin.
                            settingsFooter = ly_dialog.findViewById(R.id.setting_footer);
                            if (settingsFooter != null) {
                                settingsFooter.getLayoutParams().height = CameraConfig.bottomMarginPx;
                            }
                            mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.setting_dialog_button_text_size, (TextView) ly_dialog.findViewById(R.id.setting_dialog_ok));

                            mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.setting_dialog_text_size,
                                    textView2, textView1);

                        }
                    };
                    naturalDialog.setLayoutView(R.layout.layout_setting_dialog_faq);
                    naturalDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
                    naturalDialog.setAlertButtonPosi(getString(R.string.setting_faq_question)).setAlertButtonNega(getString(R.string.setting_dialog_ok));
                    naturalDialog.setOnDialogResult(new BaseAlertDialog.DialogResultListener() {
                        @Override
                        public void onResultNegative(BaseAlertDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onResultPositive(BaseAlertDialog dialog) {
                            sendFeedbackEmail();
                            dialog.dismiss();
                        }
                    });
                    naturalDialog.show();
                    break;

            }
        }

        /**
         * The type check means only action rows can dispatch, whatever their key.
         */
        public void onActionClick() {
            if (type == TYPE_ACTION) {
                handleAction();
            }
        }

        public void onLogoClick(int position) {
            if (type == TYPE_LOGO) {
                showLogoList(position);
            }
        }

        /**
         * Applies an option choice. applied becomes true only when the choice changes current
         * state, and only then are siblings redrawn through updateItemsForKey, whose answer is
         * returned; otherwise preApply is returned. Needs a non-null key and itemsByKey.
         */
        public boolean applyValue(boolean preApply) {
            boolean toggled;
            toggled = preApply;
            AppLog.Logger.debugWithTag("RS", title + " : " + value + " / " + preApply);
            if (key != null && itemsByKey != null) {
                boolean applied = false;
                switch (key) {
                    case "isStartPage":
                        // A value matching no ordinal falls back to START_PAGE_MAIN in config, but
                        // the raw value is still saved. Example: startPage at ordinal 0 and value
                        // 1 gives applied true.
                        CameraConfig.CameraPage mode = CameraConfig.CameraPage.START_PAGE_MAIN;
                        if (CameraConfig.CameraPage.START_PAGE_MAIN.ordinal() == value) {
                            mode = CameraConfig.CameraPage.START_PAGE_MAIN;
                        } else if (CameraConfig.CameraPage.BEAUTY_CAMERA_FRONT.ordinal() == value) {
                            mode = CameraConfig.CameraPage.BEAUTY_CAMERA_FRONT;
                        } else if (CameraConfig.CameraPage.FILTER_CAMERA_BACK.ordinal() == value) {
                            mode = CameraConfig.CameraPage.FILTER_CAMERA_BACK;
                        }
                        applied = CameraConfig.startPage.ordinal() != value;
                        CameraConfig.startPage = mode;
                        prefsEditor.putInt(key, value);
                        prefsEditor.apply();
                        break;
                    case "isPicQuality":
                        CameraConfig.Quality level = CameraConfig.Quality.HIGH;
                        if (CameraConfig.Quality.HIGH.ordinal() == value) {
                            level = CameraConfig.Quality.HIGH;
                        } else if (CameraConfig.Quality.MEDIUM.ordinal() == value) {
                            level = CameraConfig.Quality.MEDIUM;
                        } else if (CameraConfig.Quality.NORMAL.ordinal() == value) {
                            level = CameraConfig.Quality.NORMAL;
                        }
                        // The change counts only when the level differs. The listener hears about
                        // it only for a changed level other than NORMAL.
                        applied = level != CameraConfig.qualityLevel;
                        try {
                            EventTracker.getInstance(getActivity()).trackDetail("Pic_Quality", "Option", "Click",  "" + level);
                        } catch (Exception e) {

                        }
                        CameraConfig.qualityLevel = level;
                        prefsEditor.putInt(key, value);
                        prefsEditor.apply();
                        if (settingListener != null && applied && level != CameraConfig.Quality.NORMAL)
                            settingListener.onQualityChanged();
                        break;
                    // A nonzero value opens the directory chooser and counts as a change only when
                    // the default is currently in use. Value 0 resets to the default directory,
                    // saves both keys, and counts as a change only when a custom path was set.
                    case "imageSavePathVisible":
                        if (getActivity() != null && getActivity() instanceof JPActivity) {
                            boolean defaultPath = savePath == null || savePath.equals(CameraConfig.photoDirPlain);
                            if (value != 0) {
                                applied = defaultPath;
                                ((NaturalActivity) getActivity()).showDirectoryChooser();
                            } else {
                                savePath = CameraConfig.photoDirPlain;
                                CameraConfig.photoDirRoot = savePath;
                                prefsEditor.putString("imageSavePath", CameraConfig.photoDirPlain);
                                prefsEditor.putString("imageSavePathVisible", savePath);
                                prefsEditor.apply();
                                applied = !defaultPath;
                            }
                        }
                        break;
                }
                if (applied) {
                    toggled = updateItemsForKey(key, value, preApply);
                }
            }
            return toggled;
        }

        /**
         * Redraws this item's own row at its global position in the adapter.
         */
        public void refreshView() {
            if(adapter != null) {
                int index = adapter.getGlobalPositionOf(viewItem);
                adapter.notifyItemChanged(index);
            }
        }

        /**
         * pendingItem is recorded only when a requester exists, so onActivityResult can clear this
         * item's permissions afterwards.
         */
        public void requestPermissions() {
            if (permissionRequester != null) {
                permissionRequester.requestPermissions(permissions, REQUEST_PERMISSION_CODE);
                pendingItem = this;
            }
        }

        /**
         * Applies a toggle and saves the new flag under the key for every recognised key. The
         * geotag toggle asks for missing permissions first. Turning it on while the network
         * location provider is off starts a location-settings check, keeps location disabled, and
         * returns false. Other toggles return true.
         */
        public boolean applyToggle(boolean preApply) {
            boolean toggled = true;
            boolean handled = true;
            switch (key) {
                case "startActivity":
                    if (listener != null)
                        listener.onOptionToggled(preApply);
                    break;
                case "isAutoSave":
                    if (listener != null)
                        listener.changeShowResult();
                    break;
                case "isSaveOrig":
                    CameraConfig.gestureEnabled = preApply;
                    break;
                case "isFlipLeft":
                    GlConfig.flipLeft = preApply;
                    break;
                case "isGeoTag":
                    if (getPermissions() != null) {
                        requestPermissions();
                    } else if(preApply) {
                        if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            pendingItem = this;
                            CameraConfig.locationEnabled = false;
                            locationService = new LocationService(getActivity());
                            locationService.init();
                            locationService.checkLocationSettings();
                            toggled = false;
                        } else {
                            CameraConfig.locationEnabled = preApply;
                        }
                    } else {
                        CameraConfig.locationEnabled = preApply;
                    }
                    break;
                default:
                    AppLog.Logger.debugWithTag("RS", "***** Unknown Setting item : " + key);
                    handled = false;
                    break;
            }
            if (handled) {
                prefsEditor.putBoolean(key, preApply);
                prefsEditor.apply();
            }
            return toggled;
        }

        /**
         * Reads the live state behind each toggle. For example, the "isAutoSave" row shows on when
         * CameraConfig.isVibrate is false, and "isSaveOrig" needs platform support as well as the
         * flag.
         */
        public boolean isToggled() {
            boolean toggled = false;
            switch (key) {

                case "startActivity":
                    toggled = getPref().getBoolean("isStartAtCamera", false);
                    break;
                case "isAutoSave":
                    toggled = !CameraConfig.isVibrate;
                    break;
                case "isSaveOrig":
                    toggled = GlConfig.saveOrigSupported && CameraConfig.gestureEnabled;
                    break;
                case "isFlipLeft":
                    toggled = GlConfig.flipLeft;
                    break;
                case "isGeoTag":
                    toggled = CameraConfig.locationEnabled;
                    break;
                default:
                    AppLog.Logger.debugWithTag("RS", "***** Unknown Setting item : " + key);
                    break;
            }

            return toggled;
        }

        public Spanned getColoredTitle() {
            return coloredTitle;
        }

        /**
         * Only titles marked hascolor="true" get a styled version through toSpanned. A missing
         * attribute throws inside the try, and the result stays null.
         */
        private Spanned readColoredTitle(XmlPullParser parser) {
            Spanned result = null;
            try {
                if (parser.getAttributeValue(null, "hascolor").equals("true")) {
                    result = toSpanned(this.title);
                }
            } catch (Exception e) {

            }
            return result;
        }
    }

    private class SocialLinksItem extends ExpandableListItem<SocialLinksItem.SocialLinksHolder, SettingListItem> implements HeaderItem<SocialLinksItem.SocialLinksHolder> {
        private String label = null;

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof SocialLinksItem) {
                String itemLabel = ((SocialLinksItem) o).label;
                return (itemLabel != null && itemLabel.equals(this.label));
            }
            return false;
        }

        public SocialLinksItem(String label) {
            setEnabled(false);
            setExpanded(false);
            setSelectable(false);
            this.label = label;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.layout_setting_item_social_buttons;
        }

        @Override
        public SocialLinksHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new SocialLinksHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
        }


        /**
         * Binding does nothing, because the holder wires everything once when it is created.
         */
        @Override
        public void bindViewHolder(ItemAdapter adapter, SocialLinksHolder holder, int position, List payloads) {
        }

        /**
         * Wires the two social buttons. It sizes the container to the footer height plus the
         * bottom margin, so the buttons clear the bottom inset.
         */
        public class SocialLinksHolder extends ExpandableHolder {

            private ImageView facebookButton;
            private ImageView instagramButton;
            private TextView titleText;

            public SocialLinksHolder(View itemView, ItemAdapter adapter) {
                super(itemView, adapter, true);

                titleText = (TextView) itemView.findViewById(R.id.copyright_text);
                instagramButton = (ImageView) itemView.findViewById(R.id.instagram);
                facebookButton = (ImageView) itemView.findViewById(R.id.facebook);
                instagramButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInstagram();
                    }
                });
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFacebook();
                    }
                });
                DisplayHelper disHelper = LayoutHelper.getInstance2(itemView.getContext());
                RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.setting_list_social_buttons);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                layoutParams.topMargin = (int) disHelper.convertDimenToPx(R.dimen.setting_item_big_top_margin);
                layoutParams.height = (int) disHelper.convertDimenToPx(R.dimen.setting_footer_height) + CameraConfig.bottomMarginPx;
                layout.setLayoutParams(layoutParams);
                disHelper.setTextTypeface(FontLoader.getRegular(FragmentSetting.this.getContext()), R.dimen.setting_list_copyright_text_size, titleText);

                // On scaled layouts, the buttons also get a right margin from the social margin
                // dimension.
                if (disHelper.isScaled()) {
                    layoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                    layoutParams.rightMargin = (int) disHelper.convertDimenToPx(R.dimen.setting_list_social_margin);
                    layout.setLayoutParams(layoutParams);
                }
            }

            /**
             * If the first social app is installed at or above a version threshold, its web-modal
             * link opens in the app. Older installs get a page deep link. If the app is missing,
             * or any launch fails, the page opens through a browser URL.
             */
            private void openFacebook() {
                try {
                    try {
                        PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        if (packageInfo.versionCode >= 3002850) {
                            Uri uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/snapstudioapp");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/00000000000")));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/snapstudioapp")));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/snapstudioapp")));
                }
            }

            /**
             * Tries the profile link inside the second social app by setting its package. If no
             * activity handles that, the profile opens as a web URL, and any other failure uses a
             * second web URL.
             */
            private void openInstagram() {
                try {
                    Uri uri = Uri.parse("https://instagram.com/_u/" + "snapstudioofficial");
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                    likeIng.setPackage("com.instagram.android");
                    try {
                        startActivity(likeIng);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/snapstudioofficial/")));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/snapstudioofficial")));
                }

            }
        }
    }
}
