/*
 * Drives a bottom sticker picker on top of StickerFragment: a horizontal tab strip of packs, a
 * five-column sticker grid that doubles as the recent list, an opacity seekbar, and a header panel
 * offering three extra downloadable packs. Tab clicks lead to the recent list, a pack grid, or the
 * extra-pack header, and sticker clicks decode a bitmap, hand it to the base apply methods and
 * close the grid. The visibility of the seekbar, grid and header panel is shared state: each
 * opener closes the others, and the back handlers close one layer per press. onCreate builds the
 * adapters and layoutHelper in initSortView before onCreateView attaches them in setRootView.
 * Download status events from StickerPackCheckerUtil rewrite the header labels, and each RxJava
 * subscription is held until onDestroy.
 */
package com.zenvilin.album.camera.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.util.StickerPackCheckerUtil;
import com.zenvilin.android.sticker.base.StickerFragment;
import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.android.sticker.model.StickerItem;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.NumberSeekbar;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.FontLoader;

import org.koin.java.KoinJavaComponent;

import io.reactivex.disposables.CompositeDisposable;
import kotlin.Lazy;

/**
 * Relies on base-class members it does not declare (stickerItems, recentStickers, photoSortView,
 * sortListener, messageView, prefs) and overrides the base hooks to add its own panels, animations
 * and pack handling.
 */
public class FragmentSticker extends StickerFragment {
    public static final String TAG = FragmentSticker.class.getSimpleName();
    // Stored state
    private float initialAlpha = 0f;

    /**
     * ===============================================
     * Factory
     * ===============================================
     */
    public static FragmentSticker newInstance(boolean whiteMode, boolean selectFirst, float initialAlpha) {
        // The setters only store values on the new instance: whiteMode is read when the panel
        // opens in closeSortViewIfOpen, selectFirst in selectFirstItem, and initialAlpha is pushed
        // to the adapters at the end of initSortView.
        FragmentSticker instance = new FragmentSticker();
        instance.setWhiteMode(whiteMode);
        instance.setShowFirstItem(selectFirst);
        instance.setInitialAlpha(initialAlpha);
        return instance;
    }

    /**
     * Assigned in initSortView and used in setRootView and in the grid's layout listener, so
     * initSortView has to run first; onCreate ensures this.
     */
    private LayoutHelper layoutHelper;
    // UI components
    private ConstraintLayout rootLayout;
    /**
     * Header panel for the extra packs; isPanelVisible reads its visibility, which stays VISIBLE
     * during a fade-out until the end callback sets GONE.
     */
    private ConstraintLayout panelLayout;
    private View headerView;
    private NumberSeekbar seekbar;
    /**
     * Horizontal strip of tabs; position 0 is the recent tab and pack tabs follow after the
     * adapter's header count.
     */
    private RecyclerView tabList;
    /**
     * One RecyclerView shared by packAdapter and extraAdapter; callers swap the adapter only when
     * it differs, so a pack grid and the recent list never show at once.
     */
    private RecyclerView stickerList;
    private View bottomPanel;

    private TextView titleLabel;
    private ImageView iconView;
    private TextView pack1Label;
    private TextView pack2Label;
    private TextView pack3Label;
    private ScaleImageView closeButton;
    // Animation cooldown flag
    private boolean animating = false;
    // Layout completion check
    private boolean layoutListenerDone = false;
    // Whether the header gets the fixed height
    private boolean headerFixed = true;
    // White background mode
    private boolean whiteMode = true;

    /**
     * In selectFirstItem, true opens the saved pack even when recent stickers exist; false prefers
     * the recent list and falls back to the pack.
     */
    private boolean selectFirst = false;

    // Dependencies
    private Lazy<StickerPackCheckerUtil> checkerProvider = KoinJavaComponent.inject(StickerPackCheckerUtil.class);
    /**
     * Collects every RxJava subscription made here; onDestroy disposes it, so results that arrive
     * after that are dropped.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Tab adapter; left package-private, unlike the other two adapters.
     */
    StickerListAdapter stickerTabAdapter;
    private StickerGridAdapter packAdapter;
    private StickerAdapter extraAdapter;

