/*
 * Keeps one shared, static list of stickers and fills it from two bundled JSON assets on an RxJava
 * io thread. loadStickers emits the built-in DefaultSticker items from the default asset first,
 * then ExternalStickerItem entries from sticker_app.json whose group or package is switched on in
 * the caller's map, and appends them on the main thread. reloadPackage removes one entry and
 * re-appends the items of a single package. Background code hands each list change to the main
 * thread and blocks for its result. selectedIndex is shared, and a load sets it to the first
 * built-in sticker's position only while it is still unset.
 */
package com.zenvilin.android.sticker.manager;

import android.content.Context;

import com.zenvilin.android.sticker.model.DefaultSticker;
import com.zenvilin.android.sticker.model.StickerItem;
import com.zenvilin.android.sticker.model.ExternalStickerItem;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.DeviceUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerManager {

    public static String currentPackage = "";

    /** Base address of the sticker server, kept from the preferences. */
    public static String serverUrl;

    /**
     * Shared by both loaders and read by getStickers; the loaders only add to it or remove from it
     * on the main thread.
     */
    private static ArrayList<StickerItem> stickers;    // 이모지 리스트
    /**
     * -1 means none chosen yet; loadStickers fills it only while negative, so a value set through
     * setSelectedIndex survives a reload.
     */
    private static int selectedIndex = -1;

    /**
     * Asset listing the built-in stickers, each entry giving an id used as prefix and a size used
     * as count.
     */
    private static String defaultFileName = "sticker_default.json";

    /**
     * When true, loadStickers shows every group whose package name ends in "1" whatever the map
     * says, and tags those items with this app's own package name.
     */
    public static boolean defaultMode = false;

    /**
     * Keeps the list object, so the next loadStickers sees it empty and reads the assets again;
     * selectedIndex is left unchanged.
     */
    public static void clearStickers(){
        if(stickers != null) {
            stickers.clear();
        }
    }

    public static int getSelectedIndex(){
        return selectedIndex;
    }

    /**
     * Hands out the live shared list, not a copy, or null before any load has subscribed.
     */
    public static ArrayList<StickerItem> getStickers() {
        if(stickers != null) {
            return stickers;
        }
        return null;
    }

    /**
     * Completes at once without reading assets when the list already holds items. Otherwise the
     * order is fixed: every default sticker, then the shown external items in asset order. A JSON
     * error such as a missing key ends in cb.onFailure, and items appended before it stay in the
     * list; cb may be null.
     */
    public static void loadStickers(Context context, Map<String, Pair<Boolean, Integer>> stickerIds, LoadCallback cb) {
        Observable.create(new ObservableOnSubscribe<StickerItem>() {
            @Override
            public void subscribe(ObservableEmitter<StickerItem> e) throws Exception {

                // Guard against double loading; callers must call clearStickers first to force a
                // fresh read.
                if(stickers != null && stickers.size() > 0){
                    e.onComplete();
                    return;
                }

                JSONObject jsonDefault = new JSONObject(DeviceUtils.readAssetText(context, "sticker_app.json"));
                if(jsonDefault.length() > 0) {
                    jsonDefault.getInt("version");

                    JSONArray array = jsonDefault.getJSONArray("list");
                    if(array != null) {
                        for(int i=0;i<array.length();i++){
                            JSONObject json = array.getJSONObject(i);
                            if (json != null) {
                                String packageName = json.getString("packageName");
                                String name = json.getString("id");

                                boolean show = false;
                                if(stickerIds != null) {
                                    if (stickerIds.containsKey(name)) {
                                        show = stickerIds.get(name).getFirst();
                                    } else {
                                        if (stickerIds.containsKey(packageName)) {
                                            show = stickerIds.get(packageName).getFirst();
                                        }
                                    }
                                }

                                if(!defaultMode && !show){
                                    continue;
                                }

                            }
                        }
                    }
                }

                // Built-in stickers are emitted before any external one, so on an empty list their
                // positions start at 0.
                JSONObject json = new JSONObject(DeviceUtils.readAssetText(context, defaultFileName));
                if(json.length() > 0) {
                    json.getInt("version");

                    JSONArray array = json.getJSONArray("list");
                    for(int i=0;i<array.length();i++){
                        JSONObject item = array.getJSONObject(i);
                        if (item != null) {
                            StickerItem sticker = new DefaultSticker();
                            sticker.setPrefix(item.getString("id"));
                            sticker.setCount(item.getInt("size"));
                            e.onNext(sticker);
                        }
                    }
                }

                /** Dynamic Stickers */
                if(jsonDefault.length() > 0) {
                    jsonDefault.getInt("version");

                    JSONArray array = jsonDefault.getJSONArray("list");
                    if(array != null) {
                        for(int i=0;i<array.length();i++){
                            JSONObject json2 = array.getJSONObject(i);
                            if (json2 != null) {

                                String packageName = json2.getString("packageName");
                                String groupId = json2.getString("id");

                                // A match on the group id wins over a match on the package name.
                                // Example: the map holds only the package name with true, so show
                                // is true but update becomes false and the items are marked
                                // disabled.
                                boolean show = false;
                                boolean update = true;

                                if(stickerIds != null) {
                                    if (stickerIds.containsKey(groupId)) {
                                        show = stickerIds.get(groupId).getFirst();
                                    } else {
                                        if (stickerIds.containsKey(packageName)) {
                                            show = stickerIds.get(packageName).getFirst();
                                            update = false;
                                        }
                                    }
                                }

                                // defaultMode can only add groups here, never hide one the map
                                // already switched on.
                                if(packageName.endsWith("1")) {
                                    if(defaultMode){
                                        show = true;
                                    }
                                }else if(packageName.endsWith("2")){
                                }else if(packageName.endsWith("3")) {
                                }

                                if(show) {
                                    JSONArray items = json2.getJSONArray("item");
                                    if (items != null) {
                                        for(int j=0;j<items.length();j++){
                                            JSONObject item = items.getJSONObject(j);
                                            if (item != null) {

                                                ExternalStickerItem sticker = new ExternalStickerItem();

                                                sticker.setPrefix(item.getString("id"));
                                                sticker.setCount(item.getInt("size"));
                                                sticker.setGroupId(groupId);

                                                // False only when the group was found through its
                                                // package-name entry rather than its id.
                                                sticker.setEnabled(update);

                                                if(defaultMode){
                                                    sticker.setPackageName(context.getPackageName());
                                                }else{
                                                    sticker.setPackageName(packageName);
                                                }

                                                e.onNext(sticker);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StickerItem>() {

            // Runs on the subscribing thread before the io work starts, so the list exists before
            // onNext adds to it.
            @Override
            public void onSubscribe(Disposable d) {
                if(stickers == null){
                    stickers = new ArrayList<>();
                }
            }

            @Override
            public void onNext(StickerItem s) {
                if(stickers != null) {
                    // Records the position of the first DefaultSticker. Example: with an empty
                    // list and selectedIndex -1, the first built-in sticker lands at 0 and
                    // selectedIndex becomes 0.
                    if(s instanceof DefaultSticker){
                        if(selectedIndex < 0){
                            selectedIndex = stickers.size();
                        }
                    }
                    stickers.add(s);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (cb != null) {
                    cb.onFailure(e.getMessage());
                }
            }

            // Also reached through the early return, so onSuccess does not mean new items were
            // added.
            @Override
            public void onComplete() {
                if (cb != null) {
                    cb.onSuccess();
                }
            }
        });
    }

    /**
     * Removes the entry at index, then appends every item of each sticker_app.json group whose
     * package name equals packageName ignoring case. listener.onStart is called on the io thread
     * after the removal; onItemAdded and onCompleted arrive on the main thread. The new items go
     * to the end of the list, not back to index.
     */
    public static void reloadPackage(final Context context, final int index, final String packageName, final PackListener listener) {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                if(stickers != null){
                    // The removal runs on the main thread while this thread waits. An index out of
                    // range throws and ends in the empty onError, so the listener receives nothing.
                    Observable.fromCallable(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            stickers.remove(index);
                            return Boolean.TRUE;
                        }
                    }).subscribeOn(AndroidSchedulers.mainThread()).blockingFirst();

                    if(listener != null){
                        listener.onStart();
                    }

                    JSONObject jsonDefault = new JSONObject(DeviceUtils.readAssetText(context, "sticker_app.json"));
                    JSONArray array = jsonDefault.getJSONArray("list");
                    if(array != null) {
                        for(int i=0;i<array.length();i++){
                            JSONObject json = array.getJSONObject(i);
                            if (json != null) {
                                String pName = json.getString("packageName");
                                // More than one group can match, and then all their items are
                                // appended in asset order.
                                if(pName.equalsIgnoreCase(packageName)) {

                                    if(pName.endsWith("1")) {
                                    }else if(pName.endsWith("2")){
                                    }else if(pName.endsWith("3")) {
                                    }

                                    JSONArray items = json.getJSONArray("item");
                                    if(items != null){
                                        AppLog.Logger.log("robin sticker : "+items.length());
                                        for(int j=0;j<items.length();j++){
                                            JSONObject sub = items.getJSONObject(j);
                                            if(sub != null){
                                                final ExternalStickerItem sticker = new ExternalStickerItem();
                                                sticker.setPrefix(sub.getString("id"));
                                                // The group id comes from the enclosing group entry,
                                                // not the item. Unlike loadStickers, enabled keeps
                                                // its default true and the package name is never
                                                // replaced by this app's.
                                                sticker.setGroupId(json.getString("id"));
                                                sticker.setCount(sub.getInt("size"));
                                                sticker.setPackageName(pName);

                                                // The add runs on the main thread while this thread
                                                // waits, and the size is taken there right after it.
                                                e.onNext(Observable.fromCallable(new Callable<Integer>() {
                                                    @Override
                                                    public Integer call() throws Exception {
                                                        stickers.add(sticker);
                                                        return stickers.size();
                                                    }
                                                }).subscribeOn(AndroidSchedulers.mainThread()).blockingFirst());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Also reached when no group matched; then only the removal has happened and
                    // onCompleted receives -1.
                    e.onComplete();
                }else{
                    // Nothing is removed or added on this path, and no listener method runs.
                    e.onError(new Exception("robin sticker packlist is null"));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {

            @Override
            public void onSubscribe(Disposable d) {
                if(stickers == null){
                    stickers = new ArrayList<>();
                }
            }

            // Per-call state: each reloadPackage builds a new observer, so it starts at -1 every
            // time.
            int firstIndex = -1;

            private void setFirstIndex(int index){
                firstIndex = index;
            }
            @Override
            public void onNext(Integer s) {
                // Keeps the first emitted size. Example: 4 items remain after the removal, so the
                // first add returns 5, one past the new item's index 4; onItemAdded gets 5 and
                // later onCompleted also gets 5.
                if(firstIndex < 0){
                    setFirstIndex(s);
                }
                if(s != null){
                    if(listener != null){
                        listener.onItemAdded(s);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
                if(listener != null){
                    listener.onCompleted(firstIndex);
                }
            }
        });
    }

    /**
     * Takes any int without a range check; -1 lets the next loadStickers pick the first built-in
     * sticker again.
     */
    public static void setSelectedIndex(int index){
        selectedIndex = index;
    }

    /**
     * onFailure may receive null when the exception carries no message.
     */
    public interface LoadCallback {
        void onSuccess();
        void onFailure(String error);
    }

    /**
     * Calls come in the order onStart, then onItemAdded once per appended item, then onCompleted,
     * and none of them on failure.
     */
    public interface PackListener {
        void onStart();
        void onItemAdded(int position);
        void onCompleted(int index);
    }
}
