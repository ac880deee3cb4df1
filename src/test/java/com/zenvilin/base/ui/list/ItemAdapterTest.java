/*
 * Checks ItemAdapter's model in which each ListItem inflates and binds its own view holder. A real
 * RecyclerView is measured and laid out, so the adapter creates and binds both rows. The test then
 * reads the selection and rotation the rows applied from the adapter. Finally, clear empties the
 * adapter and calls release on every item.
 */
package com.zenvilin.base.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.base.ui.list.holders.ItemViewHolder;
import com.zenvilin.base.ui.list.items.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    /**
     * Test item equal by id only; it keeps the holder it was last bound to and whether it was
     * released, so the test can inspect both.
     */
    static class Row extends ListItem<ItemViewHolder> {
        final int id;
        ItemViewHolder bound;
        boolean released;

        Row(int id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Row && ((Row) o).id == id;
        }

        @Override
        public int getLayoutRes() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public ItemViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new ItemViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override
        public void bindViewHolder(ItemAdapter adapter, ItemViewHolder holder, int position, List payloads) {
            bound = holder;
            // The row asks the adapter for selection and rotation, so these come from adapter
            // state set before layout.
            adapter.updateItemSelection(holder.itemView, position, adapter.isSelected(position));
            holder.itemView.setRotation(adapter.getItemRotation());
        }

        @Override
        public void release() {
            released = true;
        }
    }

    @Test
    public void rowsInflateAndBindThemselvesWithTheAdaptersRotationAndSelection() {
        Row first = new Row(1), second = new Row(2);
        // Only the first row is made selectable; MULTI mode then lets toggleSelection(0) select
        // it.
        first.setSelectable(true);
        ItemAdapter<Row> adapter = new ItemAdapter<>(new ArrayList<>(Arrays.asList(first, second)), null);
        adapter.setMode(ItemAdapter.Mode.MULTI);
        adapter.toggleSelection(0);
        adapter.setItemRotation(90);

        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        // An exact 480x800 measure and layout makes the RecyclerView create and bind its children
        // without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        assertEquals(90, first.bound.itemView.getRotation(), 0);
        // The selected row's view is activated, and the unselected one is not.
        assertTrue(first.bound.itemView.isActivated());
        assertFalse(second.bound.itemView.isActivated());

        adapter.clear();
        // clear calls release on both items and leaves the adapter empty.
        assertTrue(first.released && second.released);
        assertEquals(0, adapter.getItemCount());
    }
}