    /**
     * Both managers are built at field initialization and attached once in setRootView: the linear
     * one to tabList, the five-column grid to stickerList.
     */
    private RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
    };
    private RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5) {
    };

    /**
     * Both offsets derive from the cached screen width. With width 1080 and bottomMarginPx 200:
     * bottomOffset = (int)(648 + 180.036) + 200 = 1028, hiddenOffset = (int)180.036 + 200 = 380.
     * The cast applies before the margin is added.
     */
    private int bottomOffset;
    private int hiddenOffset;

    /**
     * Taps are ignored while the header panel is fading, so a second tap cannot restart the fade.
     * The sticker grid is closed first, so the header never shows above it.
     */
    private void selectPackByName(final String name) {
        if(name == null || name.isEmpty() || animating) return;

        // Close sub panels before making any choice
        if (isListVisible()) setListVisible(false);

        // Only when removeSticker reports false does the header get bound to this key and faded
        // in; a true result leaves the panel as it is.
        if (!removeSticker(getActivity(), name)) {
            bindPackExButton(name);
            if (!isPanelVisible()) setPanelVisible(true);
        }
    }

    // Displays a grid of items in a section
    private void showStickerList(StickerItem data) {
        // Returns until initSortView has built the adapter. The seekbar and header panel close
        // first, so the grid is the only open layer.
        if(packAdapter == null) return;
        
        // Close sub panels before making any choice
        if (isSeekbarVisible()) setSeekbarVisible(false);
        if (isPanelVisible()) setPanelVisible(false);

        if (stickerList != null) {
            if (stickerList.getAdapter() != packAdapter) {
                // Swapping only on change avoids resetting the RecyclerView when the same adapter
                // is already attached.
                stickerList.setAdapter(packAdapter);
            }
            // Each new pack opens scrolled to its first row.
            stickerList.scrollToPosition(0);
        }

        // The grid content is replaced as a whole, hence the full notifyDataSetChanged rather than
        // ranged updates.
        packAdapter.setStickerData(data);
        packAdapter.notifyDataSetChanged();

        if (!isListVisible()) setListVisible(true);
    }

    // Displays the recent items
    private void showPackList() {
        // Shows the recent stickers in the shared grid. Unlike showStickerList it does not close
        // the seekbar or reset the scroll position.
        if(extraAdapter == null) return;

        if (stickerList != null) {
            if (stickerList.getAdapter() != extraAdapter) {
                stickerList.setAdapter(extraAdapter);
            }
        }

        // The inherited recent key list is handed over as the adapter's data on every call, then
        // fully rebound.
        extraAdapter.setStickerKeys(recentStickers);
        extraAdapter.notifyDataSetChanged();

        if (!isListVisible()) setListVisible(true);
        if (isPanelVisible()) setPanelVisible(false);
    }

    // Adjusts view heights to match proportions
    private void adjustItemHeights() {
        // Adjusts the height of specified views
        if (headerView != null && headerFixed) {
            View top = headerView;
            ViewGroup.LayoutParams parameters = top.getLayoutParams();
            // Mutates the existing params object in place; the new height takes effect at the next
            // layout pass, which for onViewCreated is the first one.
            parameters.height = CameraConfig.bottomMarginPx;
        }
        if (titleLabel != null) {
            // Labels get 0.6 × 0.3 = 0.18 of the cached screen width; for width 1080 that is
            // (int)194.4 = 194 px.
            titleLabel.getLayoutParams().height = (int)(HtmlHelper.cachedPoint.x * 0.6f * 0.3f);
        }
        if (pack1Label != null) {
            pack1Label.getLayoutParams().height = (int)(HtmlHelper.cachedPoint.x * 0.6f * 0.3f);
        }
        if (pack2Label != null) {
            pack2Label.getLayoutParams().height = (int)(HtmlHelper.cachedPoint.x * 0.6f * 0.3f);
        }
        if (pack3Label != null) {
            pack3Label.getLayoutParams().height = (int)(HtmlHelper.cachedPoint.x * 0.6f * 0.3f);
        }
        if (iconView != null) {
            // The icon gets 0.595 of the width; for width 1080, (int)642.6 = 642 px.
            iconView.getLayoutParams().height = (int)(HtmlHelper.cachedPoint.x * 0.595f);
        }
    }

    // Applies the chosen color theme to the seekbar
    private void applySeekbarTheme(final boolean isWhite) {
        // isWhite true gives a translucent white track, range color -1 (opaque white as an int
        // color) and untinted thumb and peek drawables. False tints both with dark gray through
        // SRC_ATOP and uses a translucent dark track. setWhiteBackground passes the opposite of
        // its own flag, so the seekbar contrasts with the panel background.
        if (seekbar != null) {
            Drawable thumb = seekbar.getThumb();
            Drawable peekDrawable = seekbar.getPeekDrawable();
            if (isWhite) {
                int rangeColor = 0x77ffffff;
                seekbar.setBackgroundColor(rangeColor);
                seekbar.setRangeColor(-1);
                if (thumb != null) thumb.clearColorFilter();
                if (peekDrawable != null) peekDrawable.clearColorFilter();
            } else {
                int rangeColor = 0x4D454545;
                seekbar.setBackgroundColor(rangeColor);
                seekbar.setRangeColor(0xFF454545);
                if (thumb != null) thumb.setColorFilter(0xFF454545, PorterDuff.Mode.SRC_ATOP);
                if (peekDrawable != null) peekDrawable.setColorFilter(0xFF454545, PorterDuff.Mode.SRC_ATOP);
            }
            // Forces a redraw so the new colors and filters show without waiting for other
            // changes.
            seekbar.invalidate();
        }
    }

    // Flag for selecting the first item
    private void setShowFirstItem(boolean value) {
        selectFirst = value;
    }

    final void selectFirstItem(){
        AppLog.Logger.debug("alex set first item : " + selectFirst);
        // Opens the grid for the initial state. With selectFirst it shows the saved pack;
        // otherwise the recent list when it has entries, or else the same saved-pack path. Each
        // branch returns early, changing nothing, when the adapter, list or data it needs is
        // absent.
        if(selectFirst) {

            if(packAdapter == null || stickerList == null || stickerItems == null || stickerItems.size() <= 0) return;
            // Show pack list
            if (!isListVisible()) setListVisible(true);
            // Set sticker data
            if (stickerList.getAdapter() != packAdapter) {
                stickerList.setAdapter(packAdapter);
            }

            // refreshContent sets the saved index to -1, and any negative index falls back to the
            // first pack.
            int starIndex = StickerManager.getSelectedIndex();
            if(StickerManager.getSelectedIndex() < 0) {
                starIndex = 0;
            }

            packAdapter.setStickerData(stickerItems.get(starIndex));
            packAdapter.notifyDataSetChanged();

            if(stickerTabAdapter != null) {
                // Pack tabs sit after the header tabs: with a header count of 1 and pack index 2,
                // tab 3 is marked selected.
                int position = stickerTabAdapter.getHeaderCount() + starIndex;
                stickerTabAdapter.setSelectedPosition(position);
                stickerTabAdapter.notifyDataSetChanged();
            }
        } else {
            if(recentStickers != null && recentStickers.size() > 0) {

                if(extraAdapter == null || stickerList == null) {
                    return;
                }

                if (!isListVisible()) setListVisible(true);

                if (stickerList.getAdapter() != extraAdapter) {
                    stickerList.setAdapter(extraAdapter);
                }

                extraAdapter.setStickerKeys(recentStickers);
                extraAdapter.notifyDataSetChanged();

                if(stickerTabAdapter != null) {
                    // The recent tab is position 0, matching onRecentClick, which opens the recent
                    // list only for position 0.
                    int selected = 0;
                    stickerTabAdapter.setSelectedPosition(selected);
                    stickerTabAdapter.notifyDataSetChanged();
                }

            } else {
                if(packAdapter == null || stickerList == null || stickerItems == null || stickerItems.size() <= 0) return;
                // Show pack list
                if (!isListVisible()) setListVisible(true);
                // Set sticker data
                if (stickerList.getAdapter() != packAdapter) {
                    stickerList.setAdapter(packAdapter);
                }

                int starIndex = StickerManager.getSelectedIndex();
                if(StickerManager.getSelectedIndex() < 0) {
                    starIndex = 0;
                }

                packAdapter.setStickerData(stickerItems.get(starIndex));
                packAdapter.notifyDataSetChanged();

                if(stickerTabAdapter != null) {
                    int position = stickerTabAdapter.getHeaderCount() + starIndex;
                    stickerTabAdapter.setSelectedPosition(position);
                    stickerTabAdapter.notifyDataSetChanged();
                }
            }

        }

    }

    // Binds PackEx header
    private void bindPackExButton(final String key) {
        // The pack is chosen by the last character of the key only, so any key ending in 1, 2 or 3
        // maps to that extra pack, and any other key leaves the header unchanged.
        if (key.endsWith("1")) {
            // Each extra pack gets its own header icon.
            if (iconView != null) iconView.setImageResource(R.drawable.ic_ex_eye);

            if(pack1Label != null) {
                // The download prompt is written only into an empty label, so text already set by
                // the status listener (progress, pending, failure or installed name) survives
                // rebinding. The "?" in the string resource becomes the pack number.
                if(pack1Label.getText().length() <= 0) {
                    String message = getActivity().getResources().getString(R.string.download_message).replace("?","1");
                    pack1Label.setText(message);
                }
                // Exactly one of the three labels stays visible, matching the bound key.
                pack1Label.setVisibility(View.VISIBLE);
                pack2Label.setVisibility(View.GONE);
                pack3Label.setVisibility(View.GONE);
                // Rebinding replaces the click listener. A click re-queries pack status: if the
                // entry's getFirst() is false, it downloads when defaultFlag or premiumFlag is set
                // and otherwise posts an AdShowEvent; if true, it closes the panel. A map without
                // the key does nothing.
                pack1Label.setOnClickListener(clickView -> {
                    disposables.add(checkerProvider.getValue().checkStickerPack().subscribe(map->{
                        if(map.containsKey("pack_ex_1")) {
                            if(!(map.get("pack_ex_1").getFirst())) {
                                if(CameraConfig.defaultFlag || CameraConfig.premiumFlag) {
                                    checkerProvider.getValue().downLoadStickerPack("pack_ex_1");
                                } else {
                                    EventBus.getInstance().post(new AdShowEvent(-1, () ->{}));
                                }
                            } else {
                                if (isPanelVisible()) setPanelVisible(false);
                            }
                        }
                    }, Throwable::printStackTrace));
                });
            }

        } else if (key.endsWith("2")) {

            // Same flow as pack 1, for the second pack's icon, label and status key.
            if (iconView != null) iconView.setImageResource(R.drawable.ic_ex_love);
            if(pack2Label != null) {
                if(pack2Label.getText().length() <= 0) {
                    String message = getActivity().getResources().getString(R.string.download_message).replace("?","2");
                    pack2Label.setText(message);
                }
                pack1Label.setVisibility(View.GONE);
                pack2Label.setVisibility(View.VISIBLE);
                pack3Label.setVisibility(View.GONE);

                pack2Label.setOnClickListener(clickView -> {
                    disposables.add(checkerProvider.getValue().checkStickerPack().subscribe(map->{
                        if(map.containsKey("pack_ex_2")) {
                            if(!(map.get("pack_ex_2").getFirst())) {
                                if(CameraConfig.defaultFlag || CameraConfig.premiumFlag) {
                                    checkerProvider.getValue().downLoadStickerPack("pack_ex_2");
                                } else {
                                    EventBus.getInstance().post(new AdShowEvent(-1, () ->{}));
                                }
                            } else {
                                if (isPanelVisible()) setPanelVisible(false);
                            }
                        }
                    }, Throwable::printStackTrace));
                });
            }
        } else if (key.endsWith("3")) {
            // Same flow as pack 1, for the third pack's icon, label and status key.
            if (iconView != null) iconView.setImageResource(R.drawable.ic_ex_music);

            if(pack3Label != null) {
                if(pack3Label.getText().length() <= 0) {
                    String message = getActivity().getResources().getString(R.string.download_message).replace("?","3");
                    pack3Label.setText(message);
                }

                pack1Label.setVisibility(View.GONE);
                pack2Label.setVisibility(View.GONE);
                pack3Label.setVisibility(View.VISIBLE);

                pack3Label.setOnClickListener(clickView -> {
                    disposables.add(checkerProvider.getValue().checkStickerPack().subscribe(map->{
                        if(map.containsKey("pack_ex_3")) {
                            if(!(map.get("pack_ex_3").getFirst())) {
                                if(CameraConfig.defaultFlag || CameraConfig.premiumFlag) {
                                    checkerProvider.getValue().downLoadStickerPack("pack_ex_3");
                                } else {
                                    EventBus.getInstance().post(new AdShowEvent(-1, () ->{}));
                                }
                            } else {
                                if (isPanelVisible()) setPanelVisible(false);
                            }
                        }
                    }, Throwable::printStackTrace));
                });
            }
        }
    }

    /**
     * These setters are null-safe because the status listener can call them before setRootView has
     * found the labels.
     */
    final void setPack1Label(String text){
        if(pack1Label == null) return;
        pack1Label.setText(text);
    }

    final void setPack2Label(String text){
        if(pack2Label == null) return;
        pack2Label.setText(text);
    }

    final void setPack3Label(String text){
        if(pack3Label == null) return;
        pack3Label.setText(text);
    }

    // Configures visibility of the seekbar
    private void setSeekbarVisible(boolean value) {
        // Switches visibility at once, with no animation. Callers reach it only after checking
        // that the seekbar exists.
        if (value) {
            seekbar.setVisibility(View.VISIBLE);
        } else {
            // 숨기기
            seekbar.setVisibility(View.GONE);
        }
    }

    // Configures visibility of the panel
    private void setPanelVisible(boolean value) {
        // Both directions set animating true until the fade ends, which blocks selectPackByName
        // meanwhile. Showing starts from alpha 0, so an interrupted fade-out still fades in from
        // transparent.
        if (value) {
            // Shows the panel
            if (panelLayout == null) return;
            animating = true;
            panelLayout.setVisibility(View.VISIBLE);
            panelLayout.setAlpha(0f);
            // Clears any view animation before starting the property fade.
            panelLayout.clearAnimation();
            panelLayout.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
            }).start();
        } else {
            // 숨기기
            if (panelLayout != null) {
                // Hiding first forces VISIBLE at alpha 1, so the 300 ms fade always runs from
                // opaque. Only the end callback sets GONE, and the tab selection is cleared right
                // away.
                animating = true;
                panelLayout.setVisibility(View.VISIBLE);
                panelLayout.setAlpha(1f);
                panelLayout.clearAnimation();
                panelLayout.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Null-checked because the callback runs 300 ms later.
                        if (panelLayout != null) panelLayout.setVisibility(View.GONE);
                        animating = false;
                    }
                }).start();
            }
            // Clears the tab selection
            if (stickerTabAdapter != null) stickerTabAdapter.setSelectedPosition(-1);
        }
    }

    @Override
    protected void onAddRequested() {
        // Closes the grid and header panel, then toggles the seekbar, so at most the seekbar is
        // open afterwards.
        super.onAddRequested();
        if (seekbar == null) return;
        if (isListVisible()) setListVisible(false);
        if (isPanelVisible()) setPanelVisible(false);
        setSeekbarVisible(!isSeekbarVisible());
    }

    @Override
    protected boolean isPackLimitReached(final String key, final String name, final String packName) {
        // When the base check returns false, the pack bitmap loads asynchronously, is applied with
        // its name and pack, and the grid closes. The method returns false on both paths.
        if (!super.isPackLimitReached(key, name, packName)) {
            disposables.add(checkerProvider.getValue().getStickerBitmap(key, packName)
                    .subscribe(bitmap ->{
                        applyAssetPackBitmap(bitmap, name, packName);
                        setListVisible(false);
                    }, throwable -> AppLog.Logger.error(throwable.toString())));
        }

        return false;
    }

    @Override
    public boolean handleBackPress() {
        // Closes one layer per back press, in the order seekbar, header panel, grid, and reports
        // it handled; with nothing open it defers to the base class.
        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
            return true;
        }
        if (isPanelVisible()) {
            setPanelVisible(false);
            return true;
        }
        if (isListVisible()) {
            setListVisible(false);
            return true;
        }
        return super.handleBackPress();
    }

    // Sets the background color
    public void setWhiteBackground(final boolean value) {
        // value true marks the white layout: dark seekbar theme, recent tab in its showRecent
        // state, and translucent white backgrounds; false applies the light seekbar and dark
        // translucent backgrounds. notifyItemChanged(0) rebinds only the recent tab.
        if (value) {
            applySeekbarTheme(false);

            if (stickerTabAdapter != null) {
                stickerTabAdapter.setShowRecent(true);
                stickerTabAdapter.notifyItemChanged(0);
            }

            if (headerView != null) {
                headerView.setBackgroundColor(0x80ffffff);
            }

            if (tabList != null) {
                tabList.setBackgroundColor(0x80ffffff);
            }

            if (stickerList != null) {
                stickerList.setBackgroundColor(0x70dfdfdf);
            }
        } else {
            applySeekbarTheme(true);

            if (stickerTabAdapter != null) {
                stickerTabAdapter.setShowRecent(false);
                stickerTabAdapter.notifyItemChanged(0);
            }

            if (headerView != null) {
                headerView.setBackgroundColor(0x80000000);
            }

            if (tabList != null) {
                tabList.setBackgroundColor(0x80000000);
            }

            if (stickerList != null) {
                stickerList.setBackgroundColor(0x70000000);
            }
        }
    }

    @Override
    protected boolean isStickerLimitReached(final String data) {
        if (!super.isStickerLimitReached(data)) {
            // The sticker name resolves through getDrawableId to a drawable of this app, which is
            // decoded and applied. The grid then closes and true is returned; when the base check
            // returns true, nothing is applied and false is returned.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getDrawableId(getActivity(), data));
            applyStickerBitmap(bitmap, data);

            // Closes the panel
            setListVisible(false);

            return true;
        } else {
            return false;
        }
    }

    /**
     * name is the package of another installed app, and data is a drawable name inside it.
     */
    protected boolean handleExternalSticker(final String name, final String data) {
        // Calls the base check directly rather than this class's override, which would decode from
        // this app's own resources.
        if (!super.isStickerLimitReached(data)) {
            try {
                // getResourcesForApplication throws NameNotFoundException when that package is not
                // installed; the catch logs it and applies nothing.
                Resources resource = getActivity().getPackageManager().getResourcesForApplication(name);
                String resourceName = data;
                // getIdentifier looks the drawable up by name in the other package's resources.
                Bitmap icon = BitmapFactory.decodeResource(resource, resource.getIdentifier(resourceName,
                        "drawable", name));
                applyPackBitmap(icon, name, data);

                // 스티커관련 패널 닫기
                setListVisible(false);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.Logger.error("alex sticker click ex itme e : " + e);
                e.printStackTrace();
            }
        }

        // Returns false on every path; the adapters ignore the result.
        return false;
    }

    @Override
    protected void onConfirmRequested() {
        super.onConfirmRequested();
        // Syncs the seek bar and opacity
        if (seekbar != null) {
            // Converts the 0–255 sticker alpha to a percentage: 128 / 255 × 100 = 50.19, cast to
            // 50.
            int value = (int) (photoSortView.getCurAlpha() / 255f * 100);
            seekbar.setValue(value);
        }
    }

    @Override
    public void openSortView() {
        if (rootLayout != null) {
            // Slides the panel down to hiddenOffset over 300 ms and tells the host it closed, then
            // lets the base class open its sort view.
            rootLayout.animate().translationY(hiddenOffset).setDuration(300).start();
            if (sortListener != null) sortListener.onClose();
        }

        super.openSortView();
    }

    @Override
    protected void onStickerRemoved(int removedIndex) {
        super.onStickerRemoved(removedIndex);
        // Scrolls the tab strip to the removed index as given, without adding the header count.
        if (tabList != null) {
            // Scrolls the tab list to the given position
            tabList.smoothScrollToPosition(removedIndex);
        }
    }

    @Override
    public void removeSortView() {
        // 스티커 선택 화면 닫기
        if (rootLayout != null) {
            // Slides to hiddenOffset. When the slide starts, the sticker view is locked and the
            // host hears onSortStart; the end or a cancel reports onSortEnd.
            rootLayout.animate().translationY(hiddenOffset).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    notifySortEnd(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    notifySortEnd(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (photoSortView != null) photoSortView.lock();

                    if (sortListener != null) sortListener.onSortStart();
                }

                // Shared by end and cancel, it then removes the animation's listeners so no
                // further callbacks from it arrive.
                private void notifySortEnd(Animator animation) {
                    if (sortListener != null) sortListener.onSortEnd();
                    animation.removeAllListeners();
                }
            }).start();
        }

        // The base removal runs right after the slide starts, not when it finishes.
        super.removeSortView();
    }

    public boolean isSeekbarVisible() {
        // True only when the view exists and is VISIBLE; a view fading out still counts as visible
        // until its end callback sets GONE.
        return seekbar != null &&
                seekbar.getVisibility() == View.VISIBLE;
    }

    public boolean isListVisible() {
        return stickerList != null &&
                stickerList.getVisibility() == View.VISIBLE;
    }

    public boolean isPanelVisible() {
        return panelLayout != null &&
                panelLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void initSortView() {
        super.initSortView();

        // Runs from onCreate, before any view exists, and builds the adapters from the inherited
        // pack and recent lists so setRootView can attach them.
        stickerTabAdapter = new StickerListAdapter(stickerItems, recentStickers);
        // The recent tab at position 0 opens the recent list, icon tabs go to selectPackByName,
        // and pack tabs open their grid. Each handler then marks its tab selected.
        stickerTabAdapter.setListener(new StickerListAdapter.StickerListListener() {
            @Override
            public void onRecentClick(int position) {
                // 최신
                if (position == 0) showPackList();

                if (stickerTabAdapter != null) stickerTabAdapter.setSelectedPosition(position);
            }

            @Override
            public void onIconClick(String key, int position) {
                // 아이콘
                selectPackByName(key);

                if (stickerTabAdapter != null) stickerTabAdapter.setSelectedPosition(position);
            }

            @Override
            public void onPackClick(StickerItem data, int position) {
                // 패키지
                showStickerList(data);

                if (stickerTabAdapter != null) stickerTabAdapter.setSelectedPosition(position);
            }
        });

        // Local stickers come from another app's package, asset stickers from this app's
        // drawables, and remote stickers go through the pack check, with data passed as packName.
        packAdapter = new StickerGridAdapter();
        packAdapter.setListener(new StickerGridAdapter.StickerGridListener() {
            @Override
            public void onLocalStickerClick(String name, String data) {
                handleExternalSticker(name, data);
            }

            @Override
            public void onAssetStickerClick(String data) {
                isStickerLimitReached(data);
            }

            @Override
            public void onRemoteStickerClick(String packType, String name, String data) {
                isPackLimitReached(packType, name, data);
            }
        });

        // Routes clicks in the recent list to the same three handlers as the pack grid.
        extraAdapter = new StickerAdapter();
        extraAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onPackClick(String name, String data) {
                handleExternalSticker(name, data);
            }

            @Override
            public void onStickerClick(String data) {
                isStickerLimitReached(data);
            }

            @Override
            public void onAssetStickerClick(String key, String name, String data) {
                isPackLimitReached(key, name, data);
            }
        });

        // The offsets use the same formulas as onFoldChanged, so both start out consistent.
        layoutHelper = LayoutHelper.getInstance2(getActivity());
        bottomOffset = (int)(HtmlHelper.cachedPoint.x * 0.6f + HtmlHelper.cachedPoint.x * 0.1667f) + CameraConfig.bottomMarginPx;
        hiddenOffset = (int)(HtmlHelper.cachedPoint.x * 0.1667f) + CameraConfig.bottomMarginPx;
        // 스티커팩 관련 리스너설정
        checkerProvider.getValue().setStatusListener(new StickerPackCheckerUtil.StatusListener() {
            @Override
            public void statusCompleted(String packName) {
                // Maps each status key to its pack, sets the installed name on its label, and
                // calls removeStickerIgnoreCase with the pack's id. Only a true result clears the
                // tab selection and closes the header. An unknown key leaves isOk false.
                try {
                    boolean isOk = false;
                    switch (packName) {
                        case "pack_ex_1" :
                            if(getActivity() != null) setPack1Label(getActivity().getResources().getString(R.string.sticker_pack1));
                            isOk = removeStickerIgnoreCase(getActivity(), "com.zenvilin.android.sticker.pack1", true);
                            break;
                        case "pack_ex_2" :
                            if(getActivity() != null) setPack2Label(getActivity().getResources().getString(R.string.sticker_pack2));
                            isOk = removeStickerIgnoreCase(getActivity(), "com.zenvilin.android.sticker.pack2", true);
                            break;
                        case "pack_ex_3" :
                            if(getActivity() != null)setPack3Label(getActivity().getResources().getString(R.string.sticker_pack3));
                            isOk = removeStickerIgnoreCase(getActivity(), "com.zenvilin.android.sticker.pack3", true);
                            break;
                    }

                    if(isOk) {
                        if(stickerTabAdapter != null) stickerTabAdapter.setSelectedPosition(-1);
                        if (isPanelVisible()) setPanelVisible(false);
                    }
                } catch (final Exception e) {
                    // Don't need handle the exception
                }
            }

            @Override
            public void statusDownloading(String packName, double progress) {
                try {
                    // Stays empty when detached, so the label then shows only the percentage.
                    // Progress is truncated: 42.7 gives "<message> 42%".
                    String message = "";
                    if(getActivity() != null) message = getActivity().getResources().getString(R.string.download_message);

                    switch (packName) {
                        case "pack_ex_1" :
                            message = message.replace("?","1");
                            message = message + " " + (int)progress + "%";
                            setPack1Label(message);
                            break;
                        case "pack_ex_2" :
                            message = message.replace("?","2");
                            message = message + " " + (int)progress + "%";
                            setPack2Label(message);
                            break;
                        case "pack_ex_3" :
                            message = message.replace("?","3");
                            message = message + " " + (int)progress + "%";
                            setPack3Label(message);
                            break;
                    }
                } catch (final Exception e) {
                    // Don't need handling the exception
                }
            }

            @Override
            public void statusFailed(String packName) {
                try {
                    
                    // A failed download shows the pack's failure text; nothing changes while
                    // detached.
                    if(getActivity() != null) {
                        switch (packName) {
                            case "pack_ex_1" :
                                setPack1Label(getActivity().getResources().getString(R.string.download_failed_pack1));
                                break;
                            case "pack_ex_2" :
                                setPack2Label(getActivity().getResources().getString(R.string.download_failed_pack2));
                                break;
                            case "pack_ex_3" :
                                setPack3Label(getActivity().getResources().getString(R.string.download_failed_pack3));
                                break;
                        }
                    }
                } catch (final Exception e) {
                    // Ignore the error
                }
            }

            // This state and the transferring and waiting-for-Wi-Fi ones leave the labels
            // unchanged.
            @Override
            public void statusNotInstall(String packName) {

            }

            @Override
            public void statusPending(String packName) {
                try {
                    // Pending downloads show the pack's pending text; nothing changes while
                    // detached.
                    if(getActivity() != null) {
                        switch (packName) {
                            case "pack_ex_1" :
                                setPack1Label(getActivity().getResources().getString(R.string.pending_pack1));
                                break;
                            case "pack_ex_2" :
                                setPack2Label(getActivity().getResources().getString(R.string.pending_pack2));
                                break;
                            case "pack_ex_3" :
                                setPack3Label(getActivity().getResources().getString(R.string.pending_pack3));
                                break;
                        }
                    }
                } catch (final Exception e) {
                    // Ignore the error
                }
            }

            @Override
            public void statusTransferring(String packName) {

            }

            @Override
            public void statusWaitingForWifi(String packName) {

            }
        });

        // The adapters exist only from here on, so the alpha stored by newInstance reaches them
        // now.
        applyAlpha(initialAlpha);
    }

    public boolean isHeaderVisible() {
        return headerView != null && headerView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void setRootView(View rootView) {
        // The base class handles the view first. The rest finds the views, sizes the message bar
        // from previewOffsetX and attaches the adapters built in initSortView.
        super.setRootView(rootView);

        headerView = rootView.findViewById(R.id.header);
        messageView = rootView.findViewById(R.id.text_message);
        messageView.getLayoutParams().height = (int)CameraConfig.previewOffsetX;

        messageView.setBackgroundColor(Color.parseColor("#ff4444"));
        rootLayout = rootView.findViewById(R.id.layout_root);
        bottomPanel = rootLayout.findViewById(R.id.layout_bottom);

        tabList = rootLayout.findViewById(R.id.list_tabs);
        // Attaches the tab and grid adapters created in initSortView; the layout managers are set
        // first.
        tabList.setLayoutManager(linearLayoutManager);
        tabList.setAdapter(stickerTabAdapter);

        stickerList = rootLayout.findViewById(R.id.list_pack);
        stickerList.setLayoutManager(gridLayoutManager);
        stickerList.setAdapter(packAdapter);

        seekbar = rootLayout.findViewById(R.id.seekbar);
        // Starts at 100, matching a fully opaque sticker.
        seekbar.setValue(100.0);
        seekbar.setTypeface(FontLoader.getRegular(getContext()));
        seekbar.setFontSize(40f);
        seekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.selector_seekbar_thumb));
        // Overrides the 40f size set above with 11 dp scaled by layoutHelper, which is why
        // initSortView must have run.
        seekbar.setFontSize(layoutHelper.scaleDp(11f));
        seekbar.setSuffix("%");
        seekbar.setMagnetic(false);
        seekbar.setRangeColor(Color.WHITE);
        seekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(StartPointSeekBar startPointSeekBar, double v) {
                // Converts percent to 0–255 alpha: 50 × 255 × 0.01 = 127.5, cast to 127.
                if (photoSortView != null) photoSortView.setAlphaImage((int)(v * 255 * 0.01f));
            }

            @Override
            public void onStartTracking(StartPointSeekBar startPointSeekBar) {

            }

            @Override
            public void onStopTracking(StartPointSeekBar startPointSeekBar) {

            }
        });

        // The labels and icon live inside the header panel, so they are looked up from it.
        panelLayout = rootLayout.findViewById(R.id.layout_pack_top);
        titleLabel = panelLayout.findViewById(R.id.label_pack_title);
        pack1Label = panelLayout.findViewById(R.id.label_pack1);
        pack2Label = panelLayout.findViewById(R.id.label_pack2);
        pack3Label = panelLayout.findViewById(R.id.label_pack3);
        iconView = panelLayout.findViewById(R.id.image_pack_icon);

        closeButton = rootLayout.findViewById(R.id.close_btn);
        // Hidden until setListVisible shows it with the grid; clicks go to this fragment and reach
        // onClickView.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(this);

        prefs.getInt("newBeautyLevel", 3);
    }

    @Override
    protected void loadRecentStickers() {
        super.loadRecentStickers();
    }

    @Override
    protected void onStickerMoved(int moveIndex) {
        // Refreshes the moved pack's tab, offset by the header count: moveIndex 2 with one header
        // rebinds tab 3.
        super.onStickerMoved(moveIndex);
        if(stickerTabAdapter != null) {
            int index = moveIndex + stickerTabAdapter.getHeaderCount();
            stickerTabAdapter.notifyItemChanged(index);
        }
    }

    @Override
    protected void onSortReset() {
        // Closes every open layer, clears placed stickers only while the sort view is active, then
        // rebinds all tabs.
        super.onSortReset();
        if (isSeekbarVisible()) setSeekbarVisible(false);
        if (isListVisible()) setListVisible(false);
        if (isSortViewActive()) {
            if (photoSortView != null) photoSortView.clearStickers();
        }
        if (isPanelVisible()) setPanelVisible(false);
        if (stickerTabAdapter != null) stickerTabAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshContent() {
        // Clears the loaded sticker packs and loads them again
        if(StickerManager.getStickers() != null) StickerManager.getStickers().clear();
        // Resetting the saved index to -1 makes selectFirstItem fall back to the first pack after
        // reload.
        StickerManager.setSelectedIndex(-1);
        stickerItems = StickerManager.getStickers();
        // Loads the packs once the install status map arrives; the callback receives this fragment
        // and the same map. Errors are logged only.
        disposables.add(checkerProvider.getValue().checkStickerPack()
                .subscribe(map ->
                        StickerManager.loadStickers(getContext(), map, new FragmentStickerPackCallback(this, map)), throwable ->{
                    AppLog.Logger.error(throwable.toString());
                }));
    }

    @Override
    protected void closeSortViewIfOpen() {
        // Reapplies the stored theme, jumps the panel down to bottomOffset and slides it up to 0
        // over 300 ms.
        super.closeSortViewIfOpen();
        if (rootLayout != null) {
            setWhiteBackground(whiteMode);
            rootLayout.setTranslationY(bottomOffset);
            rootLayout.animate().translationY(0).setDuration(300).start();
        }
    }

    @Override
    protected void onStickersChanged() {
        super.onStickersChanged();
        if (stickerTabAdapter != null) stickerTabAdapter.notifyDataSetChanged();
    }

    public void refreshAdapter() {
        // Closes the grid before rebinding it, so the refreshed data is not shown mid-change.
        if(packAdapter != null) {
            if(isListVisible()) setListVisible(false);
            packAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Public functions for host activity
     */
    public void setWhiteMode(boolean value) {
        // Only stores the flag; it is applied at the next closeSortViewIfOpen.
        whiteMode = value;
    }

    /**
     * The screen changed size (folded or unfolded): the panel's sizes and off-screen offsets follow
     * the cached screen width again.
     */
    public void onFoldChanged() {
        bottomOffset = (int)(HtmlHelper.cachedPoint.x * 0.6f + HtmlHelper.cachedPoint.x * 0.1667f) + CameraConfig.bottomMarginPx;
        hiddenOffset = (int)(HtmlHelper.cachedPoint.x * 0.1667f) + CameraConfig.bottomMarginPx;
        adjustItemHeights();
    }

    public void hide(){
        try {
            // Nested fragments must be hidden through the parent's child manager, others through
            // the activity's. commitNow applies the change at once, and any exception is printed
            // and swallowed.
            FragmentManager fragmentManager = null;

            if(getParentFragment() != null){
                fragmentManager = getParentFragment().getChildFragmentManager();
            }else{
                fragmentManager = getActivity().getSupportFragmentManager();
            }

            if(fragmentManager != null) fragmentManager.beginTransaction().hide(asFragment()).commitNow();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setInitialAlpha(float value) {
        initialAlpha = value;
    }

    public void applyAlpha(float value) {
        // Stores the value as initialAlpha and passes it to each adapter that exists through its
        // rotation setter.
        setInitialAlpha(value);

        if(stickerTabAdapter != null) {
            stickerTabAdapter.setRotation(value);
        }
        
        if(packAdapter != null) {
            packAdapter.setRotation(value);
        }
        
        if(extraAdapter != null) {
            extraAdapter.setRotationAngle(value);
        }
    }

    /**
     * ===============================================
     * Activity lifecycle
     * ===============================================
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the theme only when there is saved state, reading the "isWhite" key with true
        // as the default.
        if (savedInstanceState != null) {
            whiteMode = savedInstanceState.getBoolean("isWhite", true);
            setWhiteBackground(whiteMode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isOk = false;
        // Each of the three request codes maps to one extra pack's id; a true result clears the
        // tab selection and closes the header, and other codes change nothing.
        switch (requestCode) {
            case 8773:
                isOk = removeSticker(getActivity(), "com.zenvilin.android.sticker.pack1");
                break;
            case 8774:
                isOk = removeSticker(getActivity(), "com.zenvilin.android.sticker.pack2");
                break;
            case 8775:
                isOk = removeSticker(getActivity(), "com.zenvilin.android.sticker.pack3");
                break;
        }

        if(isOk) {
            if(stickerTabAdapter != null) stickerTabAdapter.setSelectedPosition(-1);
            if (isPanelVisible()) setPanelVisible(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // 하단뒤로 누를때
        if (isPanelVisible()) {
            setPanelVisible(false);
            return true;
        } else if (isListVisible()) {
            setListVisible(false);
            return true;
        } else if (isSeekbarVisible()) {
            seekbar.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        // The close button removes every placed sticker from the sticker view.
        if(v.getId() == R.id.close_btn) {
            photoSortView.clearStickers();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the adapters here so they exist before onCreateView calls setRootView.
        initSortView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bottom_sticker, container, false);
        // setRootView finds every view, so the other methods work only after this call.
        setRootView(view);

        return view;
    }

    @Override
    public void onDestroy() {
        // Dropping the subscriptions first keeps late pack results from touching a destroyed
        // fragment.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sizes the header, labels and icon now that setRootView has found them.
        adjustItemHeights();
    }

    public void setListVisible(boolean value) {
        // Does nothing until setRootView has found the grid and bottom panel; clearAnimation stops
        // any view animation first.
        if(stickerList == null || bottomPanel == null) return;

        stickerList.clearAnimation();
        bottomPanel.clearAnimation();
        if (value) {
            // Shows the container
            bottomPanel.setVisibility(View.VISIBLE);
            // setListener(null) drops a hide listener left from an earlier fade-out, which would
            // otherwise set the view GONE when this fade-in ends.
            bottomPanel.animate().alpha(1f).setDuration(400).setListener(null).start();

            stickerList.setVisibility(View.VISIBLE);

            // Registered only until the first layout pass has run. The listener removes itself on
            // that pass and places the close button 15 dp from the right and above the grid: a 300
            // px grid with 12 dp = 36 px gives a bottom margin of 336 px.
            if (!layoutListenerDone) {
                ViewTreeObserver observer = stickerList.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(closeButton != null) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)closeButton.getLayoutParams();
                            params.rightMargin = layoutHelper.convertDpIntToPx(15);
                            params.bottomMargin = stickerList.getHeight() + layoutHelper.convertDpIntToPx(12);
                            closeButton.setLayoutParams(params);
                        }
                        
                        layoutListenerDone = true;
                        // Below API 16 only the deprecated removal method exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            stickerList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            stickerList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }

            // The grid may sit at alpha 0 from an earlier hide, so it always fades back to 1.
            stickerList.animate().alpha(1f).setDuration(300).setListener(null).start();
            // The close button fades in only if it is GONE, which avoids restarting a fade on a
            // visible button.
            if (closeButton != null && closeButton.getVisibility() == View.GONE) {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.animate().alpha(1f).setDuration(300).setListener(null).start();
            }
        } else {
            // Hides the container
            bottomPanel.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bottomPanel.setVisibility(View.GONE);
                }
            }).start();

            // Fades the bottom panel and grid out together over 300 ms, each going GONE in its own
            // end callback; the tab selection is cleared right away.
            stickerList.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    stickerList.setVisibility(View.GONE);
                }
            }).start();

            if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
                // The close button fades out only if it is visible, so a hidden button gets no
                // listener.
                closeButton.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        closeButton.setVisibility(View.GONE);
                    }
                }).start();
            }

            // Clears the tab selection
            if (stickerTabAdapter != null) stickerTabAdapter.setSelectedPosition(-1);
        }
    }

    public void show(){
        try {
            FragmentManager fragmentManager = null;

            // Mirrors hide: uses the parent's child manager when nested, otherwise the activity's,
            // and commits the show at once.
            if(this.getParentFragment() != null){
                fragmentManager = this.getParentFragment().getChildFragmentManager();
            }else{
                fragmentManager =  this.getActivity().getSupportFragmentManager();
            }

            if(fragmentManager != null) fragmentManager.beginTransaction().show(asFragment()).commitNow();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns this fragment for the hide and show transactions.
     */
    private FragmentSticker asFragment(){
        return this;
    }
}
