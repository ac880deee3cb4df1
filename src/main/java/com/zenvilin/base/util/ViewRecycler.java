/*
 * Releases drawable references held by views so their images can be freed. recycleView walks a
 * view tree depth first, clearing each child before removing it from its parent, then drops image
 * drawables and backgrounds and detaches their callbacks. recycleViews and recycleViewList apply
 * this to weakly held views, and collected ones come back null and are skipped. recycleImageView
 * also recycles the bitmap behind a single ImageView.
 */
package com.zenvilin.base.util;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViewRecycler {

    /**
     * Recycling frees the bitmap's pixels, so that bitmap must not still be drawn anywhere else
     * afterwards.
     */
    public static void recycleImageView(ImageView imageView) {
        if (imageView == null) return;
        Drawable d = imageView.getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        if (d != null) {
            d.setCallback(null);
        }
        imageView.setImageDrawable(null);
    }

    public static void recycleViews(SparseArray<WeakReference<View>> map) {
        int size = map.size();
        for (int i = 0; i < size; i++) {
            WeakReference<View> wf = map.get(map.keyAt(i));
            // A weak reference whose view has been collected yields null, which recycleView
            // ignores.
            recycleView(wf.get());
        }
    }

    public static void recycleView(View v) {
        if (v == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) v;
            // A SwipeRefreshLayout keeps its children. They are neither recursed into nor removed,
            // though its own background is still cleared below.
            if (layout != null && (!(layout instanceof SwipeRefreshLayout))) {
                int count = layout.getChildCount();
                for (int i = 0; i < count; i++) {
                    recycleView(layout.getChildAt(i));
                }
                try {
                    // AdapterView subclasses throw UnsupportedOperationException from
                    // removeAllViews. That is ignored, so their children stay attached but have
                    // already been cleared.
                    layout.removeAllViews();
                } catch (UnsupportedOperationException e) {
                }
            }
        }

        if (v instanceof ImageView) {
            if (v.getBackground() != null) {
                v.getBackground().setCallback(null);
            }
            ImageView imv = (ImageView) v;
            Drawable d = imv.getDrawable();
            if (d != null) {
                // Every frame of an animation has its callback cleared as well as the animation
                // itself, so no frame keeps a link back to the view.
                if (d instanceof AnimationDrawable) {
                    AnimationDrawable ad = ((AnimationDrawable) d);
                    for (int l = 0; l < ad.getNumberOfFrames(); l++) {
                        Drawable frame = ad.getFrame(l);
                        frame.setCallback(null);
                    }
                    d.setCallback(null);
                }
            }
            imv.setImageDrawable(null);
        }

        // This runs for every view, including groups whose children were just cleared.
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        v.setBackgroundDrawable(null);
    }

    public static void recycleViewList(List<WeakReference<View>> list) {
        for (WeakReference<View> wf : list) {
            recycleView(wf.get());
        }
    }
}
