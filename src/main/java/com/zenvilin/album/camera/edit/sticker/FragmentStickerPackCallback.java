package com.zenvilin.album.camera.edit.sticker;

import com.zenvilin.album.camera.R;
import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.base.util.AppLog.Logger;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Fills the three pack labels from the per-pack state map once StickerManager has loaded, then
 * reloads the sticker list into the fragment.
 */
class FragmentStickerPackCallback implements StickerManager.LoadCallback {
    FragmentStickerPackCallback(FragmentSticker fragment, Map map) {
        this.fragment = fragment;
        this.packStates = map;
    }

    final FragmentSticker fragment;

    final Map packStates;

    @Override
    public void onSuccess() {
        // Each map value is a Pair whose first is a Boolean and whose second is an Integer; a
        // value of any other shape throws ClassCastException here.
        for (String packId : (Set<String>) packStates.keySet()) {
            // Packs whose first is true are skipped, so their labels keep whatever text they already
            // had.
            if (!((Boolean)((Pair)packStates.get(packId)).getFirst()).booleanValue()) {
                // A nonzero second takes the "pack_ex_" branch, where second is shown as a size, e.g. 12
                // gives "<label with ? replaced by 1> (12MB)".
                if (((Integer)((Pair)packStates.get(packId)).getSecond()).intValue() != 0) {
                    String fmt = this.fragment.getString(R.string.frag_sticker_edit_pack_not_purchased_label);
                    if (packId.equals("pack_ex_1")) {
                        // Only the "?" placeholder in the string resource is swapped for the pack
                        // number; without a "?" the label stays unchanged.
                        fmt = fmt.replace("?", "1");
                        this.fragment.setPack1Label(fmt + " (" + ((Pair)packStates.get(packId)).getSecond() + "MB)");
                        continue;
                    }
                    if (packId.equals("pack_ex_2")) {
                        fmt = fmt.replace("?", "2");
                        this.fragment.setPack2Label(fmt + " (" + ((Pair)packStates.get(packId)).getSecond() + "MB)");
                        continue;
                    }
                    if (packId.equals("pack_ex_3")) {
                        fmt = fmt.replace("?", "3");
                        this.fragment.setPack3Label(fmt + " (" + ((Pair)packStates.get(packId)).getSecond() + "MB)");
                    }
                    // Any other id with a nonzero second gets no label and never reaches the
                    // package-name checks below.
                    continue;
                }
                // With second of zero, packs are matched by package name instead and get their fixed
                // strings.
                if (packId.equals("com.zenvilin.android.sticker.pack1")) {
                    this.fragment.setPack1Label(this.fragment.getString(R.string.sticker_pack_app1));
                    continue;
                }
                if (packId.equals("com.zenvilin.android.sticker.pack2")) {
                    this.fragment.setPack2Label(this.fragment.getString(R.string.sticker_pack_app2));
                    continue;
                }
                if (packId.equals("com.zenvilin.android.sticker.pack3")) {
                    this.fragment.setPack3Label(this.fragment.getString(R.string.sticker_pack_app3));
                }
            }
        }
        // The sticker list is replaced only after every label is set; the first item is selected
        // before the tab adapter gets the new list.
        this.fragment.stickerItems = StickerManager.getStickers();
        this.fragment.selectFirstItem();
        this.fragment.stickerTabAdapter.setStickerList(this.fragment.stickerItems);
        this.fragment.onSortReset();
    }

    @Override
    public void onFailure(String error) {
        // On failure only the error is logged, so labels and sticker list keep their previous
        // values.
        Logger.error("sticker error : " + error);
    }
}
