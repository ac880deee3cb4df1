/*
 * Base activity that keeps the photo save location in the static CameraConfig fields and in the
 * imageSavePath and recentSavePath preferences. A location comes from the system document picker,
 * the in-app chooser or a fallback to the plain directory, and each change ends in
 * onSavePathSelected or onSavePathChanged for subclasses. Each resume registers a media-removal
 * receiver and checks free space for the stored path, with storageChecking keeping a second check
 * from starting while a storage dialog is pending; pause unregisters the receiver. Toasts play one
 * at a time as Completables over toastLayout, and ad and reward bookkeeping follows event-bus
 * subscriptions held between onStart and onStop.
 */
package com.zenvilin.album.camera.base;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.event.AdClosedEvent;
import com.zenvilin.album.camera.event.AdDisplayEvent;
import com.zenvilin.album.camera.event.AdManager;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.event.VipAdDialog;
import com.zenvilin.album.camera.home.HomeRemoteDataLoader;
import com.zenvilin.album.camera.home.HomeTryFilterFragment;
import com.zenvilin.album.camera.save.StorageUtils;
import com.zenvilin.album.camera.save.TaskHelper;
import com.zenvilin.album.camera.ui.NaturalDialog;
import com.zenvilin.album.camera.ui.directory.DirectoryChooserConfig;
import com.zenvilin.album.camera.ui.directory.DirectoryChooserFragment;
import com.zenvilin.album.camera.ui.directory.SAFFileWriter;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.album.camera.util.PrefUtil;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.ui.RippleClickListener;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.AppLog.Logger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hooks such as onSavePathSelected, onSavePathChanged, onSetupComplete and onAdFailed are empty
 * here, so a subclass receives these results only by overriding them.
 */
public class NaturalActivity extends JPActivity implements View.OnClickListener, RippleClickListener, DirectoryChooserFragment.OnFragmentInteractionListener {
    protected ConstraintLayout toastLayout;
    /**
     * Resolved through Koin on first getValue(); onCreate, the event handlers and
     * grantOneDayReward all read the same PrefUtil through it.
     */
    public Lazy<PrefUtil> prefUtilLazy = KoinJavaComponent.inject(PrefUtil.class);
    public Lazy adLazy;
    public Lazy secondaryLazy;
    /**
     * One editor from onCreate is reused for every write; some paths commit synchronously and
     * others apply in the background.
     */
    protected SharedPreferences.Editor preferencesEditor;
    protected SharedPreferences preferences;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True while a storage dialog from checkSavePathStorage is pending; it blocks new checks until
     * that dialog's dismiss listener, or an outcome needing no dialog, resets it.
     */
    private boolean storageChecking = false;
    /**
     * Shared by the three storage dialogs; each show replaces it, and checkSavePathStorage
     * dismisses a still-showing one before checking again.
     */
    private NaturalDialog dialog;
    private int minimumVersion = 50320;
    private BaseAlertDialog rateDialog;
    private DirectoryChooserFragment directoryChooser;
    protected int defaultRequestValue = -1;
    protected boolean autoShowEnabled = true;
    /**
     * Mirrors the rate dialog's checkbox and is read only when its negative button is pressed.
     */
    private boolean recommendChecked = false;
    /**
     * Toasts waiting while another is on screen, created on the first showToast; each entry is a
     * cold Completable that does nothing until subscribed.
     */
    ConcurrentLinkedQueue<Completable> pendingToasts;
    /**
     * Set when a toast's Completable runs; while it is true, showToast queues instead of showing.
     */
    boolean toastVisible;
    private NaturalDialog upgradeDialog;

    /**
     * Looks the fragment up by tag on each call, so the result is null whenever none is attached.
     */
    public CandySnackbarFragment getSnackbarFragment() {
        return (CandySnackbarFragment) getSupportFragmentManager().findFragmentByTag(CandySnackbarFragment.TAG);
    }

    protected void subscribeEvents() {
        TaskHelper.getInstance().requestUpdates(v -> {
        }, e -> {
        });
    }

    /**
     * Returns null both when no fragment has the tag and when the lookup throws, such as a
     * ClassCastException if the tag belongs to another fragment type.
     */
    public HomeTryFilterFragment getTryFilterFragment() {
        HomeTryFilterFragment frag = null;
        try {
            frag = (HomeTryFilterFragment) getSupportFragmentManager().findFragmentByTag(HomeTryFilterFragment.TAG);
        } catch (Exception e) {
        }
        return frag;
    }

    @Override
    public void CancelListener() {
        // Closes the in-app chooser and reports the cancelled selection as a null path.
        directoryChooser.dismiss();
        onSavePathSelected(null);
    }

