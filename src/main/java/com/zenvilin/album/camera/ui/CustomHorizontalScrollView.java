package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scrolls to a listener, with switches for the edge
 * arrows' fading edge and for the bounce when dragged past its ends.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public interface OnCustomScrollListener {
        void onCustomScroll(int l, int t, int oldl, int oldt);
    }

    /**
     * Null means scrolls are reported to no one.
     */
    private OnCustomScrollListener scrollListener;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCustomScrollListener(OnCustomScrollListener listener) {
        this.scrollListener = listener;
    }

    /** Shows or hides the fading edges that hint at more items to either side. */
    public void setShowArrow(boolean show) {
        setHorizontalFadingEdgeEnabled(show);
    }

    public void setEnableBounceOverScroll(boolean enable) {
        // ALWAYS shows the overscroll effect even when the content fits the view; NEVER shows
        // none.
        setOverScrollMode(enable ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first, so the listener sees the new scroll offset after the view's own scroll
        // handling. l and oldl are the horizontal offsets in pixels.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onCustomScroll(l, t, oldl, oldt);
        }
    }
}
