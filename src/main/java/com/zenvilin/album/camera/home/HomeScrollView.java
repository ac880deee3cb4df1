/*
 * NestedScrollView that reports focus requests for its descendants as already handled, so none of
 * its children is given focus this way.
 */
package com.zenvilin.album.camera.home;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

public class HomeScrollView extends NestedScrollView {

    public HomeScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returning true tells the framework that focus was taken, so it does not search the
        // children for a focusable view.
        return true;
    }
}
