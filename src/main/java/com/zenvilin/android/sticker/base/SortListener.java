/*
 * Callbacks for the start and end of sorting and for closing.
 */
package com.zenvilin.android.sticker.base;

public interface SortListener {

    void onSortStart();
    void onSortEnd();
    void onClose();
}
