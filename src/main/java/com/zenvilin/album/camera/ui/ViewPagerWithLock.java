/*
 * A ViewPager whose touch paging can be locked. While mIsEnabled is false, both touch hooks return
 * false without calling the base pager, so drags are neither intercepted from children nor used to
 * move pages.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerWithLock extends ViewPager {

    public ViewPagerWithLock(Context context) {
        super(context);
    }

    private boolean mIsEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException from the base handling is caught, and the event is then
        // reported as not handled.
        try {
            return mIsEnabled && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {}
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
        return mIsEnabled && super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {}
        return false;
    }

    /**
     * Locks swiping; setSwipeUnLock restores it. Only the two touch hooks read this flag.
     */
    public void setSwipeLock() {
        mIsEnabled = false;
    }

    public void setSwipeUnLock() {
        mIsEnabled = true;
    }

    public ViewPagerWithLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
