/*
 * Implements an ItemTouchHelper callback that lets RecyclerView items be dragged to reorder and
 * swiped, passing data changes to a TouchAdapter and per-item behaviour to holders that implement
 * SwipeableHolder. getMovementFlags picks directions from the layout manager's type and
 * orientation, and then each holder may turn off drag or swipe. For SwipeableHolder items a swipe
 * slides only the foreground view, and the left or right action view behind it is shown by the
 * sign of the offset. clearView hides those action views again.
 */
package com.zenvilin.base.ui.touch;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private boolean longPressDragEnabled = false;
    private boolean swipeEnabled = false;
    /**
     * Fraction of the item's size it must travel before ItemTouchHelper counts it as swiped.
     */
    private float swipeThreshold = 0.5f;
    private TouchAdapter adapter;
    /**
     * The default of -1 and a value of 0 both keep the orientation-based swipe flags. Grid layouts
     * never read this field.
     */
    private int overrideFlags = -1;// when > 0, replaces the swipe flags of a linear layout

    public SwipeDragCallback(TouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means no move happened, so the dragged item stays where it is.
        if (!adapter.canMoveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition())) {
            return false;
        }
        // The result of moveItem is ignored, and true is always returned once canMoveItem allows
        // the move.
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only reached for SwipeableHolder items whose foreground has actually moved. Plain
        // holders never reach onItemSwiped.
        if (viewHolder instanceof SwipeableHolder && (((SwipeableHolder) viewHolder).getForegroundView().getTranslationX() != 0
                || ((SwipeableHolder) viewHolder).getForegroundView().getTranslationY() != 0)) {
            adapter.onItemSwiped(viewHolder.getAdapterPosition(), direction);
        }
    }


    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh) {
        int dragFlags = 0, swipeFlags = 0;
        RecyclerView.LayoutManager lm = rv.getLayoutManager();

        // Grid layouts allow drag in all four directions, and swipeFlags stays 0, so their items
        // cannot be swiped.
        if(lm instanceof GridLayoutManager || lm instanceof StaggeredGridLayoutManager){
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }else if (((LinearLayoutManager)lm).getOrientation()== RecyclerView.VERTICAL) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            if (overrideFlags > 0) swipeFlags = overrideFlags;
        } else {
            // A horizontal list drags along its axis and swipes across it, the reverse of a
            // vertical list.
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (overrideFlags > 0) swipeFlags = overrideFlags;
        }
        /*** item 开关 ***/
        if (vh instanceof SwipeableHolder) {
            // These per-item vetoes run after overrideFlags, so they win over it.
            if (!((SwipeableHolder) vh).canDrag()) dragFlags = 0;
            if (!((SwipeableHolder) vh).canSwipe()) swipeFlags = 0;
        }

        // For example, a vertical list whose holder returns canSwipe false gives
        // makeMovementFlags(UP | DOWN, 0).
        return makeMovementFlags(dragFlags, swipeFlags);
    }


    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return super.canDropOver(recyclerView, current, target);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The adapter hears about every state change, including the idle one, where
        // ItemTouchHelper passes a null holder.
        adapter.onItemSelected(viewHolder, actionState);
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SwipeableHolder) {
                SwipeableHolder holder = (SwipeableHolder) viewHolder;
                holder.setActiveState(viewHolder.getAdapterPosition(), actionState);

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View foregroundView = holder.getForegroundView();
                    // Hands the foreground view, not itemView, to the default UI util, so only
                    // that layer is treated as the swiped view.
                    getDefaultUIUtil().onSelected(foregroundView);
                }
            }
        } else {
            super.onSelectedChanged(viewHolder, actionState);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Restores full opacity before the default clearing runs.
        viewHolder.itemView.setAlpha(1.0f);
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SwipeableHolder) {
            SwipeableHolder holder = (SwipeableHolder) viewHolder;
            View foregroundView = holder.getForegroundView();
            getDefaultUIUtil().clearView(foregroundView);
            // Direction 0 matches neither LEFT nor RIGHT, so both action views are hidden before
            // the holder is told.
            updateActionViews(holder, 0);
            holder.onItemCleared(viewHolder.getAdapterPosition());
        }
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof SwipeableHolder) {
            int action = 0;

            // A non-zero dY takes precedence over dX. For example, dX=-40 and dY=0 give d=-40, so
            // the LEFT view is shown; in a horizontal list a downward swipe (dY>0) shows the RIGHT
            // view.
            float d = dY != 0 ? dY : dX;

            if (d > 0) {
                action = ItemTouchHelper.RIGHT;
            } else if (d < 0) {
                action = ItemTouchHelper.LEFT;
            }
            SwipeableHolder holder = (SwipeableHolder) viewHolder;
            View foregroundView = holder.getForegroundView();
            updateActionViews(holder, action);
            // Offsets only the foreground, leaving the action views beneath it in place.
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        } else {
            // Drags, and holders that are not SwipeableHolder, use the default drawing of the
            // whole itemView.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }


    }

    /**
     * Shows at most one side's view and skips any side whose view is null.
     */
    private static void updateActionViews(SwipeableHolder holder, int direction) {
        if (holder.getLeftView() != null)
            holder.getLeftView().setVisibility(direction == ItemTouchHelper.LEFT ? View.VISIBLE : View.GONE);
        if (holder.getRightView() != null)
            holder.getRightView().setVisibility(direction == ItemTouchHelper.RIGHT ? View.VISIBLE : View.GONE);
    }


    /**
     * Supplies the foreground layer, the optional side views, and per-item drag and swipe
     * switches.
     */
    public interface SwipeableHolder {
        View getForegroundView();

        View getLeftView();

        View getRightView();

        void setActiveState(int position, int state);

        void onItemCleared(int position);

        boolean canDrag();

        boolean canSwipe();
    }

    /**
     * Receives reorder checks and moves, swipe results and selection changes by adapter position.
     */
    public interface TouchAdapter {
        boolean moveItem(int fromPosition, int toPosition);

        boolean canMoveItem(int fromPosition, int toPosition);

        void onItemSwiped(int position, int direction);

        void onItemSelected(RecyclerView.ViewHolder viewHolder, int actionState);
    }



}