    public void onInitExtras() {
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        // Remote ad configuration is requested once the base class signals that the layout is
        // ready.
        loadRemoteConfig();
    }

    public void loadRemoteConfig() {
        // Requests ad configuration for the listed placement keys; the observer only logs
        // subscription and errors, and ignores items and completion.
        new HomeRemoteDataLoader(this)
                .loadAdConfig(this,
                        "place_home_top",
                        "place_home_banner",
                        "place_album_line",
                        "place_home_ad",
                        "place_home_menu",
                        "place_save",
                        "place_share",
                        "place_save_done",
                        "place_finish",
                        "place_home_banner",
                        "place_edit_abs_sticker_download",
                        "place_shot_landing",
                        "place_shot_btn",
                        "place_home_feed",
                        "place_album_banner",
                        "place_camera_banner")
                .subscribe(new Observer<Object>() {
                    ConcurrentHashMap<String, String> results;

                    public void onSubscribe(Disposable d) {
                        Logger.log(" ************** getRemoteData onSubscribe **************");
                        results = new ConcurrentHashMap<String, String>();
                    }

                    public void onNext(final Object lineItem) {
                    }

                    public void onError(final Throwable e) {
                        Logger.log("************** getRemoteData onError : " + e + " **************");
                    }

                    public void onComplete() {

                    }

                });
    }

    public void onRewardHook() {
    }

    public void onAdReady() {
        // Goes through handleAdReady to advanceAdSequence, so a ready ad counts the same way as a
        // closed-ad event.
        handleAdReady();
    }

    private void handleAdReady() {
        if (adClosedCount != 1) {
        }
        advanceAdSequence();
    }

    public void onAdOpened() {

    }

    /**
     * While true, isDialogFragmentShowing and isSnackbarShowing report false even when their
     * fragments are visible.
     */
    private boolean adShowing;

    public void setAdShowing(boolean adShowing) {
        this.adShowing = adShowing;
    }

    public void onBannerHook() {
    }

    /**
     * Set by markRewardPending and cleared by advanceAdSequence; onAdClosed grants the reward only
     * while it is still set.
     */
    private boolean rewardPending;
    /**
     * Incremented by each advanceAdSequence call and reset to zero by onAdClosed.
     */
    private int adClosedCount = 0;

    public void markRewardPending() {
        rewardPending = true;
    }

    /**
     * Runs on onAdReady and on every AdClosedEvent while the activity is started: it drops any
     * pending reward, counts the step and forces adLazy to initialize when it is set.
     */
    public void advanceAdSequence() {
        rewardPending = false;
        adClosedCount++;
        if (adLazy != null) {
            adLazy.getValue();
        }
    }

