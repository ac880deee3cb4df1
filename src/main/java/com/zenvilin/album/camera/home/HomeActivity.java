/*
 * Runs the home screen: a two-page pager, a camera button and two tab buttons, plus ways into the
 * camera, the album-based editors, the settings panel and a privacy consent screen. Each camera or
 * editor entry first checks runtime permissions. If any are missing, it saves its arguments in the
 * pending fields, sets permissionRequesting and returns, and onPermissionsGranted replays the same
 * call, chosen by request code. Startup runs in order: onCreate loads preferences and either
 * inflates the main layout or launches the camera first, then onLayoutReady runs the privacy
 * check, builds the views and starts the in-app update check. Results come back through
 * onActivityResult, keyed by request codes 1000, 1001, 1003 and 1006, and any other code is passed
 * on to the settings fragment.
 */
package com.zenvilin.album.camera.home;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.CandySnackbarFragment;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.camera.CameraActivity;
import com.zenvilin.album.camera.camera.PictureSizeChangedEvent;
import com.zenvilin.album.camera.camera.CandyEUGDPRFragment;
import com.zenvilin.album.camera.camera.setting.FragmentSetting;
import com.zenvilin.album.camera.camera.setting.SettingCallback;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.event.AdDisplayEvent;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.home.items.HomeUIItem;
import com.zenvilin.album.camera.save.RequestQueueManager;
import com.zenvilin.album.camera.util.PrefUtil;
import com.zenvilin.album.camera.util.PrepareStackNextEvent;
import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.PermissionDialog;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.EventBus;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Serves as the HomeNavigator handed to the pager fragments and the try-filter fragment, and as
 * the SettingCallback handed to the settings and consent fragments, so their navigation requests
 * arrive in the public methods below.
 */
public class HomeActivity extends NaturalActivity implements HomeNavigator, SettingCallback {

    /**
     * Kotlin Lazy from Koin: the PrefUtil instance is resolved on the first getValue call and
     * reused after that.
     */
    private Lazy<PrefUtil> prefUtilLazy2 = KoinJavaComponent.inject(PrefUtil.class);
    /**
     * Created in onCreate. Backs the two preference-saving Singles in changeShowResult and
     * onOptionToggled.
     */
    private HomeRemoteDataLoader presenter;
    /**
     * Disposed in onDestroy before the superclass runs.
     */
    private CompositeDisposable disposables5 = new CompositeDisposable();
    /**
     * Filter name saved while a permission request is out. It is shared by the camera, filter,
     * beauty and body paths and reset to empty once one of them goes ahead. openCameraDefault
     * forwards its current value, so a name still held here reaches the next default camera
     * launch.
     */
    private String pendingPath = "";
    /**
     * Filter id and shutter flag saved by openCamera so that request code 3 can replay it with the
     * same arguments.
     */
    private int pendingFilterId = -1;
    private boolean pendingFlag = false;
    /**
     * Loaded from the isStartAtCamera preference and later updated by onOptionToggled. When true,
     * onCreate launches the camera instead of inflating the main layout.
     */
    private boolean isStartAtCamera = false;
    /**
     * Loaded from typeRequestUpdate. -1 turns the in-app update check off, 0 selects a flexible
     * update, and any other value selects an immediate one.
     */
    private int updateType = -1;
    /**
     * True from the moment a camera or storage request goes out until either permission callback
     * clears it. While it is true, every open entry point asks for the network permissions under
     * code 10 instead of going ahead.
     */
    private boolean permissionRequesting = false;
    private PermissionDialog permissionDialog2;
    /**
     * Created in onCreate and handed on inside a PrepareStackNextEvent by initData.
     */
    private Stack<Runnable> pendingRunnables;
    private boolean pendingBeauty = false;
    /**
     * Set when onCreate launches the camera with no layout yet. The camera result (request 1000)
     * then inflates activity_main. onLayoutReady clears it while the home page is not yet added.
     */
    private boolean showCameraOnStart = false;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private ImageView discoverIcon;
    private TextView homeLabel;
    private ImageView discoverLabelIcon;
    private TextView discoverLabel;
    private ImageView newBadge;
    private ConstraintLayout bannerLayout;
    /**
     * Together these drive setBannerExpanded. bannerIdle blocks a new animation while it is false,
     * bannerVisible holds the last requested state, and bannerHeight is the layout height captured
     * in onLayoutReady, which an expand animates up to.
     */
    private boolean bannerIdle = true;
    private boolean bannerVisible = true;
    private int bannerHeight = 0;
    /**
     * Stays null when updateType is -1, because checkAppUpdate returns before creating it.
     * onLayoutReady and onResume both check for null.
     */
    private AppUpdateManager appUpdateManager;
    private Task<AppUpdateInfo> appUpdateInfoTask;

