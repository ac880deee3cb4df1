/*
 * Base fragment that hosts a PhotoSortView inside a container supplied by the caller, adds sticker
 * bitmaps to it, and keeps a most-recent-first list of used sticker paths, saved as a JSON array
 * string in SharedPreferences. The caller sets the size with setSortSize and the parent with
 * setContainer, then calls initSortView, which creates and attaches the view, routes its back,
 * confirm and add taps to this fragment, and loads the sticker catalog and the recent list. Back
 * handling, drawSortView and the lifecycle hooks switch the view between locked and unlocked.
 * Subclasses supply refreshContent, which runs on every resume, and the empty hooks for confirm,
 * add and catalog changes; the removeSticker methods forward StickerManager reload progress to
 * those hooks.
 */
package com.zenvilin.android.sticker.base;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import com.zenvilin.android.sticker.R;
import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.android.sticker.model.StickerItem;
import com.zenvilin.android.sticker.model.StickerTitle;
import com.zenvilin.base.anim.effects.AnimationFactory;
import com.zenvilin.base.anim.effects.AnimationType;
import com.zenvilin.base.config.BaseFragment;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class StickerFragment extends BaseFragment {

    protected ViewGroup container;
    protected View rootView;
    protected TextView messageView;
    protected PhotoSortView photoSortView;
    /**
     * Pixel size used for the sort view when initSortView first creates it; both are 0 until
     * setSortSize is called.
     */
    protected int sortHeight;
    protected int sortWidth;
    protected SortListener sortListener;

    /**
     * Taken from StickerManager each time initSortView runs.
     */
    public ArrayList<StickerItem> stickerItems;
    /**
     * Recently used paths with the newest first and no duplicates; null until initSortView runs,
     * and the add methods do nothing while it is null.
     */
    protected ArrayList<String> recentStickers;
    /**
     * Created on demand in initSortView under the file name HtmlHelper.sourceTitle.
     */
    protected SharedPreferences prefs;

    /**
     * Moves path to the front of the recent list and saves the whole list. For example, [a, b, c]
     * with b added becomes [b, a, c].
     */
    protected void addRecentSticker (String path) {

        if (recentStickers == null) {
            return;
        }

        // Removing first keeps each path in the list only once.
        if (recentStickers.contains(path)) {
            recentStickers.remove(path);
        }

        recentStickers.add(0, path);



        // The full list is written again on every call; apply stores it asynchronously, and
        // loadRecentStickers is what cuts it back to 15 entries.
        try {
            JSONArray backup = new JSONArray();
            for (String item : recentStickers) {
                backup.put(item);
            }

            if (prefs != null) {
                prefs.edit().putString("recentSticker", backup.toString()).apply();
            }
        } catch (Exception e) {
            AppLog.Logger.log("robin e : " + e.toString());
            e.printStackTrace();
        }
    }

    protected void addRecentAssetPack(String title, String name) {
        // The "ASSET_" prefix stops loadRecentStickers from treating these entries as installed
        // packs, because they do not start with "EXPACK".
        String path = "ASSET_" + "EXPACK" + "/" + title + "/" + name;

        if (recentStickers == null) {
            return;
        }

        if (recentStickers.contains(path)) {
            recentStickers.remove(path);
        }

        recentStickers.add(0, path);

        try {
            JSONArray backup = new JSONArray();
            for (String item : recentStickers) {
                backup.put(item);
            }

            if (prefs != null) {
                prefs.edit().putString("recentSticker", backup.toString()).apply();
            }
        } catch (Exception e) {
            AppLog.Logger.log("robin e : " + e.toString());
            e.printStackTrace();
        }
    }

    protected void addRecentPackSticker(String title, String name) {
        // On load, the title part of "EXPACK/title/name" is checked as an installed package name,
        // and the entry is dropped if that package is missing.
        String path = "EXPACK" + "/" + title + "/" + name;

        if (recentStickers == null) {
            return;
        }

        if (recentStickers.contains(path)) {
            recentStickers.remove(path);
        }

        recentStickers.add(0, path);

        try {
            JSONArray backup = new JSONArray();
            for (String item : recentStickers) {
                backup.put(item);
            }

            if (prefs != null) {
                prefs.edit().putString("recentSticker", backup.toString()).apply();
            }
        } catch (Exception e) {
            AppLog.Logger.log("robin e : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The three apply methods do nothing without a sort view; otherwise they add the bitmap and
     * then record it under their own path format.
     */
    protected void applyAssetPackBitmap(Bitmap bitmap, String title, String name) {
        if (photoSortView == null) {
            return;
        }

        photoSortView.addSticker(bitmap);
        addRecentAssetPack(title, name);

    }

    protected void applyPackBitmap(Bitmap bitmap, String title, String name) {
        if (photoSortView == null) {
            return;
        }

        photoSortView.addSticker(bitmap);
        addRecentPackSticker(title, name);
    }

    protected void applyStickerBitmap(Bitmap bitmap, String fileName) {
        if (photoSortView == null) {
            return;
        }

        photoSortView.addSticker(bitmap);
        addRecentSticker(fileName);
    }







    protected void closeSortViewIfOpen() {
        if (photoSortView != null && photoSortView.isLocked()) {
            photoSortView.unlock();
        }
    }

    /**
     * Returns -1 when name is null or the lookup throws; Resources.getIdentifier returns 0 when no
     * drawable has that name.
     */
    protected int getDrawableId(Context context, String name) {
        int resId = -1;
        try {
            String packageName = context.getApplicationContext().getPackageName();
            if (name != null)
                resId = context.getResources().getIdentifier(name, "drawable", packageName);
        } catch (Exception e) {
            AppLog.Logger.log("robin sticker e : " + e.toString());
            e.printStackTrace();
        }
        return resId;
    }

    /**
     * Rebuilds recentStickers in place from the saved JSON, starting from an empty array when
     * nothing has been saved. Only JSONException is caught, so prefs must already be set, which
     * initSortView does first.
     */
    protected void loadRecentStickers() {
        try {
            JSONArray backup = new JSONArray(prefs.getString("recentSticker", new JSONArray().toString()));


            if (recentStickers == null) {
                recentStickers = new ArrayList<String>();
            } else {
                recentStickers.clear();
            }

            for (int i = 0; i < backup.length(); i++) {
                String path = (String) backup.get(i);
                if (path != null && !path.isEmpty()) {
                    if (path.startsWith("EXPACK")) {

                        // For example, "EXPACK/com.example.pack/star" gives arr[1] =
                        // "com.example.pack", and the entry is kept only if that package is
                        // installed.
                        String[] arr = path.split("/");
                        if (arr.length > 0) {
                            if (arr[1].isEmpty() || !DeviceUtils.isPackageInstalled(arr[1], getActivity())) {

                            } else {
                                recentStickers.add(path);
                            }
                        }
                    } else {
                        recentStickers.add(path);
                    }
                }

                // Checked after each entry, so at most 15 paths are loaded even if more were
                // saved.
                if (recentStickers.size() >= 15) {
                    break;
                }
            }
        } catch (JSONException e) {
            AppLog.Logger.log("robin e : " + e.toString());
            e.printStackTrace();
        }
    }

    @CallSuper
    protected void initSortView () {
        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
        }

        if (photoSortView == null) {
            photoSortView = new PhotoSortView(getActivity());
            photoSortView.setCanvasSize(sortWidth, sortHeight);
            if (container != null && photoSortView != null) {

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(sortWidth, sortHeight);
                // Index 0 puts the sort view before the container's other children, so they are
                // drawn on top of it. When container is null, the view is created but never
                // attached.
                container.addView(photoSortView, 0, params);

            }
        } else {
            // A view that already exists is reused in its unlocked state instead of being created
            // again.
            photoSortView.unlock();
        }

        // A tap on the background goes back (closes the innermost layer), a tap on a sticker
        // confirms it as the one the opacity bar shows.
        photoSortView.setOnPhotoSortListener(new PhotoSortListener() {
            @Override
            public void onBackClicked() {
                handleBackPress();
            }

            @Override
            public void onConfirmClicked() {
                onConfirmRequested();
            }

            @Override
            public void onAddClicked() {
                onAddRequested();
            }
        });

        stickerItems = StickerManager.getStickers();
        // Replaced with a new list before loading, so any list object a subclass still holds is no
        // longer updated.
        recentStickers = new ArrayList<>();
        loadRecentStickers();
    }

    protected void onConfirmRequested() { }
    protected void onAddRequested() { }

    @CallSuper
    protected void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void hideSortView() {
        if (photoSortView != null)
            photoSortView.setVisibility(View.GONE);
    }

    public void showSortView() {
        if (photoSortView != null)
            photoSortView.setVisibility(View.VISIBLE);
    }

    /**
     * True only when the view exists and reports selectable stickers; the back handling and
     * drawSortView both depend on this.
     */
    public boolean isSortViewActive() {
        return photoSortView != null && photoSortView.hasSelectableStickers();
    }

    public void setSortSize(int width, int height) {
        sortWidth = width;
        sortHeight = height;
    }

    @CallSuper
    public void openSortView() {
        if (photoSortView != null) {
            photoSortView.lock();
        }
    }

    @CallSuper
    public boolean drawSortView(Canvas canvas) {
        if (isSortViewActive()) {
            boolean locked = photoSortView.isLocked();
            if (!locked) {
                photoSortView.lock();
            }
            photoSortView.draw(canvas);
            if (!locked) {
                photoSortView.unlock();
            }
            return true;
        } else {
            return false;
        }
    }

    @CallSuper
    public void removeSortView() {
        if (photoSortView != null) {
            ViewParent parent = photoSortView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(photoSortView);
            }
            photoSortView = null;
        }
    }

    protected void onSortReset () { }

    /**
     * Used both by the back tap on the sort view and by onBackPressed. While the fragment is
     * visible, it locks the view if it holds selectable stickers and removes it otherwise, and in
     * either case reports the press as handled; a hidden fragment returns false.
     */
    public boolean handleBackPress() {
        if (isVisible()) {
            if (isSortViewActive()) {
                openSortView();
            } else {
                removeSortView();
            }
            return true;
        }
        return false;
    }

    /**
     * A negative duration leaves the message shown. Otherwise it fades in over 400 ms, stays for
     * duration ms, then fades out over 500 ms and becomes GONE. With 2000, the message is gone
     * about 2.9 s after it starts.
     */
    public void showMessage(String message, int duration) {

        TextView view = messageView;
        if (view == null) {
            return;
        }

        try {
            view.setText(message);
            // When the message is already visible, only the text changes and the running fade-out
            // timing is not restarted.
            if (view.getVisibility() != View.VISIBLE) {
                AnimationFactory.AnimationBuilder builder = AnimationFactory.with(AnimationType.FadeIn);
                builder.duration(400);
                builder.withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        messageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if (duration >= 0) {
                            AnimationFactory.AnimationBuilder builderOut = AnimationFactory.with(AnimationType.FadeOut);
                            builderOut.duration(500);
                            builderOut.delay(duration);
                            builderOut.withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    if (messageView != null) {
                                        messageView.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                            builderOut.playOn(messageView);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                builder.playOn(view);
            }
        } catch (Exception e) {

        }

    }

    public boolean onBackPressed() {
        return handleBackPress();
    }

    /**
     * Returns false only when the view exists and holds fewer than 20 stickers, so 19 allows
     * another sticker and 20 does not. With no sort view it also returns true and shows the limit
     * message.
     */
    protected boolean isStickerLimitReached(String stickerId) {
        if (photoSortView != null && photoSortView.getStickerCount() < 20) {
            return false;
        }

        showMessage(getString(R.string.sticker_max), 2000);
        return true;
    }

    protected boolean isPackLimitReached(String title, String name, String fileName) {
        if (photoSortView != null && photoSortView.getStickerCount() < 20) {
            return false;
        }

        showMessage(getString(R.string.sticker_max), 2000);
        return true;
    }

    public void setSortListener(SortListener sortListener) {
        this.sortListener = sortListener;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlocks the sort view whenever the fragment's view is created or the fragment is shown
        // again.
        closeSortViewIfOpen();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isHidden()) {
            closeSortViewIfOpen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshContent runs on every resume.
        refreshContent();
    }

    // Subclasses are expected to override this.
    protected void refreshContent() {
        throw new NullPointerException();
    }

    protected void onStickersChanged() { }
    protected void onStickerMoved(int position) { }
    protected void onStickerRemoved(int position) { }

    /**
     * Only runs when a package named stickerId is installed. Each StickerTitle whose name matches
     * exactly lowers the selected index by one and asks StickerManager to reload that position.
     * The reload's start, completion and item-added callbacks become onStickersChanged,
     * onStickerRemoved and onStickerMoved. Returns true if any title matched.
     */
    protected boolean removeSticker(Context context, String stickerId) {
        boolean removed = false;
        if (DeviceUtils.isPackageInstalled(stickerId, context)) {
            if (stickerItems != null) {
                try {
                    for (StickerItem temp : stickerItems) {
                        if (temp instanceof StickerTitle && ((StickerTitle) temp).getName().equals(stickerId)) {
                            removed = true;
                            int index = stickerItems.indexOf(temp);
                            if (index >= 0) {
                                StickerManager.setSelectedIndex(StickerManager.getSelectedIndex() - 1);
                                StickerManager.reloadPackage(context, index, stickerId, new StickerManager.PackListener() {

                                    @Override
                                    public void onStart() {
                                        onStickersChanged();
                                    }

                                    @Override
                                    public void onCompleted(int index) {
                                        onStickerRemoved(index);
                                    }

                                    @Override
                                    public void onItemAdded(int index) {
                                        onStickerMoved(index);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.Logger.log("robin e : " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        return removed;
    }

    /**
     * Same as removeSticker, except that the caller's result flag replaces the install check and
     * names are compared without regard to case.
     */
    protected boolean removeStickerIgnoreCase(Context context, String stickerId, boolean result) {
        boolean removed = false;
        if (result) {
            if (stickerItems != null) {
                try {
                    for (StickerItem temp : stickerItems) {
                        if (temp instanceof StickerTitle && ((StickerTitle) temp).getName().equalsIgnoreCase(stickerId)) {
                            removed = true;
                            int index = stickerItems.indexOf(temp);
                            if (index >= 0) {

                                StickerManager.setSelectedIndex(StickerManager.getSelectedIndex() - 1);
                                StickerManager.reloadPackage(context, index, stickerId, new StickerManager.PackListener() {

                                    @Override
                                    public void onStart() {
                                        onStickersChanged();
                                    }

                                    @Override
                                    public void onCompleted(int index) {
                                        onStickerRemoved(index);
                                    }

                                    @Override
                                    public void onItemAdded(int index) {
                                        onStickerMoved(index);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.Logger.log("robin e : " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        return removed;
    }
}