    public void showDirectoryChooser() {
        // On API 21 and up this opens the Storage Access Framework picker under request code 2488,
        // answered in onActivityResult; API 19 does nothing; older versions show the in-app
        // chooser, answered through onSelectDirectory or onCancelChooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SAFFileWriter.getInstance(this).show(2488);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // skip
        } else {
            final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                    .newDirectoryName("NaturalCamera")
                    .allowReadOnlyDirectory(false)
                    .allowNewDirectoryNameModification(true)
                    .build();
            directoryChooser = DirectoryChooserFragment.newInstance(config, this);
            directoryChooser.show(getSupportFragmentManager(), null);
        }
    }

    protected void showToast(boolean success, String msg) {
        // Without a toastLayout found by setContentView, the toast is only logged and dropped.
        if (null == toastLayout) {
            Logger.log("showToast error, need include toast layout");
            return;
        }

        if (null == this.pendingToasts) {
            this.pendingToasts = new ConcurrentLinkedQueue<>();
        }

        if (!toastVisible) {
            // Subscribing starts the toast; through subscribeOn its body runs on the main thread.
            createToastCompletable(success, msg).subscribe();
        } else {
            this.pendingToasts.offer(createToastCompletable(success, msg));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition has to be set right after finish() to replace the default animation.
        overridePendingTransition(R.anim.fadein, R.anim.slide_outleft);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2488, used by the pickers in showDirectoryChooser and
        // showInsufficientStorageDialog, is handled; other codes only reach the base class.
        if (requestCode == 2488) {
            if (resultCode == RESULT_OK) {
                // Get Uri from Storage Access Framework.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logger.log("kvarn 1");
                    try {
                        Uri treeUri = data.getData();
                        // Persisting the grant keeps access to the chosen tree after a restart;
                        // any failure is logged and the result is still processed.
                        grantUriPermission(getPackageName(), treeUri,
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        // Keeps only the read and write bits of the returned flags, which are the
                        // flags takePersistableUriPermission accepts.
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    } catch (Exception e) {
                        Logger.log("orlin e : " + e.getLocalizedMessage());
                    }

                    // A null URI, or one that is not an external-storage document, skips
                    // everything below, including the storage check.
                    Uri uri = SAFFileWriter.getInstance(this).handleResult(requestCode, resultCode, data);
                    if (uri != null && StorageUtils.isExternalStorageDocument(uri)) {
                        // Document IDs have the form volume:relative path, so
                        // "primary:DCIM/Camera" gives the volume "primary".
                        String docId = DocumentsContract.getDocumentId(uri);
                        String[] split = docId.split(":");
                        String volumeId = split[0];

                        String path = uri.toString();

                        String realPath = StorageUtils.getPathFromUri(this, uri);
                        if ("primary".equalsIgnoreCase(volumeId)) {
                            path = realPath;
                        }

                        // An unwritable choice leaves the saved path unchanged and only shows a
                        // toast.
                        if (isPathWritable(path)) {
                            Logger.log("kvarn 8 " + realPath + " / " + path);
                            CameraConfig.photoDirRoot = path;
                            if (preferencesEditor != null) {
                                // commit writes synchronously, so the stored path is in place
                                // before onSavePathSelected runs.
                                preferencesEditor.putString("imageSavePath", path);
                                preferencesEditor.commit();
                            }

                            // Only paths that are not on secondary storage become recentSavePath,
                            // the fallback that showRecentPathDialog restores.
                            if (!StorageUtils.isOnSecondaryStorage(this, path)) {
                                if (preferencesEditor != null) {
                                    preferencesEditor.putString("recentSavePath", path);
                                    preferencesEditor.commit();
                                }
                            }
                            // Subclasses get the resolved file path even when a content URI was
                            // stored.
                            onSavePathSelected(realPath);
                        } else {
                            showToast(true, "해당 경로는 이용할 수 없습니다.");
                        }
                        // Runs whether or not the chosen path was accepted.
                        checkSavePathStorage();
                    }
                }
            } else {
                // A cancelled picker falls back to the plain directory only when nothing, or the
                // plain directory itself, was stored; a stored SD card path, for example, leaves
                // photoDirRoot as it is. Either way the current root is reported.
                boolean bSetDefaultPath = true;
                String oldPath = "";
                if (preferences != null) {
                    oldPath = preferences.getString("imageSavePath", "");
                    bSetDefaultPath = oldPath.isEmpty() || oldPath.equalsIgnoreCase(CameraConfig.photoDirPlain);
                }
                if (bSetDefaultPath) {
                    CameraConfig.photoDirRoot = CameraConfig.photoDirPlain;
                }
                onSavePathSelected(CameraConfig.photoDirRoot);
            }
        }
    }

    public void onAdClosed() {
        // Grants the reward and calls AdManager.show only if markRewardPending was called and no
        // advanceAdSequence has cleared it since; the count resets in every case.
        if (rewardPending) {
            grantOneDayReward();
            AdManager.show(getSupportFragmentManager(), this);
        }
        adClosedCount = 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On API 28 and up, the height of the first display-cutout rectangle becomes the status
        // bar height; without a cutout the value is unchanged, and a null insets object ends in
        // the catch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try{
                WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
                DisplayCutout dc = windowInsets.getDisplayCutout();
                if (dc != null)
                {
                    List<Rect> boundingRects = dc.getBoundingRects();
                    if (boundingRects.size() > 0) {
                        CameraConfig.statusBarHeight = boundingRects.get(0).height();
                    }
                }
            }catch(Exception e){}
        }
    }

    @Override
    public void onCancelChooser() {
        // A chooser the system re-created is not held here; its own dialog has closed already.
        if (directoryChooser != null)
            directoryChooser.dismiss();
        onSavePathSelected(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE; the file name comes from HtmlHelper.sourceTitle.
        preferences = this.getSharedPreferences(
                HtmlHelper.sourceTitle, 0);
        preferencesEditor = preferences.edit();

        CameraConfig.defaultFlag = prefUtilLazy.getValue().isVipUser();
        // True only while the stored reward expiry lies in the future, for example an expiry one
        // hour from now; it is computed once per onCreate.
        CameraConfig.premiumFlag = prefUtilLazy.getValue().getRewardExpiredTime() > System.currentTimeMillis();

        // On API 30 and up, saving is pinned to the plain directory: both stored paths are
        // overwritten and isSaveOrig is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CameraConfig.gestureEnabled = false;
            preferencesEditor.putBoolean("isSaveOrig", false).apply();
            CameraConfig.photoDirRoot = CameraConfig.photoDirPlain;
            preferencesEditor.putString("imageSavePath", CameraConfig.photoDirPlain).apply();
            preferencesEditor.putString("recentSavePath", CameraConfig.photoDirPlain).apply();
        }

        Logger.log("VIP : " + CameraConfig.defaultFlag + "  VIP_1DAYS : " + CameraConfig.premiumFlag);
        setClickEnabled(false);
        LayoutHelper.getInstance2(this).refreshLayout();
        setDialogLayouts(R.layout.dialog_alert_css, R.layout.dialog_progress_css);
        try {
            // The cache is wiped once, until the clearCache2 preference is removed; the flag is
            // written before clearing, so a failure is not retried, and any exception only goes to
            // Crashlytics.
            if (!preferences.getBoolean("clearCache2", false)) {
                preferences.edit().putBoolean("clearCache2", true).apply();
                clearCacheDir(getApplicationContext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Subclasses hook in here, after the preferences, flags and dialog layouts are set up.
        onSetupComplete();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a chooser dialog from outliving this activity. The state is saved
        // by now, and a chooser shown through a configuration change comes back from it.
        if (directoryChooser != null && !directoryChooser.isDetached()) {
            directoryChooser.dismissAllowingStateLoss();
            directoryChooser = null;
        }

        // Frees Glide's memory cache before the base class tears the activity down.
        GlideApp.get(this).clearMemory();
        super.onDestroy();
    }

    public void onSetupComplete() {
    }

    @Override
    protected void onPause() {
        // The receiver lives only between onResume and onPause; receiverRegistered makes this a
        // no-op when it is not registered.
        unregisterMediaReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshStorageState();
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        // A null path is ignored without closing the chooser; otherwise the path is stored with
        // apply, which writes in the background, and then reported.
        if(path == null)
            return;

        CameraConfig.photoDirRoot = path;
        if (directoryChooser != null)
            directoryChooser.dismiss();
        if (preferencesEditor != null) {
            preferencesEditor.putString("imageSavePath", path);
            preferencesEditor.apply();
        }

        onSavePathSelected(CameraConfig.photoDirRoot);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscriptions live from onStart to onStop; clear() there disposes them but keeps the
        // container usable for the next onStart.
        disposables.add(
                EventBus.getInstance().subscribe(AdDisplayEvent.class, event -> VipAdDialog.Companion.show(getSupportFragmentManager(), event.getVipListener())));
        disposables.add(
                EventBus.getInstance().subscribe(AdShowEvent.class, event -> {
                    // With 3 or more VIP ad views and premiumFlag true the dialog shows; at 2
                    // views, or without premiumFlag, it does not.
                    if (prefUtilLazy.getValue().getVipAdCount() >= 3 && CameraConfig.premiumFlag) {
                        VipAdDialog.Companion.show(getSupportFragmentManager(), event.getVipListener());
                    }
                }));

        disposables.add(
                EventBus.getInstance().subscribe(AdClosedEvent.class, event -> advanceAdSequence()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        disposables.clear();
    }

    public boolean isDialogFragmentShowing() {
        // True only when the dialog fragment exists, is not hidden and no ad is showing.
        return getDialogFragment() != null && !getDialogFragment().isHidden() && !adShowing;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up again after every setContentView, so showToast targets the current layout's
        // toastLayout, or null when that layout has none.
        toastLayout = (ConstraintLayout) findViewById(R.id.toastLayout);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        // overridePendingTransition must follow the start call directly; all four start overrides
        // use the same slide pair.
        overridePendingTransition(R.anim.slide_inright, R.anim.slide_outretreat);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        overridePendingTransition(R.anim.slide_inright, R.anim.slide_outretreat);
    }

    public boolean isSnackbarShowing() {
        return getSnackbarFragment() != null && !getSnackbarFragment().isHidden() && !adShowing;
    }

    @Override
    protected void onAutoRotateChanged(boolean enabled) {
        // Builds a new dialog on each change, with text for the new state: positive opens the Play
        // services store, negative calls onPermissionHandled and cancel calls
        // onPlayServicesDenied, and each path dismisses it.
        upgradeDialog = new NaturalDialog(this, getString(enabled ? R.string.AutoRotateEnabled : R.string.AutoRotateDisabled), new BaseAlertDialog.DialogResultListener() {
            @Override
            public void onResultNegative(BaseAlertDialog dialog) {
                if (upgradeDialog != null)
                    upgradeDialog.dismiss();
                onPermissionHandled();
            }

            @Override
            public void onResultPositive(BaseAlertDialog dialog) {
                openPlayServicesStore();
                if (upgradeDialog != null)
                    upgradeDialog.dismiss();
            }
        });
        upgradeDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
        upgradeDialog.setCustomType(NaturalDialog.CustomType.CANDY_INDUCE.toString());
        upgradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (upgradeDialog != null)
                    upgradeDialog.dismiss();
                onPlayServicesDenied();
            }
        });
        upgradeDialog.setAlertButtonPosi(R.string.SaveToLoc_Confirm);
        upgradeDialog.setAlertButtonNega(R.string.MoreButton);
        upgradeDialog.setCautionIcon(R.drawable.ic_alert_round_full_auto);
        upgradeDialog.show();
    }

    public NaturalDialogFragment getDialogFragment() {
        return (NaturalDialogFragment) getSupportFragmentManager().findFragmentByTag(NaturalDialogFragment.TAG);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);

        overridePendingTransition(R.anim.slide_inright, R.anim.slide_outretreat);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);

        overridePendingTransition(R.anim.slide_inright, R.anim.slide_outretreat);
    }

    protected void onPrepareLayout() {
    }

    @Override
    public void LoadingListener() {
    }

    public void onSavePathSelected(String path) {
    }

    public void onAdFailed() {
    }

    final void grantOneDayReward() {
        // Sets the expiry to now plus 86,400,000 ms (24 hours), replacing any later expiry instead
        // of adding to it; premiumFlag reads it again only in the next onCreate.
        prefUtilLazy.getValue().setRewardExpiredTime(System.currentTimeMillis() + 86400000L);
    }

    private BroadcastReceiver mediaReceiver = null;
    /**
     * Paired with mediaReceiver so that register and unregister each happen once per resume and
     * pause cycle.
     */
    private boolean receiverRegistered = false;

    /**
     * Called from onResume: registers the media receiver if needed, then checks free space again
     * for the stored path.
     */
    private void refreshStorageState() {
        if (!receiverRegistered) {
            registerMediaReceiver();
        }
        checkSavePathStorage();
    }

    /**
     * Both buttons only dismiss; the dismiss listener clears storageChecking so that the next
     * check can run.
     */
    private void showStorageNoAccessDialog() {
        dialog = new NaturalDialog(this, "", getString(R.string.saveToSdcardAbandon), new BaseAlertDialog.DialogResultListener() {
            @Override
            public void onResultNegative(BaseAlertDialog dialog) {
                NaturalActivity.this.dialog.dismiss();
            }

            @Override
            public void onResultPositive(BaseAlertDialog dialog) {
                NaturalActivity.this.dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                storageChecking = false;
            }
        });
        dialog.show();
    }

    private void showRecentPathDialog() {
        // Positive restores recentSavePath, falling back to the plain directory, stores it as
        // imageSavePath with a synchronous commit and reports it.
        dialog = new NaturalDialog(this, "", getString(R.string.saveToRecentPath), new BaseAlertDialog.DialogResultListener() {
            @Override
            public void onResultNegative(BaseAlertDialog dialog) {
                NaturalActivity.this.dialog.dismiss();
            }

            @Override
            public void onResultPositive(BaseAlertDialog dialog) {
                if (preferences != null) {
                    String path = preferences.getString("recentSavePath", CameraConfig.photoDirPlain);
                    CameraConfig.photoDirRoot = path;
                    if (preferencesEditor != null) {
                        preferencesEditor.putString("imageSavePath", path);
                        preferencesEditor.commit();
                    }
                    onSavePathSelected(CameraConfig.photoDirRoot);
                }
                NaturalActivity.this.dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                storageChecking = false;
            }
        });
        dialog.show();
    }

    private void showInsufficientStorageDialog() {
        // Positive opens the same picker as showDirectoryChooser; the choice comes back through
        // onActivityResult or the chooser callbacks.
        dialog = new NaturalDialog(this, "", "저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요.", new BaseAlertDialog.DialogResultListener() {
            @Override
            public void onResultNegative(BaseAlertDialog dialog) {
                NaturalActivity.this.dialog.dismiss();
            }

            @Override
            public void onResultPositive(BaseAlertDialog dialog) {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 21) {
                    SAFFileWriter.getInstance(NaturalActivity.this).show(2488);
                } else if (sdk == 19) {
                    // skip
                } else {
                    final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                            .newDirectoryName("NaturalCamera")
                            .allowReadOnlyDirectory(false)
                            .allowNewDirectoryNameModification(true)
                            .build();
                    directoryChooser = DirectoryChooserFragment.newInstance(config, NaturalActivity.this);
                    directoryChooser.show(getSupportFragmentManager(), null);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                storageChecking = false;
            }
        });
        dialog.show();
    }

    private void registerMediaReceiver() {
        // Removal, bad removal or eject of any medium resets a stored non-default path to the
        // plain directory and calls onSavePathChanged; a stored SD card path becomes
        // photoDirPlain, while an empty or already-plain path is left alone.
        mediaReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
                        || action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
                        || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                    if (preferences != null) {
                        String path = preferences.getString("imageSavePath", "");
                        if (!path.isEmpty() && !path.equalsIgnoreCase(CameraConfig.photoDirPlain)) {
                            CameraConfig.photoDirRoot = CameraConfig.photoDirPlain;
                            if (preferencesEditor != null) {
                                preferencesEditor.putString("imageSavePath", CameraConfig.photoDirPlain);
                                preferencesEditor.apply();
                            }
                            onSavePathChanged();
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, so without this scheme the filter would match none
        // of them.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterMediaReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(mediaReceiver);
            receiverRegistered = false;
        }
    }

    protected void onSavePathChanged() {

    }

    private void showRateDialog() {
        // Negative persists the opt-out; positive counts the press, closes the dialog and opens a
        // store page.
        BaseAlertDialog.DialogResultListener donateBtnListener = new BaseAlertDialog.DialogResultListener() {
            @Override
            public void onResultNegative(BaseAlertDialog dialog) {
                // Only with the checkbox ticked does declining store the opt-out together with the
                // minimumVersion it applies to.
                if (preferencesEditor != null && recommendChecked) {
                    preferencesEditor.putBoolean("isShowRecommandUpdate", false);
                    preferencesEditor.putInt("isLastMinimumVersion", minimumVersion);
                    preferencesEditor.apply();
                }
                dialog.dismiss();
            }

            @Override
            public void onResultPositive(BaseAlertDialog dialog) {
                // The rate counter rises by one for each positive press, so a stored 2 becomes 3.
                int initCount = 0;
                if (preferences != null) {
                    initCount = preferences.getInt("mRateInitCount", 0);
                }
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("mIsRate", true);
                    preferencesEditor.putInt("mRateInitCount", initCount + 1);
                    preferencesEditor.apply();
                }

                if (rateDialog != null)
                    rateDialog.cancel();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (CameraConfig.watermarkEnabled) {
                    // getLaunchIntentForPackage returns null when that package is not installed,
                    // and then nothing is opened.
                    intent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                    if (intent == null) {
                        return;
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction("COLLAB_ACTION");
                    String uri = "PRODUCT_VIEW/YOUR_PRODUCT_ID/0";
                    intent.putExtra("com.skt.skaf.COL.URI", uri.getBytes());
                    intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                } else {
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                }
                try {
                    // The overridden startActivity adds the slide transition; a missing handler
                    // for the intent is only logged.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };

        rateDialog = new NaturalDialog(this, getString(R.string.ads_donation_title), donateBtnListener) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();

                final View checkSection = ly_dialog.findViewById(R.id.Donate_CheckSection);
                final ImageView toggle = (ImageView) ly_dialog.findViewById(R.id.ic_toggle);
                final Drawable uncheckImage = NaturalActivity.this.getResources().getDrawable(R.drawable.ic_alert_square_line_retreat);
                final Drawable checkImage = NaturalActivity.this.getResources().getDrawable(R.drawable.ic_alert_square_line);

                // The toggle compares Drawable instances by identity, which works because
                // setImageDrawable keeps the exact objects loaded above; it starts unchecked.
                toggle.setImageDrawable(uncheckImage);

                checkSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (toggle != null) {
                            if (toggle.getDrawable() == uncheckImage) {
                                toggle.setImageDrawable(checkImage);
                                recommendChecked = true;
                            } else if (toggle.getDrawable() == checkImage) {
                                toggle.setImageDrawable(uncheckImage);
                                recommendChecked = false;
                            }
                        }
                    }
                });
                if (ly_dialog != null) {
                    ViewGroup.LayoutParams params = ly_dialog.getLayoutParams();
                    params.height = HtmlHelper.pixelHeight + HtmlHelper.pixelDepth;

                }
            }

            @Override
            protected void resizeCustomResizeLayout(View convertView) {
                // The body text's bottom margin becomes 4dp, the check section and the title get
                // candyMargin on the left, the dialog section is fixed at 80dp and the dialog's
                // own margins are zeroed.
                TextView title = (TextView) convertView.findViewById(R.id.alertTitle);
                TextView text = (TextView) ly_dialog.findViewById(R.id.bodyText);
                TextView btnPos = (TextView) ly_dialog.findViewById(R.id.positive_btn);
                TextView btnNega = (TextView) ly_dialog.findViewById(R.id.negative_btn);

                mDisHelper.setTextTypeface(NaturalActivity.this.getDialogTypeface(), R.dimen.home_dialog_title_text, title);
                mDisHelper.setTextTypeface(NaturalActivity.this.getDialogTypeface(), R.dimen.home_dialog_button_text, btnPos, btnNega);
                // The body uses the dialog typeface when timerEnabled is set, and the thin font
                // otherwise.
                if (CameraConfig.timerEnabled) {
                    mDisHelper.setTextTypeface(NaturalActivity.this.getDialogTypeface(), R.dimen.home_dialog_body_text, text);
                } else {
                    mDisHelper.setTextTypeface(FontLoader.getThin(NaturalActivity.this), R.dimen.home_dialog_body_text, text);
                }

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) text.getLayoutParams();
                params.bottomMargin = mDisHelper.convertDpIntToPx(4);

                int margin = (int) mDisHelper.convertDimenToPx(R.dimen.candyMargin);
                ConstraintLayout cl = (ConstraintLayout) ly_dialog.findViewById(R.id.Donate_CheckSection);
                cl.setPadding(margin, cl.getPaddingTop(), cl.getPaddingRight(), cl.getPaddingBottom());

                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
                p.leftMargin = margin;
                title.setLayoutParams(p);

                ViewGroup section = (ViewGroup) convertView.findViewById(R.id.dialogLayout);
                section.getLayoutParams().height = mDisHelper.convertDpIntToPx(80);

                ViewGroup.MarginLayoutParams params2 = (ConstraintLayout.LayoutParams) ly_dialog.getLayoutParams();
                params2.setMargins(0, 0, 0, 0);
                ly_dialog.setLayoutParams(params2);
            }
        }.setLayoutView(R.layout.dialog_rate)
                .setDialogType(BaseAlertDialog.AlertType.CUSTOM)
                .setAlertButtonPosi(R.string.SaveToLoc_Confirm)
                .setAlertButtonNega(R.string.noMind);
        rateDialog.show();
    }

    private boolean isPathWritable(String path) {
        int sdk = Build.VERSION.SDK_INT;
        OutputStream fos = null;
        if (sdk >= 21) {
            if (path.contains("content://")) {
                try {
                    DocumentFile df = SAFFileWriter.getInstance(this).getAppDirectory(path);
                    SAFFileWriter.getInstance(this).createFile(df, ".check", "text/plain").delete();
                } catch (Exception e) {
                    Logger.log("SAFileWriter e: " + e.getLocalizedMessage());
                    return false;
                }
            } else {
                try {
                    File checkFile = new File(path, ".check");
                    // The file is deleted while the stream is still open; the finally block closes
                    // it afterwards.
                    fos = new FileOutputStream(checkFile);
                    checkFile.delete();
                } catch (Exception e) {
                    return false;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return true;
        } else if (sdk == 19) {
            return false;
        } else {
            try {
                File checkFile = new File(path, ".check");
                fos = new FileOutputStream(checkFile);
                checkFile.delete();
            } catch (Exception e) {
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
    }

    @SuppressLint("NewApi")
    private void checkSavePathStorage() {
        // A pending dialog means a check is still running, so this returns without dismissing it.
        if (storageChecking) {
            return;
        }

        // Primary-volume documents and plain paths off secondary storage need primary space and
        // offer the picker if external storage has room; other volumes and secondary paths need
        // external space and offer the recent path if primary has room; with neither, the
        // no-access dialog shows.
        String path = "";
        if (preferences != null) {
            path = preferences.getString("imageSavePath", "");
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        // An empty stored path skips the check and leaves storageChecking false.
        if (!path.isEmpty()) {
            Uri uri = Uri.parse(path);
            // Set before deciding; each branch that shows no dialog clears it again.
            storageChecking = true;
            Logger.log("kvarn check storage " + uri);
            boolean primaryStorage = StorageUtils.hasEnoughSpaceOnPrimary();
            boolean externalStorage = StorageUtils.hasEnoughSpaceOnExternal(this);
            Logger.log("kvarn check storage2 " + primaryStorage + " " + externalStorage + " " + StorageUtils.isExternalStorageDocument(uri));
            if (StorageUtils.isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String volumeId = split[0];

                Logger.log("kvarn check storage3 " + volumeId);
                if ("primary".equalsIgnoreCase(volumeId)) {
                    // A primary-volume document with primary storage full but room on external
                    // storage leads to showInsufficientStorageDialog.
                    if (!primaryStorage) {
                        if (externalStorage) {
                            Logger.log("kvarn check storage4 ");
                            showInsufficientStorageDialog();
                        } else {
                            Logger.log("kvarn check storage4-1 ");
                            showStorageNoAccessDialog();
                        }
                    } else {
                        storageChecking = false;
                    }
                } else {
                    if (!externalStorage) {
                        if (primaryStorage) {
                            Logger.log("kvarn check storage5 ");
                            showRecentPathDialog();
                        } else {
                            Logger.log("kvarn check storage6 ");
                            showStorageNoAccessDialog();
                        }
                    } else {
                        storageChecking = false;
                    }
                }
            } else {
                String secondaryPath = StorageUtils.getSecondaryStoragePath(this);
                // A plain path counts as secondary when it contains the secondary storage root as
                // a substring.
                if (secondaryPath != null && !secondaryPath.isEmpty() && path.contains(secondaryPath)) {
                    if (!externalStorage) {
                        if (primaryStorage) {
                            Logger.log("kvarn check storage7 ");
                            showRecentPathDialog();
                        } else {
                            Logger.log("kvarn check storage8 ");
                            showStorageNoAccessDialog();
                        }
                    } else {
                        storageChecking = false;
                    }
                } else {
                    if (!primaryStorage) {
                        if (externalStorage) {
                            Logger.log("kvarn check storage9 ");
                            showInsufficientStorageDialog();
                        } else {
                            Logger.log("kvarn check storage10 ");
                            showStorageNoAccessDialog();
                        }
                    } else {
                        storageChecking = false;
                    }
                }
            }
        }
    }

    /**
     * Deletes the app cache directory along with the directory itself; errors are printed and
     * ignored.
     */
    public static void clearCacheDir(Context context) {
        try {
            deleteRecursive(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first delete that stops at the first failure and leaves the remaining entries in
     * place; null or missing paths give false. A directory holding one file and an empty
     * subdirectory loses the file, then the subdirectory, then itself, and true is returned.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Builds a completable that shows the toast layout with a fade in and fade out.
     *
     * @param success Show using success or failure style
     * @param msg:    Toast content
     */
    private Completable createToastCompletable(boolean success, String msg) {
        // Cold: the body runs on each subscription, not when the Completable is created, so a
        // queued toast keeps its message until it is drained.
        Completable completable = Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                toastVisible = true;
                // INVISIBLE keeps the view in layout before the posted step makes it visible.
                if (toastLayout.getVisibility() == View.GONE) {
                    toastLayout.setVisibility(View.INVISIBLE);
                }

                View icon = toastLayout.findViewById(R.id.toastIcon);
                if (icon != null) {
                    icon.setBackgroundResource(success ? R.drawable.ic_toast_succ : R.drawable.ic_toast_fail);
                }

                TextView text = (TextView) toastLayout.findViewById(R.id.toastMessage);
                if (text != null) {
                    text.setText(msg);
                }

                // Posting waits for the next main-thread pass; the null check covers a toastLayout
                // that is gone by then.
                toastLayout.post(() -> {
                    if (toastLayout != null) {
                        toastLayout.setVisibility(View.VISIBLE);

                        final ConstraintSet applySet = new ConstraintSet();

                        // The fade-in starts from the current alpha, so a partly visible toast
                        // does not jump to 0; the timing is 250 ms in, a 1500 ms hold and 250 ms
                        // out, about 2 s in all.
                        final ValueAnimator fadeInAnim = ValueAnimator.ofFloat(toastLayout.getAlpha(), 1f);
                        fadeInAnim.setDuration(250);

                        fadeInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (toastLayout == null || toastLayout.getParent() == null || !(toastLayout.getParent() instanceof ConstraintLayout)) {
                                    return;
                                }

                                // Each frame copies the parent's constraints, changes only this
                                // view's alpha and applies them back; frames are skipped once the
                                // toast is detached or its parent is not a ConstraintLayout.
                                float value = (Float) animation.getAnimatedValue();
                                applySet.clone((ConstraintLayout) toastLayout.getParent());
                                applySet.setAlpha(toastLayout.getId(), value);
                                applySet.applyTo((ConstraintLayout) toastLayout.getParent());
                            }
                        });

                        final ValueAnimator fadeOutAnim = ValueAnimator.ofFloat(1f, 0f);
                        fadeOutAnim.setDuration(250);
                        fadeOutAnim.setStartDelay(1500);

                        fadeOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (toastLayout == null || toastLayout.getParent() == null || !(toastLayout.getParent() instanceof ConstraintLayout)) {
                                    return;
                                }

                                // Same per-frame alpha update as the fade-in, going from 1 down to
                                // 0.
                                float value = (Float) animation.getAnimatedValue();
                                applySet.clone((ConstraintLayout) toastLayout.getParent());
                                applySet.setAlpha(toastLayout.getId(), value);
                                applySet.applyTo((ConstraintLayout) toastLayout.getParent());
                            }
                        });

                        AnimatorSet set = new AnimatorSet();
                        // When the animator set ends, the listener starts the next queued toast.
                        set.addListener(new ActivityToastDrainListener(NaturalActivity.this));
                        // Sequential play means the 1500 ms delay counts from the end of the
                        // fade-in.
                        set.playSequentially(fadeInAnim, fadeOutAnim);
                        set.start();
                    }
                });

            }
        });

        // Subscription is moved to the main thread, so view access runs there rather than on the
        // caller's thread.
        return completable.subscribeOn(AndroidSchedulers.mainThread());
    }
}
