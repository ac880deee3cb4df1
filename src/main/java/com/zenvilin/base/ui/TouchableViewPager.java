package com.zenvilin.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Custom touch view pager, which supports receiving touch events and page scroll info.
 */
public class TouchableViewPager extends ViewPager {
    // Custom touch listener.
    private TouchListener touchListener;
    // Pager scroll listener.
    private PagerScrollListener scrollListener;
    // A flag to indicate whether block the touch event.
    private boolean blocked = false;

    /**
     * {@inheritDoc}
     */
    public TouchableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlock(final boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Dispatch base function.
     *
     * @param ev The touch event.
     * @return A boolean value.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While blocked, every event is swallowed. Neither the pager, its children nor the touch
        // listener see it.
        if (blocked)
            return true;

        // While disabled, events are also swallowed before reaching any child.
        if (!isEnabled())
            return true;

        // The listener sees each event before the pager and its children. Its handling cannot stop
        // dispatch.
        if (touchListener != null) {
            touchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handle touch event custom.
     *
     * @param event The touch event.
     * @return A boolean value.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Set touch listener.
     *
     * @param listener The touch listener.
     */
    public void setOnTouchCustomListener(final TouchListener listener) {
        touchListener = listener;
    }

    /**
     * The interface {@link TouchListener}.
     */
    public interface TouchListener {
        /**
         * Function for receiving touch info.
         *
         * @param ev The touch event.
         */
        void onTouch(final MotionEvent ev);
    }

    /**
     * Set pager scroll listener.
     *
     * @param listener The pager scroll listener.
     */
    public void setOnPagerScrollListener(final PagerScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Scroll listener interface.
     */
    public interface PagerScrollListener {
        /**
         * @param position             The current select position.
         * @param positionOffset       The offset which the pager is scrolled.
         * @param positionOffsetPixels The real pixels value which the pager is scrolled.
         */
        void onScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    /**
     * When page scrolls, call {@link #scrollListener}.
     *
     * @param position             The current select position.
     * @param positionOffset       The offset which the pager is scrolled.
     * @param positionOffsetPixels The real pixels value which the pager is scrolled.
     */
    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // The listener runs after the pager's own scroll handling, with the same arguments.
        if (scrollListener != null)
            scrollListener.onScrolled(position, positionOffset, positionOffsetPixels);
    }
}
