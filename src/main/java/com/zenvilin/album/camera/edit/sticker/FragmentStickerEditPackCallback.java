package com.zenvilin.album.camera.edit.sticker;

import com.zenvilin.album.camera.R;
import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.base.util.AppLog.Logger;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Same label logic as FragmentStickerPackCallback, but it writes the edit fragment's pack texts
 * and refreshes its three adapters.
 */
class FragmentStickerEditPackCallback implements StickerManager.LoadCallback {
    FragmentStickerEditPackCallback(FragmentStickerEdit fragment, Map packStates) {
        this.fragment = fragment;
        this.packStates = packStates;
    }

    final FragmentStickerEdit fragment;

    final Map packStates;

    @Override
    public void onSuccess() {
        for (String packId : (Set<String>) packStates.keySet()) {
            // The value's first must be a Boolean and its second an Integer; when first is true the
            // pack's text is left untouched.
            if (!((Boolean)((Pair)packStates.get(packId)).getFirst()).booleanValue()) {
                // A nonzero second is appended as megabytes, so "pack_ex_2" with 5 gives "<label with
                // ? replaced by 2> (5MB)".
                if (((Integer)((Pair)packStates.get(packId)).getSecond()).intValue() != 0) {
                    String fmt = this.fragment.getString(R.string.frag_sticker_edit_pack_not_purchased_label);
                    if (packId.equals("pack_ex_1")) {
                        fmt = fmt.replace("?", "1");
                        this.fragment.setPack1Text(fmt + " (" + ((Pair)packStates.get(packId)).getSecond() + "MB)");
                        continue;
                    }
                    if (packId.equals("pack_ex_2")) {
                        fmt = fmt.replace("?", "2");
                        this.fragment.setPack2Text(fmt + " (" + ((Pair)packStates.get(packId)).getSecond() + "MB)");
                        continue;
                    }
                    if (packId.equals("pack_ex_3")) {
                        fmt = fmt.replace("?", "3");
                        this.fragment.setPack3Text(fmt + " (" + ((Pair)packStates.get(packId)).getSecond() + "MB)");
                    }
                    // An id with a nonzero second that matches none of the "pack_ex_" keys is
                    // ignored.
                    continue;
                }
                // Only entries whose second is zero are matched by package name here.
                if (packId.equals("com.zenvilin.android.sticker.pack1")) {
                    this.fragment.setPack1Text(this.fragment.getString(R.string.sticker_pack_app1));
                    continue;
                }
                if (packId.equals("com.zenvilin.android.sticker.pack2")) {
                    this.fragment.setPack2Text(this.fragment.getString(R.string.sticker_pack_app2));
                    continue;
                }
                if (packId.equals("com.zenvilin.android.sticker.pack3")) {
                    this.fragment.setPack3Text(this.fragment.getString(R.string.sticker_pack_app3));
                }
            }
        }
        // The list is swapped before notifyDataSetChanged, so the item and pack adapters rebind
        // against the new stickers.
        this.fragment.stickerItems = StickerManager.getStickers();
        this.fragment.tabAdapter.setStickerList(this.fragment.stickerItems);
        this.fragment.itemAdapter.notifyDataSetChanged();
        this.fragment.packAdapter.notifyDataSetChanged();
        this.fragment.onSortReset();
    }

    @Override
    public void onFailure(String error) {
        // Only logs; nothing in the UI changes on failure.
        Logger.error("sticker error : " + error);
    }
}
