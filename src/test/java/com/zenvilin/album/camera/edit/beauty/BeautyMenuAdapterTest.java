/*
 * Checks the lock icon and click routing of BeautyMenuAdapter over ten identical body items. One
 * holder is bound to positions 3, 5 and 6 in turn, and every listener call is recorded as a
 * string. The expected call list shows that a free cell goes to canSelectItem and a locked one to
 * onItemChosen. Setting the static premium flag makes a locked cell free again.
 */
package com.zenvilin.album.camera.edit.beauty;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The body overlay list: overlays past the fourth cell stay locked without VIP or a reward. */
@RunWith(RobolectricTestRunner.class)
public class BeautyMenuAdapterTest {

    @After
    public void clearFlags() {
        // Both flags are statics on CameraConfig and outlive the test, so they are reset after it
        // to keep premium state out of the next test.
        CameraConfig.defaultFlag = false;
        CameraConfig.premiumFlag = false;
    }

    @Test
    public void lockedOverlaysAskForAnAdUnlessVipOrARewardIsActive() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<BodyPartItem> items = new ArrayList<>();
        // Ten items, so positions 5 and 6 exist past the fourth cell; which drawables they carry
        // does not matter.
        for (int i = 0; i < 10; i++) items.add(new BodyPartItem(R.drawable.abs_1, R.drawable.grey_abs_1));
        List<String> calls = new ArrayList<>();
        BeautyMenuAdapter adapter = new BeautyMenuAdapter(activity, items, "MALE", new BeautyMenuAdapter.OnMenuActionListener() {
            @Override public void onItemChosen(int n) { calls.add("ad " + n); }
            @Override public void onItemReselected() { calls.add("reselected"); }
            @Override public boolean canSelectItem(int n) { calls.add("select " + n); return true; }
        });
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // One holder is reused for every bind, so the lock view is looked up once and read again
        // after each rebind.
        BeautyMenuAdapter.MenuViewHolder holder = adapter.onCreateViewHolder(list, 0);
        View lock = holder.itemView.findViewById(R.id.bones_package_part_icon_lock);

        // Index 3 is the fourth cell, the last free one, so its click asks canSelectItem.
        adapter.onBindViewHolder(holder, 3);
        assertEquals(View.GONE, lock.getVisibility());
        holder.itemView.performClick();
        adapter.onBindViewHolder(holder, 5);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // A locked cell with no premium flag: the click goes to onItemChosen instead, recorded as
        // "ad 5".
        holder.itemView.performClick();

        // The flag is set before the bind, so position 6 binds unlocked and its click goes to
        // canSelectItem.
        CameraConfig.premiumFlag = true;
        adapter.onBindViewHolder(holder, 6);
        assertEquals(View.GONE, lock.getVisibility());
        holder.itemView.performClick();

        // onItemReselected is never expected: three clicks give exactly three entries.
        assertEquals(List.of("select 3", "ad 5", "select 6"), calls);
    }
}