    static void logInstallationToken(com.google.android.gms.tasks.Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            new StringBuilder().append("marco Installation auth token: ");
            task.getResult();
        } else {
            Logger.log("marco Unable to get Installation auth token");
        }
    }

    static void logInstallationsToken(com.google.android.gms.tasks.Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            new StringBuilder().append("Installations Installation auth token: ");
            task.getResult();
        } else {
            Logger.log("Installations Unable to get Installation auth token");
        }
    }

    private void initExtras() {
    }

    private void initViews() {
        ScaleImageView camera = findViewById(R.id.btn_camera);
        DisplayHelper helper = new DisplayHelper(this);
        // Width of the camera button: screen width minus a 17dp margin on each side, divided by
        // four. For example, if 17dp converts to 51 px on a 1080-px-wide screen, (1080 - 102) / 4
        // = 244 px after integer division.
        int margin = helper.convertDpIntToPx(17);
        int size = (helper.initScreenSize().x - margin * 2) / 4;
        ConstraintLayout.LayoutParams cameraLayoutParams = (ConstraintLayout.LayoutParams) camera.getLayoutParams();
        cameraLayoutParams.width = size;
        camera.setLayoutParams(cameraLayoutParams);

        // false marks a user tap, which openCamera logs as item 6. onCreate's automatic launch
        // passes true, so that launch is not logged.
        camera.setOnClickListener(v -> openCameraDefault(false));

        viewPager = findViewById(R.id.pager);
        // The adapter is kept in a local as well as the field, and the tab click lambdas below
        // capture the local.
        HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager(), this);
        pagerAdapter = adapter;
        viewPager.setAdapter(adapter);
        // This listener reads the tab views only when a page is selected, and by then the
        // findViewById calls further down have assigned them.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 brings the btn_discover icon and label to full opacity and dims the
                // btn_home pair to 0.2. Page 1 does the reverse.
                if (position == 0) {
                    discoverIcon.setAlpha(1f);
                    homeLabel.setAlpha(1f);
                    discoverLabelIcon.setAlpha(0.2f);
                    discoverLabel.setAlpha(0.2f);
                } else if (position == 1) {
                    // Reaching page 1 while the badge is showing clears the stored flag, so the
                    // check at the end of initViews keeps the badge hidden from then on.
                    if (newBadge.isShown()) {
                        prefUtilLazy2.getValue().setDisplayNewBadge(false);
                        newBadge.setVisibility(View.GONE);
                    }

                    discoverLabelIcon.setAlpha(1f);
                    discoverLabel.setAlpha(1f);
                    discoverIcon.setAlpha(0.2f);
                    homeLabel.setAlpha(0.2f);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        discoverIcon = findViewById(R.id.btn_discover_icon);
        homeLabel = findViewById(R.id.btn_discover_label);
        discoverLabelIcon = findViewById(R.id.btn_home_icon);
        discoverLabel = findViewById(R.id.btn_home_label);
        newBadge = findViewById(R.id.ic_new_badge);

        // The starting alphas match page 0, which shows first without a page-change callback.
        discoverLabelIcon.setAlpha(0.2f);
        discoverLabel.setAlpha(0.2f);

        // Tapping the tab of the page already showing scrolls that page to the top instead of
        // switching pages.
        findViewById(R.id.btn_discover).setOnClickListener(view -> {
            if (viewPager.getCurrentItem() == 0) {
                adapter.getUiFragment().scrollToTop();
            } else {
                viewPager.setCurrentItem(0);
            }
        });

        findViewById(R.id.btn_home).setOnClickListener(view -> {
            if (viewPager.getCurrentItem() == 1) {
                adapter.getDiscoverFragment().scrollToTop();
            } else {
                viewPager.setCurrentItem(1);
            }
        });

        if (prefUtilLazy2.getValue().isDisplayNewBadge()) {
            newBadge.setVisibility(View.VISIBLE);
        } else {
            newBadge.setVisibility(View.GONE);
        }
    }

    private void startCamera(String name, int filterId) {
        // The filter name is mapped to a navigation code for CameraActivity. The result comes back
        // to onActivityResult under request 1000.
        int code = NavigationMapper.codeOf(name);
        startActivityForResult(new Intent(this, CameraActivity.class).putExtra("manualFilter", filterId).putExtra("navigation", code), 1000);
    }

    private CandyEUGDPRFragment findPrivacyFragment() {
        CandyEUGDPRFragment fragment = null;
        try {
            // A fragment of another type under this tag makes the cast throw. The exception is
            // swallowed and null is returned, the same as when nothing is found.
            fragment = (CandyEUGDPRFragment) getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG);
        } catch (Exception e) {
        }
        return fragment;
    }

    private FragmentSetting findSettingFragment() {
        FragmentSetting fragment = null;
        try {
            fragment = (FragmentSetting) getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        } catch (Exception e) {
        }
        return fragment;
    }

    /**
     * The pager's home page once the pager has added it.
     */
    private HomeUiHandler findHomeUiFragment() {
        // Null until initViews has built the adapter. The isAdded test keeps a fragment the pager
        // has not attached from being returned.
        HomeUIFragment fragment = pagerAdapter != null ? pagerAdapter.getUiFragment() : null;
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    private void preloadData() {
    }

    private void initData() {
        // Reached either from checkPrivacy when consent was already given or from the agree button
        // in onViewClicked.
        onPrepareLayout();

        EventTracker.getInstance(this.getApplicationContext()).enable();

        preloadData();

        // Hands the stack created in onCreate to EventBus subscribers.
        EventBus.getDefault().post(new PrepareStackNextEvent(pendingRunnables));
        EventBus.getDefault();

        // The first-user flag is read for the log line before it is cleared to false.
        Logger.log("marco initData isFirstUser : " + prefUtilLazy2.getValue().isFirstAppUser());
        prefUtilLazy2.getValue().setFirstAppUser(false);
    }

    private void checkPrivacy() {
        // isPrivacyAgree_r defaults to false, so a first run shows the consent fragment and
        // initData waits for the agree button.
        if (!preferences.getBoolean("isPrivacyAgree_r", false)) {
            detachPrivacy(true);
        } else {
            initData();
        }
    }

    private void loadPreferences() {
        // Each CameraConfig static is filled from the preference key shown, using the default
        // given when the key is absent. The keys do not follow the field names, so keep each pair
        // exactly as written.
        CameraConfig.saveQuality = preferences.getInt("adBoxType", 1);
        CameraConfig.zoomLevel = preferences.getInt("adTypeShowRatio", 100);
        CameraConfig.photoDirRoot = preferences.getString("imageSavePath", CameraConfig.photoDirPlain);
        CameraConfig.isFirstLaunch = preferences.getBoolean("isPreloadAdx", true);
        CameraConfig.isShowingAd = preferences.getBoolean("isPrivacyAgree_r", false);
        boolean isCameraFirst = preferences.getBoolean("isCameraFirst", false);
        boolean isPreviewPicture3 = preferences.getBoolean("isPreviewPicture3", true);
        // listenVolume is true only when isCameraFirst is true and isPreviewPicture3 is false.
        // With the defaults (false, true) it is false, so isPreviewPicture3 is written back as
        // true. Only that one combination keeps a stored false.
        boolean listenVolume = isCameraFirst && !isPreviewPicture3;
        CameraConfig.isVibrate = preferences.getBoolean("isPreviewPicture2", true);
        if (!listenVolume) {
            preferences.edit().putBoolean("isPreviewPicture3", true).apply();
        }
        isStartAtCamera = preferences.getBoolean("isStartAtCamera", false);
        // Read before onCreate picks the layout, along with isStartAtCamera above.
        CameraActivity.loadSettings(this, preferences);
        // If a string resource lookup throws, the exception is ignored and the matching
        // CameraConfig fields keep their previous values.
        try {
            CameraConfig.lastPhotoPath = getString(R.string.last_photo_path);
            CameraConfig.lastVideoPath = getString(R.string.last_video_path);
            CameraConfig.aspectRatioName = getString(R.string.aspect_ratio_name);
        } catch (Exception ignored) {
        }
        CameraConfig.nativeBannerPreloadSize = preferences.getInt("nativeBannerPreloadSize", 5);
        updateType = preferences.getInt("typeRequestUpdate", -1);
    }

    @Override
    public void openFilterEdit(String filterName) {
        // A storage or camera request is still out, so this call asks for the network permissions
        // under code 10, whose grant calls subscribeEvents, and drops the filter edit.
        if (permissionRequesting) {
            String[] permissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK};
            checkPermissions(permissions, 10);
            return;
        }

        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without storage access, the filter name is kept in pendingPath and the request goes out
        // under code 15. onPermissionsGranted then calls openFilterEdit again with that value.
        if (!hasAllPermissions(permissions)) {
            permissionRequesting = true;
            pendingPath = filterName;
            checkPermissions(permissions, 15);
            return;
        }
        pendingPath = "";

        try {
            EventTracker.getInstance(this).trackEvent("main_item_click", EventTracker.EventType.ACTION,
                    "item_no", String.valueOf(2), "item_name", "filter_edit");
        } catch (Exception ex) {
        }

        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        // A null name falls back to navigation code 200. Otherwise NavigationMapper decides the
        // code.
        int filterNav = filterName != null ? NavigationMapper.codeOf(filterName) : 200;
        intent.putExtra("navigation", filterNav);
        // Request 1001 is not handled in onActivityResult, so nothing follows the album's return.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        // Clearing the flag before replaying matters: each replayed method returns early while
        // permissionRequesting is still true.
        permissionRequesting = false;
        // Each code replays the method that raised it with its saved arguments: 3 camera, 16 body
        // edit, 17 beauty edit, 15 filter edit, 12 gallery. 10 subscribes to events. Codes passed
        // on by the settings fragment's requester reach the default branch.
        switch (requestCode) {
            case 3:
                openCamera(pendingFlag, pendingFilterId, pendingPath);
                break;

            case 16:
                openBodyEdit(pendingPath);
                break;

            case 17:
                openBeautyEdit(pendingPath, pendingBeauty);
                break;

            case 15:
                openFilterEdit(pendingPath);
                break;

            case 10:
                subscribeEvents();
                break;

            case 12:
                openGallery();
                break;

            default:
                break;
        }
    }

    @Override
    public void showItem(HomeUIItem item) {
        // Items whose id starts with "170" post an AdShowEvent while both CameraConfig flags are
        // false. For example, id "1702" posts 1702. Any other item opens the try-filter panel.
        if (item.getId().startsWith("170") && !CameraConfig.defaultFlag && !CameraConfig.premiumFlag) {
            EventBus.getDefault().post(new AdShowEvent(Integer.parseInt(item.getId()), () -> {
            }));
        } else {
            HomeTryFilterFragment fragment = HomeTryFilterFragment.newInstance(this, item);
            // The panel goes into view_light, sliding up on enter and down on pop.
            // commitNowAllowingStateLoss runs at once and also after state has been saved.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.fragment_nothing, R.anim.fragment_nothing, R.anim.slide_down)
                    .replace(R.id.view_light, fragment, HomeTryFilterFragment.TAG)
                    .commitNowAllowingStateLoss();
        }
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> permissionsGranted,
                                       ArrayList<String> permissionsDenied, boolean buttonEvent) {
        super.onPermissionsDenied(requestCode, permissionsGranted, permissionsDenied, buttonEvent);
        // Only the flag is cleared. The pending values stay but are not replayed.
        permissionRequesting = false;
    }

    @Override
    protected void onViewClicked(View v) {
        super.onViewClicked(v);
        int id = v.getId();
        // The agree button belongs to the consent fragment added by detachPrivacy(true).
        if (id == R.id.btn_privacy_agree) {
            if (findPrivacyFragment() != null) {
                detachPrivacy(false);
            }

            // Sets in memory the same value that loadPreferences reads from isPrivacyAgree_r on
            // the next start.
            CameraConfig.isShowingAd = true;
            preferences.edit().putBoolean("isPrivacyAgree_r", true).apply();
            EventTracker.getInstance(this.getApplicationContext()).enable();
            onSetupComplete();
            initData();
        }
    }

    /**
     * true shows the privacy screen (its agree button comes back to onViewClicked); false detaches
     * it when it is there.
     */
    private void detachPrivacy(boolean show) {
        // The lookup prevents a second consent fragment from being stacked on
        // android.R.id.content.
        if (show) {
            if (findPrivacyFragment() == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, CandyEUGDPRFragment.newInstance(this), CandyEUGDPRFragment.TAG)
                        .commitNowAllowingStateLoss();
            }
        } else if (findPrivacyFragment() != null) {
            findPrivacyFragment().detachFragment();
        }
    }

    @Override
    public void openCameraWithFilter(int progress) {
        // No shutter flag and no name. progress is the filter id, which openCamera checks for the
        // "170" prefix.
        openCamera(false, progress, null);
    }

    @Override
    protected void onLayoutReady() {
        bannerLayout = findViewById(R.id.banner);
        // Captures the layout height before any animation changes it. setBannerExpanded animates
        // between 0 and this value.
        bannerHeight = ((ConstraintLayout.LayoutParams) bannerLayout.getLayoutParams()).height;
        // Runs before initViews, so initData's onPrepareLayout and event post happen before the
        // pager exists.
        checkPrivacy();

        initViews();

        // When the home page is already attached, the superclass call, the update check and the
        // listener registration are all skipped.
        if (findHomeUiFragment() == null) {
            showCameraOnStart = false;
            super.onLayoutReady();
            try {
                checkAppUpdate();
                if (appUpdateManager != null) {
                    // Registered only when checkAppUpdate created a manager, meaning updateType is
                    // not -1. Once the download state is reached, the restart snackbar is shown.
                    InstallStateUpdatedListener installStateUpdatedListener = state -> {
                        if (state.installStatus() == InstallStatus.DOWNLOADED) {
                            showUpdateSnackbar(appUpdateManager);
                        }
                    };

                    // Offer a restart once the update has been downloaded.
                    appUpdateManager.registerListener(installStateUpdatedListener);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onSavePathChanged() {
        super.onSavePathChanged();
        // Refreshes the save-path row only if the settings panel is open.
        if (findSettingFragment() != null) {
            findSettingFragment().refreshSavePathItem();
        }
    }

    protected void showUpdateSnackbar(AppUpdateManager appUpdateManager) {
        try {
            // Anchored to the pager and shown until the user acts on it. If the pager view is not
            // in the current layout, make throws, the exception is ignored and no snackbar
            // appears.
            Snackbar snackbar = Snackbar.make(
                    findViewById(R.id.pager),
                    "An update has just been downloaded.",
                    Snackbar.LENGTH_INDEFINITE);

            // completeUpdate installs the downloaded flexible update and restarts the app.
            snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
            snackbar.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void openBeautyEdit(String filterName, boolean fromBeauty) {
        if (permissionRequesting) {
            String[] permissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK};
            checkPermissions(permissions, 10);
            return;
        }

        // As in openFilterEdit, but the request goes out under code 17, and both arguments must be
        // saved for the replay.
        String[] storPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasAllPermissions(storPermissions)) {
            permissionRequesting = true;
            pendingPath = filterName;
            // fromBeauty is stored next to the name so that code 17 can replay openBeautyEdit with
            // both arguments.
            pendingBeauty = fromBeauty;
            checkPermissions(storPermissions, 17);

            return;
        }
        pendingPath = "";
        pendingBeauty = false;

        // A null name falls back to 100. A non-null name can also map to 100, which is logged as
        // the plain beauty edit.
        int filterNav = filterName != null ? NavigationMapper.codeOf(filterName) : 100;
        int index;
        // Three logging cases. fromBeauty logs item 0 with the name in lowercase and spaces turned
        // into underscores ("unknown" for null). Code 100 logs item 5. Any other code logs a
        // feature click whose item number comes from the home fragment.
        if (fromBeauty) {
            try {
                index = 0;
                EventTracker.getInstance(this).trackEvent("main_item_click", EventTracker.EventType.ACTION,
                        "item_no", String.valueOf(index), "item_name", filterName != null ? filterName.toLowerCase().replace(" ", "_") : "unknown");
            } catch (Exception ex) {
            }
        } else if (filterNav == 100) {
            try {
                EventTracker.getInstance(this).trackEvent("main_item_click", EventTracker.EventType.ACTION,
                        "item_no", String.valueOf(5), "item_name", "beauty_edit");
            } catch (Exception ex) {
            }
        } else {
            // This branch only runs with a non-null name, since a null name gives code 100. The
            // index stays -1 when the home page is not attached.
            index = -1;
            try {
                if (findHomeUiFragment()!=null){
                    index = findHomeUiFragment().codeFor(filterName);
                }
                Logger.log("Felix : " + index + " / " + filterName.toLowerCase().replace(" ", "_"));
                EventTracker.getInstance(this).trackEvent("main_feature_click", EventTracker.EventType.ACTION,
                        "item_no", String.valueOf(index), "item_name", filterName.toLowerCase().replace(" ", "_"));
            } catch (Exception ex) {
            }
        }
        // Every case opens the album with the navigation code. Its result comes back as request
        // 1001.
        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        intent.putExtra("navigation", filterNav);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onSavePathSelected(String path) {
        // Does nothing unless the settings panel is open.
        if (findSettingFragment() != null) {
            findSettingFragment().setSavePath(path);
        }
    }

    @Override
    public void setBannerExpanded(boolean isLoading) {
        // Ignored while an animation is running or when the banner is already in the requested
        // state.
        if (bannerIdle && bannerVisible != isLoading) {
            bannerIdle = false;
            bannerVisible = isLoading;
            // true grows the banner from 0 to bannerHeight and false shrinks it back, over 200 ms.
            ValueAnimator valueAnimator = isLoading ? ValueAnimator.ofFloat(0f, bannerHeight) : ValueAnimator.ofFloat(bannerHeight, 0f);
            valueAnimator.addUpdateListener((ValueAnimator animation) -> {
                float animatedValue = (float) animation.getAnimatedValue();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) bannerLayout.getLayoutParams();
                layoutParams.height = (int) animatedValue;
                bannerLayout.setLayoutParams(layoutParams);
                if (isLoading && animatedValue == 0 || !isLoading && animatedValue == bannerHeight) {
                    bannerIdle = true;
                }
            });
            valueAnimator.setDuration(200);
            valueAnimator.start();
        }
    }

    @Override
    public void openCamera(boolean shutter, int progress, String filterName) {
        // The gate shared by every entry point. See permissionRequesting.
        if (permissionRequesting) {
            String[] permissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK};
            checkPermissions(permissions, 10);
            return;
        }

        // Opening the camera needs CAMERA as well as storage. All three arguments are saved so
        // that code 3 can call openCamera again with the same values.
        String[] perms = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasAllPermissions(perms)) {
            permissionRequesting = true;
            pendingFlag = shutter;
            pendingFilterId = progress;
            pendingPath = filterName;
            checkPermissions(perms, 3);
            return;
        }
        // Only pendingPath is reset. pendingFlag and pendingFilterId keep their last values until
        // the next failed check overwrites them.
        pendingPath = "";

        // Only user-initiated launches (shutter false) log item 6.
        if (!shutter) {
            try {
                EventTracker.getInstance(this).trackEvent("main_item_click", EventTracker.EventType.ACTION,
                        "item_no", String.valueOf(6), "item_name", "camera");
            } catch (Exception ex) {
            }
        }

        // The id is tested as decimal text. 1705 becomes "1705" and posts an AdShowEvent, while -1
        // becomes "-1" and goes straight to the camera.
        if (String.valueOf(progress).startsWith("170") && !CameraConfig.defaultFlag && !CameraConfig.premiumFlag) {
            EventBus.getDefault().post(new AdShowEvent(progress, () -> {
            }));
        } else {
            startCamera(filterName, progress);
        }
    }


    @Override
    public void openSettings() {
        // Builds the settings panel and places it in frame_settings. Back presses go to it through
        // findSettingFragment.
        FragmentSetting settingsFragment = FragmentSetting.newInstance(this);
        settingsFragment.setCaptureMode(FragmentSetting.CaptureMode.CAMERA);
        settingsFragment.setPermissionRequester((perms, requestCode) -> {
            // A request whose first permission is SYSTEM_ALERT_WINDOW shows a dialog whose two
            // buttons both only dismiss it. Any other request goes through checkPermissions with
            // the fragment's own code.
            if (perms != null && perms.length > 0 && perms[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                permissionDialog2 = new PermissionDialog(this,
                        new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                        v -> {
                            if (permissionDialog2 != null) {
                                permissionDialog2.dismiss();
                            }
                        },
                        v -> {
                            if (permissionDialog2 != null) {
                                permissionDialog2.dismiss();
                            }
                        });
                permissionDialog2.show();
            } else {
                checkPermissions(perms, requestCode);
            }
        });

        // The consent toggle turns event tracking on or off. A quality change is broadcast as a
        // PictureSizeChangedEvent.
        settingsFragment.setSettingListener(new FragmentSetting.SettingListener() {
            @Override
            public void onSettingChanged(boolean isAgreed) {
                if (isAgreed) {
                    EventTracker.getInstance(HomeActivity.this).enable();
                } else {
                    EventTracker.getInstance(HomeActivity.this).disable();
                }
            }

            @Override
            public void onQualityChanged() {
                EventBus.getDefault().post(new PictureSizeChangedEvent());
            }
        });
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_settings, settingsFragment, FragmentSetting.class.getSimpleName())
                .commitNowAllowingStateLoss();
    }

    @Override
    public void changeShowResult() {
        // The presenter saves the current flag and returns a value, and onSuccess stores that
        // returned value back into CameraConfig.isVibrate.
        boolean currentFlag = CameraConfig.isVibrate;
        presenter.savePreviewFlag(currentFlag, preferences).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeShowResult onSubscribe");
            }

            @Override
            public void onError(Throwable e) {
                Logger.log("changeShowResult onError : " + e.toString());
            }

            @Override
            public void onSuccess(Boolean value) {
                Logger.debug("changeShowResult onSuccess : " + value);
                CameraConfig.isVibrate = value;
            }
        });
    }

    @Override
    public void openBodyEdit(String filterName) {
        if (permissionRequesting) {
            String[] permissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK};
            checkPermissions(permissions, 10);
            return;
        }

        // Same storage check as the filter path, but replayed under code 16.
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasAllPermissions(permissions)) {
            permissionRequesting = true;
            pendingPath = filterName;
            checkPermissions(permissions, 16);
            return;
        }
        pendingPath = "";

        // A null name falls back to 112. Any name that maps to 112 is also logged as the plain
        // body edit (item 4).
        int filterNav = filterName != null ? NavigationMapper.codeOf(filterName) : 112;
        int index;
        if (filterNav == 112) {
            try {
                index = 4;
                EventTracker.getInstance(this).trackEvent("main_item_click", EventTracker.EventType.ACTION,
                        "item_no", String.valueOf(index), "item_name", "body_edit");
            } catch (Exception ex) {
            }
        } else {
            // As in openBeautyEdit, the name is non-null here, and the index stays -1 without the
            // home page.
            index = -1;
            try {
                if (findHomeUiFragment() != null) {
                    index = findHomeUiFragment().codeFor(filterName);
                }
                EventTracker.getInstance(this).trackEvent("main_feature_click", EventTracker.EventType.ACTION,
                        "item_no", String.valueOf(index), "item_name", filterName.toLowerCase().replace(" ", "_"));
            } catch (Exception ex) {
            }
        }

        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        intent.putExtra("navigation", filterNav);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void openGallery() {
        if (permissionRequesting) {
            String[] permissions = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK};
            checkPermissions(permissions, 10);
            return;
        }

        // No arguments are saved here, and code 12 replays openGallery with none.
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // No arguments are saved here, and code 12 replays openGallery with none.
        if (!hasAllPermissions(permissions)) {
            permissionRequesting = true;
            checkPermissions(permissions, 12);
            return;
        }

        try {
            // Two events are logged for one gallery open: the source click and the item-1 click.
            EventTracker.getInstance(this).trackEvent("gallery_click", EventTracker.EventType.ACTION,
                    "click_source", "home");
        } catch (Exception ex) {
        }

        try {
            EventTracker.getInstance(this).trackEvent("main_item_click", EventTracker.EventType.ACTION,
                    "item_no", String.valueOf(1), "item_name", "gallery");
        } catch (Exception ex) {
        }

        // Unlike the editor paths, no navigation extra is added.
        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void showAd() {
        Logger.log("marco clickAd");
        // -1 and an empty callback are passed. What the event does is up to its subscribers.
        EventBus.getDefault().post(new AdDisplayEvent(-1, () -> {
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same five network permissions used as the fallback in every open method. If all are
        // granted now, events are subscribed at once. Otherwise the grant callback for code 10
        // does it.
        if (checkPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK}, 10) == JPActivity.PermissionState.ALL_GRANTED) {
            subscribeEvents();
        }
        CookieSyncManager.createInstance(this);
        LayoutHelper.getInstance2(this).refreshLayout();
        // Created before initData can post it.
        pendingRunnables = new Stack<>();

        presenter = new HomeRemoteDataLoader(this);

        // Must run before the branch below, because it loads isStartAtCamera.
        loadPreferences();

        // When starting at the camera, no content view is set yet. The main layout is only
        // inflated when the camera returns (request 1000, showCameraOnStart). A start page other
        // than main opens the camera it names: camera 1 faces front, camera 0 back.
        if (!isStartAtCamera && CameraConfig.startPage == CameraConfig.CameraPage.START_PAGE_MAIN) {
            setContentView(R.layout.activity_main);
        } else {
            if (CameraConfig.startPage != CameraConfig.CameraPage.START_PAGE_MAIN) {
                // A start page other than main picks the camera id stored for the camera screen:
                // BEAUTY_CAMERA_FRONT stores 1, and any other non-main page stores 0.
                preferences.edit().putInt("cameraId", CameraConfig.startPage == CameraConfig.CameraPage.BEAUTY_CAMERA_FRONT ? 1 : 0).apply();
            }
            showCameraOnStart = true;
            // true skips the item-6 log. If permissions are missing, this leaves the activity with
            // no content view until code 3 is replayed and the camera returns.
            openCameraDefault(true);
        }

        try {
            EventTracker.getInstance(this).trackEvent("app_start", EventTracker.EventType.ACTION,
                    "start_mode", isStartAtCamera ? "camera" : "main");
        } catch (Exception ignored) {
        }
    }

    public void checkAppUpdate() {
        try {
            // -1 stops here, leaving appUpdateManager and appUpdateInfoTask null.
            if (updateType == -1) {
                return;
            }

            appUpdateManager = AppUpdateManagerFactory.create(this);
            appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                // The flow starts only when an update is available and the type chosen by
                // updateType (0 flexible, otherwise immediate) is allowed.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(updateType == 0 ? AppUpdateType.FLEXIBLE : AppUpdateType.IMMEDIATE)
                ) {
                    try {
                        // The user's answer returns to onActivityResult under request 1006.
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                updateType == 0 ? AppUpdateType.FLEXIBLE : AppUpdateType.IMMEDIATE,
                                this,
                                1006
                        );
                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    public void openCameraDefault(boolean autoRun) {
        // Uses -1 as the filter id, so the "170" ad branch in openCamera cannot match.
        openCamera(autoRun, -1, pendingPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            // Result code 2001 with data shows the camera's "msg" extra as a toast.
            if (resultCode == 2001 && data != null) {
                showToast(true, data.getStringExtra("msg"));
            }
            // Inflates the main layout only after the start-at-camera launch from onCreate.
            if (showCameraOnStart) {
                setContentView(R.layout.activity_main);
            }
        } else if (requestCode == 1003) {
            // Result 2002 reopens the camera with the returned filter id. An id of -1 is ignored.
            if (resultCode == 2002) {
                int progress = data.getIntExtra("filterId", -1);
                if (progress != -1) {
                    openCamera(false, progress, null);
                }
            }
        } else if (requestCode == 1006) {
            // Every result of the update flow, accepted or not, is logged and followed by a fresh
            // check.
            Logger.log("Update flow failed! Result code: " + resultCode);
            // If the update is canceled or fails,
            // you can request to start the update again.
            checkAppUpdate();
        } else if (requestCode != 1001) {
            if (findSettingFragment() != null) {
                findSettingFragment().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: the consent screen first, then settings, then the try-filter panel, then
        // the home page. Only when none of them handles back is the exit dialog shown.
        if (findPrivacyFragment() != null) {
            super.onBackPressed();
        } else if (findSettingFragment() != null) {
            findSettingFragment().handleBack();
        } else if (getTryFilterFragment() != null) {
            getTryFilterFragment().onBackPressed();
        } else if (findHomeUiFragment() != null && findHomeUiFragment().onBackPressed()) {
            // Handled by the home fragment
        } else {
            // Confirming ends every activity in the task and then exits the process. Cancel and
            // dismiss do nothing beyond logging.
            ExitDialog.show(getSupportFragmentManager(), new CandySnackbarFragment.CandySnackbarListener() {
                @Override
                public void onAction() {
                    Logger.log("marco onConfirmed");
                    finishAffinity();
                    System.exit(0);
                }

                @Override
                public void onCanceled() {
                    Logger.log("marco onCanceled");
                }

                @Override
                public void onDismissed() {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        onRewardHook();
        // Running subscriptions, stickers and queued requests are cleared before the superclass
        // teardown.
        disposables5.dispose();
        StickerManager.clearStickers();
        RequestQueueManager.getInstance().cancelAll();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Resumes an update flow already in progress, using the same type and request code
            // 1006 as checkAppUpdate. It does nothing while the manager is null.
            if (updateType != -1) {
                if (appUpdateManager != null) {
                    appUpdateManager
                            .getAppUpdateInfo()
                            .addOnSuccessListener(appUpdateInfo -> {
                                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                    try {
                                        appUpdateManager.startUpdateFlowForResult(
                                                appUpdateInfo,
                                                updateType == 0 ? AppUpdateType.FLEXIBLE : AppUpdateType.IMMEDIATE,
                                                this,
                                                1006
                                        );
                                    } catch (IntentSender.SendIntentException ignored) {
                                    }
                                }
                            });
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onOptionToggled(boolean isStart) {
        // Same pattern as changeShowResult: the value returned by the presenter becomes
        // isStartAtCamera, which onCreate reads on the next start through loadPreferences.
        presenter.saveStartAtCamera(isStart, preferences).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeStartActivity onSubscribe");
            }

            @Override
            public void onError(Throwable e) {
                Logger.log("changeStartActivity onError : " + e.toString());
            }

            @Override
            public void onSuccess(Boolean value) {
                Logger.debug("changeStartActivity onSuccess : " + value);
                isStartAtCamera = value;
            }
        });
    }

    /**
     * Both fragments are created in the constructor and replaced by the instances the pager
     * actually instantiates, so scrollToTop reaches the same instances the pager shows.
     */
    static class HomePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Set once in the constructor, then overwritten with whatever instantiateItem returns for
         * the same position.
         */
        private HomeUIFragment uiFragment;
        private HomeDiscoverFragment discoverFragment;

        HomePagerAdapter(FragmentManager fm, HomeNavigator callback) {
            // Only the page being shown reaches the resumed state. The other stays at started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            uiFragment = HomeUIFragment.newInstance(callback);
            discoverFragment = HomeDiscoverFragment.newInstance(callback);
        }

        HomeDiscoverFragment getDiscoverFragment() {
            return discoverFragment;
        }

        HomeUIFragment getUiFragment() {
            return uiFragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass may return a fragment restored from saved state instead of calling
            // getItem, so the fields are updated from its result.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                uiFragment = (HomeUIFragment) item;
            } else if (position == 1) {
                discoverFragment = (HomeDiscoverFragment) item;
            }
            return item;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Called only when the superclass has no fragment for the position. Any position other
            // than 0 or 1 returns null, which the count of 2 keeps from being requested.
            switch (position) {
                case 0:
                    return uiFragment;
                case 1:
                    return discoverFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
