/*
 * Represents a section header row in the settings list that starts visible and collapsed, cannot
 * be selected, and whose child rows are SettingListItem entries. The list calls createViewHolder
 * to inflate the header layout and build a SectionHeaderHolder, which sets the title's font and
 * size once. bindViewHolder then only copies the stored title into that view.
 */
package com.zenvilin.album.camera.camera.setting;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.ui.list.ItemAdapter;
import com.zenvilin.base.ui.list.holders.ExpandableHolder;
import com.zenvilin.base.ui.list.items.ExpandableListItem;
import com.zenvilin.base.ui.list.items.HeaderItem;

import java.util.List;

public class SectionHeaderItem extends ExpandableListItem<SectionHeaderItem.SectionHeaderHolder, SettingListItem>
        implements HeaderItem<SectionHeaderItem.SectionHeaderHolder> {

    private String title = null;

    /**
     * The title stays null unless the String constructor sets it afterwards.
     */
    public SectionHeaderItem() {
        setHidden(false);
        setExpanded(false);
        setSelectable(false);
    }

    public SectionHeaderItem(String title) {
        this();
        this.title = title;
    }

    /**
     * Headers match only by title text, and the other header's title must be non-null, so a header
     * with a null title equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof SectionHeaderItem &&
                ((SectionHeaderItem) o).title != null &&
                ((SectionHeaderItem) o).title.equals(this.title);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.setting_item_header;
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter,
                                 SectionHeaderHolder holder,
                                 int position, List payloads) {
        holder.titleView.setText(title);
    }

    @Override
    public SectionHeaderHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater,
                                                                 ViewGroup parent) {
        // The layout is inflated from the parent's context with attachToRoot false, which leaves
        // attaching the row to the list.
        return new SectionHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
    }

    /**
     * Inner rather than static, so each holder keeps a reference to the item that created it.
     */
    public class SectionHeaderHolder extends ExpandableHolder {

        protected TextView titleView;

        public SectionHeaderHolder(View view, ItemAdapter adapter) {
            super(view, adapter, true);
            RelativeLayout container = (RelativeLayout) view.findViewById(R.id.title_layout);
            titleView = (TextView) container.findViewById(R.id.tv_navi_head_title);

            DisplayHelper configHelper = LayoutHelper.getInstance2(view.getContext());
            // setTextTypeface applies the header text size through the display helper. The bold
            // setTypeface call comes after it, so bold is the style that stays on the view.
            configHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.setting_header_text_size, titleView);
            titleView.setTypeface(FontLoader.getRegular(view.getContext()), Typeface.BOLD);
            // The height and top margin are replaced with converted dimensions only when the
            // helper reports scaling; otherwise the layout's own values stand.
            if(configHelper.isScaled()){
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                params.height = (int) configHelper.convertDimenToPx(R.dimen.setting_header_height);
                params.topMargin = (int) configHelper.convertDimenToPx(R.dimen.setting_header_top_margin);
                titleView.setLayoutParams(params);
            }
        }
    }
}
