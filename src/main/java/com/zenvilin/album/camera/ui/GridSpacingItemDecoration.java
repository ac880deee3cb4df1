/*
 * Gives each grid cell left, right, top and bottom offsets so that every column ends up the same
 * width and neighbouring gaps sum to the spacing. A cell's share of the spacing depends only on
 * its column, taken as position modulo spanCount. includeEdge chooses whether the outer edges also
 * get spacing. headerCount shifts every position before the column is computed. Integer division
 * truncates when spacing is not a multiple of spanCount.
 */
package com.zenvilin.album.camera.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private int headerCount = 0;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }
    public GridSpacingItemDecoration(int spanCount, int spacing, int headerCount, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        // The stored shift is headerCount*(spanCount-1) positions, not headerCount. For example,
        // one header with spanCount 3 adds 2 to every adapter position.
        this.headerCount = headerCount * (spanCount - 1) ;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view) + headerCount; // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // With spanCount 3 and spacing 30, the columns get left/right of 30/10, 20/20 and
            // 10/30. Each inner gap is then 10+20=30, the same as the outer edges.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // With spanCount 3 and spacing 30, the columns get 0/20, 10/10 and 20/0, so inner gaps
            // are 30 and the outer edges get none. Only rows after the first get a top offset.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
