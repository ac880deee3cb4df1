/*
 * Represents a section header in the gallery grid, drawn either as a switch header (viewType -1)
 * or as a text header with a date title and an action link. getLayoutRes and createViewHolder
 * branch on the same viewType, so the casts in bindViewHolder match the holder it receives.
 * Binding forwards switch toggles and ripple clicks to a SwitchListener, and action clicks to a
 * HeaderClickListener; release drops both. The highlighted and changed flags track whether a text
 * header is drawn in the primary colour with the set-cover action. That happens only while
 * FragmentGridAlbum.forSelectMode is on; otherwise binding clears the highlight.
 */
package com.zenvilin.album.camera.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.ui.SwitchButton;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.RippleClickListener;
import com.zenvilin.base.ui.RippleRelativeLayout;
import com.zenvilin.base.ui.list.ItemAdapter;
import com.zenvilin.base.ui.list.holders.ItemViewHolder;
import com.zenvilin.base.ui.list.items.HeaderListItem;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.FontLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HeaderItem extends HeaderListItem<ItemViewHolder> {
    private HeaderClickListener headerListener;

    private SwitchListener switchListener;
    private int viewType = 0;

    private String title;
    private String subtitle;

    /**
     * Holds the switch state across rebinds: the change listener writes it, and each bind restores
     * it onto the recycled SwitchButton.
     */
    private boolean switchChecked = true;
    private boolean switchVisible = true;

    private Context context;

    private boolean highlighted = false;
    /**
     * Set by setHighlighted when the value actually changes, and cleared after a text header is
     * bound, so callers can tell which headers were altered since their last bind.
     */
    private boolean changed = false;
    private boolean showAction = true;
    /**
     * The last adapter position seen by a text-header bind; switch-header binds do not update it.
     */
    private int position;

    private String dateText;

    public HeaderItem(int viewType, Context context) {
        this.viewType = viewType;
        this.context = context;
        setEnabled(true);
        // Today's date in yyyy.MM.dd form, captured once at construction. bind compares the title
        // to it to spot today's section, so an item kept past midnight still matches the earlier
        // day.
        dateText = new SimpleDateFormat("yyyy" + "." + "MM" + "." + "dd").format(new Date());
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setHighlighted(boolean highlighted) {
        // Setting the same value again leaves changed untouched, so repeated calls do not mark the
        // header as changed.
        if(this.highlighted != highlighted){
            this.changed = true;
        }
        this.highlighted = highlighted;
    }

    public void setShowAction(boolean showAction) {
        this.showAction = showAction;
    }

    public interface SwitchListener {
        void onSwitchChanged(boolean checked);

        void onRippleClick();
    }

    public interface HeaderClickListener {
        void onHeaderClick(int position);
    }

    public void setHeaderListener(HeaderClickListener headerListener) {
        this.headerListener = headerListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int getLayoutRes() {
        // -1 selects the switch layout; every other value selects the text layout.
        return viewType == -1 ? R.layout.gridview_gallery_switch_header_item_2 : R.layout.gridview_gallery_text_header_item_2;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HeaderItem) {
            HeaderItem e = (HeaderItem) obj;
            // Only viewType is compared, so any two headers of the same type are equal whatever
            // their titles.
            return getViewType() == e.getViewType();
        }
        return false;
    }

    @Override
    public void release() {
        // The listeners attached to views check for null, so after release, clicks and toggles on
        // views that are still attached do nothing.
        switchListener = null;
        headerListener = null;
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, ItemViewHolder holder, int position, List payloads) {
        // Switch headers exist only for viewType -1, matching createViewHolder.
        if (holder instanceof SwitchHeaderViewHolder) {
            ((SwitchHeaderViewHolder) holder).rippleLayout.setVisibility(View.VISIBLE);
            ((SwitchHeaderViewHolder) holder).rippleLayout.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View view) {
                    if (switchListener != null) {
                        switchListener.onRippleClick();
                    }
                }
            });
            ((SwitchHeaderViewHolder) holder).title.setText(title);
            ((SwitchHeaderViewHolder) holder).divider.setVisibility(View.VISIBLE);
            ((SwitchHeaderViewHolder) holder).switchButton.setVisibility(switchVisible ? View.VISIBLE : View.INVISIBLE);
            ((SwitchHeaderViewHolder) holder).switchButton.setChecked(switchChecked);
            ((SwitchHeaderViewHolder) holder).switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored before notifying, so later binds restore the state the user chose.
                    switchChecked = isChecked;
                    if (switchListener != null) {
                        switchListener.onSwitchChanged(isChecked);
                    }
                }
            });

        } else {
            ((TextHeaderViewHolder) holder).title.setVisibility(View.VISIBLE);

            // Today's header shows the subtitle instead of the date, when one is set
            if(dateText != null && getTitle() != null && getTitle().equals(dateText) && subtitle != null && !subtitle.equals(""))
                ((TextHeaderViewHolder) holder).title.setText(subtitle);
            else
                ((TextHeaderViewHolder) holder).title.setText(getTitle());
            // findViewById may return null when the layout lacks the action view; in that case no
            // click handler is set.
            if(((TextHeaderViewHolder) holder).actionText != null){
                if(showAction){
                    ((TextHeaderViewHolder) holder).actionText.setVisibility(View.VISIBLE);
                    ((TextHeaderViewHolder) holder).actionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (headerListener != null) {
                                // This is the method's position parameter, captured at bind time,
                                // not the field, so a click reports the position from this
                                // holder's most recent bind.
                                headerListener.onHeaderClick(position);
                            }
                        }
                    });
                }else{
                    ((TextHeaderViewHolder) holder).actionText.setVisibility(View.GONE);
                }
            }
            this.position = position;
            if(context != null){
                DisplayHelper displayHelper = DisplayHelper.getInstance(context);
                // The highlight takes effect only in select mode; otherwise the else branch resets
                // highlighted, so leaving select mode drops it.
                if(FragmentGridAlbum.forSelectMode && highlighted){
                    // Font metrics top is negative and bottom is positive, so the absolute
                    // difference is the full line height of the action text.
                    float textWidth = ((TextHeaderViewHolder) holder).actionText.getPaint().getFontMetrics().top;
                    float textHeight = ((TextHeaderViewHolder) holder).actionText.getPaint().getFontMetrics().bottom;
                    float lineHeight = Math.abs(textWidth - textHeight);
                    // Shifts the divider up by half the space the header height leaves around one
                    // line, then back down by 4dp. For example, a 48px header, a 20px line and 4dp
                    // = 12px give -(28/2)+12 = -2. The int cast truncates before the 4dp is added.
                    DisplayHelper.setViewMargins(0, (int) -((displayHelper.convertDimenToPx(R.dimen.header_height) - lineHeight)/2) + displayHelper.convertDpIntToPx(4), 0, 0, ((TextHeaderViewHolder) holder).divider);
                    ((TextHeaderViewHolder) holder).divider.setBackgroundColor(CameraConfig.primaryColor);
                    ((TextHeaderViewHolder) holder).actionText.setTextColor(CameraConfig.primaryColor);
                    ((TextHeaderViewHolder) holder).actionText.setText(context.getString(R.string.vdk_set_cover));
                }else{
                    // Clears the highlight so it does not carry into a later select mode without a
                    // fresh setHighlighted call.
                    highlighted = false;
                    float textWidth = ((TextHeaderViewHolder) holder).actionText.getPaint().getFontMetrics().top;
                    float textHeight = ((TextHeaderViewHolder) holder).actionText.getPaint().getFontMetrics().bottom;
                    float lineHeight = Math.abs(textWidth - textHeight);
                    DisplayHelper.setViewMargins(0, (int) -((displayHelper.convertDimenToPx(R.dimen.header_height) - lineHeight)/2) + displayHelper.convertDpIntToPx(4), 0, 0, ((TextHeaderViewHolder) holder).divider);
                    ((TextHeaderViewHolder) holder).divider.setBackgroundColor(CameraConfig.overlayColor);
                    ((TextHeaderViewHolder) holder).actionText.setTextColor(CameraConfig.overlayColor);
                    ((TextHeaderViewHolder) holder).actionText.setText(context.getString(R.string.edit));
                }
            }
            // Reset only in the text-header branch; switch headers keep whatever value changed
            // holds.
            changed = false;
        }
        // Logged on every bind, for both kinds of header.
        AppLog.Logger.debug("header " + position + " " + getTitle() + " " + getViewType());
    }

    @Override
    public ItemViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // Uses the same test as getLayoutRes, so the inflated layout matches the holder class that
        // bindViewHolder casts to.
        if (viewType == -1) {
            return new SwitchHeaderViewHolder(inflater.inflate(
                    getLayoutRes(), parent, false), adapter);
        } else {
            return new TextHeaderViewHolder(inflater.inflate(
                    getLayoutRes(), parent, false), adapter);
        }
    }

    public int getPosition() {
        return position;
    }

    public int getViewType() {
        return viewType;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Holder for the switch layout; the count label is styled here, but bindViewHolder never sets
     * its text.
     */
    static class SwitchHeaderViewHolder extends ItemViewHolder {
        public View divider;
        public TextView title;
        public TextView countLabel;
        public SwitchButton switchButton;
        public RippleRelativeLayout rippleLayout;

        public SwitchHeaderViewHolder(View view, ItemAdapter adapter) {
            super(view, adapter, true);

            // Stretches the header to the x of HtmlHelper.cachedPoint, so it spans the row rather
            // than one grid cell.
            view.getLayoutParams().width = HtmlHelper.cachedPoint.x;

            rippleLayout = (RippleRelativeLayout) view.findViewById(R.id.ripple);
            rippleLayout.setRippleColor(CameraConfig.primaryColor);

            title = (TextView) rippleLayout.findViewById(R.id.title);
            countLabel = (TextView) view.findViewById(R.id.count_text_view);
            divider = view.findViewById(R.id.divider_1);
            switchButton = (SwitchButton) view.findViewById(R.id.action_switch);

            DisplayHelper layoutHelper = LayoutHelper.getInstance2(view.getContext());
            layoutHelper.setTextSizeFromDimen(countLabel, R.dimen.text_header);
            layoutHelper.setTextSizeFromDimen(title, R.dimen.text_header);
            // Sets the ripple area's height from switch_header_height, converted to pixels.
            DisplayHelper.setViewHeight(
                    (int) layoutHelper.convertDimenToPx(R.dimen.switch_header_height),
                    rippleLayout
            );
            int dp4 = (int) layoutHelper.convertDimenToPx(R.dimen.semi_semi_basic);
            countLabel.setCompoundDrawablePadding(dp4);
            title.setCompoundDrawablePadding(dp4);

            // The switch's params are cast to RelativeLayout params, so its parent in the layout
            // must be a RelativeLayout or this throws ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) switchButton.getLayoutParams();
            layoutParams.rightMargin = (int) layoutHelper.convertDimenToPx(R.dimen.basic);
            switchButton.setLayoutParams(layoutParams);

            layoutHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.text_header, title);
            layoutHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.text_header, countLabel);
        }
    }

    /**
     * Holder for the date-title layout, with an action link and a divider.
     */
    static class TextHeaderViewHolder extends ItemViewHolder {
        public TextView title;
        public TextView actionText;
        public View divider;

        public TextHeaderViewHolder(View view, ItemAdapter adapter) {
            super(view, adapter, true);
            divider = view.findViewById(R.id.header_divider);
            title = (TextView) view.findViewById(R.id.header_title);
            actionText = (TextView) view.findViewById(R.id.text_action);
            DisplayHelper layoutHelper = LayoutHelper.getInstance2(view.getContext());

            layoutHelper.setTextSizeFromDimen(title, R.dimen.text_norma_small);
            layoutHelper.setTextSizeFromDimen(actionText, R.dimen.text_norma_small);
            // The title and the action share header_height, so they line up in one row, and the
            // divider offset in bind is computed against this same height.
            DisplayHelper.setViewHeightAll((int) layoutHelper.convertDimenToPx(R.dimen.header_height), title, actionText);

            layoutHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.text_norma_small, title);
            layoutHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.text_norma_small, actionText);
        }
    }
}
