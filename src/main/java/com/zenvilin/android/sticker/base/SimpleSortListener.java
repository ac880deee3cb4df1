/*
 * Adapter for SortListener whose callbacks do nothing, so subclasses override only the ones they
 * need.
 */
package com.zenvilin.android.sticker.base;

public abstract class SimpleSortListener implements SortListener {

    @Override
    public void onSortStart() {

    }

    @Override
    public void onSortEnd() {

    }

    @Override
    public void onClose() {

    }
}
