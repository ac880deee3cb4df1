/*
 * Forwards a view click to an ItemClickCallback along with the position fixed when the listener
 * was built, so one callback can serve every row.
 */
package com.zenvilin.album.camera.click;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    final int position;
    final ItemClickCallback callback;

    public PositionClickListener(ItemClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(position, v);
    }
    public interface ItemClickCallback {
         void onItemClick(int position, View view);
    }
}
