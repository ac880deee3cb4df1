/*
 * Turns one FragmentSetting.SettingItem into a settings-list row, choosing both the layout and the
 * holder class from the setting's type. Types 1 and 2 become toggle rows, 3 a privacy row with a
 * consent action, 4 a timestamp row and 5 a version row; a null setting or any other type gets a
 * toggle holder on the default layout. The list calls createViewHolder, whose holder constructors
 * look up views, fonts and scaled sizes once, then bindViewHolder, which fills in text, icons and
 * enabled state. User actions go back through SettingItem callbacks, and the timestamp row also
 * reads and writes the static CameraConfig fields and saves LogoManager preferences.
 */
package com.zenvilin.album.camera.camera.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.logo.LogoAdapter;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.ui.SwitchButton;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.eugdpr.EuConsent;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.ui.RippleClickListener;
import com.zenvilin.base.ui.RippleConstraintLayout;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.ui.ThumbnailOption.LogoRenderer;
import com.zenvilin.base.ui.list.ItemAdapter;
import com.zenvilin.base.ui.list.holders.ItemViewHolder;
import com.zenvilin.base.ui.list.items.HeaderItem;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.ui.list.items.SectionedItem;

import java.util.List;

public class SettingListItem extends ListItem<ItemViewHolder> implements SectionedItem<ItemViewHolder, HeaderItem> {

    /**
     * The setting this row shows. It is also copied into the holder at each bind, so click
     * handlers act on the item bound most recently.
     */
    private FragmentSetting.SettingItem setting;
    /**
     * The section header this row belongs to, stored and returned through setHeader and getHeader.
     */
    private HeaderItem callback;
    /**
     * Taken from the holder's content view at each bind. It is null until a bind supplies it,
     * which setSizeFromResource checks for.
     */
    private Context context;
    /**
     * The timestamp drawable last shown in the icon. It persists across binds, so when the manager
     * has no entry for the current cameraId, the earlier drawable is shown again.
     */
    private LogoRenderer logoDrawable;

    public SettingListItem(FragmentSetting.SettingItem setting) {
        this.setting = setting;
    }

    /**
     * Sizes the view to the intrinsic pixel size of a drawable resource, and does nothing before a
     * bind has set the context. The view's layout params must be ConstraintLayout params, or the
     * cast fails.
     */
    private void setSizeFromResource(View view, int res){
        if(this.context != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            Drawable drawable = ResourcesCompat.getDrawable(this.context.getResources(), res, null);
            layoutParams.width = drawable.getIntrinsicWidth();
            layoutParams.height = drawable.getIntrinsicHeight();
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * LogoRenderer drawables are sized by their text width and height, truncated to int, instead
     * of their intrinsic size. For example, a text width of 120.7 gives a width of 120.
     */
    private void setSizeFromDrawable(View view, Drawable drawable){
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        if(drawable instanceof LogoRenderer){
            LogoRenderer logoRenderer = (LogoRenderer) drawable;
            layoutParams.width = (int) logoRenderer.getTextWidth();
            layoutParams.height = (int) logoRenderer.getTextHeight();
        } else {
            layoutParams.width = drawable.getIntrinsicWidth();
            layoutParams.height = drawable.getIntrinsicHeight();
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Gets the SETTING
     *
     * @return the SETTING
     */
    public FragmentSetting.SettingItem getSetting() {
        return setting;
    }

    /**
     * Types 3, 4 and 5 have their own layouts. Types 1 and 2, unknown types and a null setting all
     * use the default layout, which is the one ToggleHolder's view ids come from.
     */
    @Override
    public int getLayoutRes() {
        if (this.setting != null) {
            switch (setting.getType()) {
                case 3:
                    return R.layout.setting_item_action;
                case 4:
                    return R.layout.setting_item_logo;
                case 5:
                    return R.layout.setting_item_version;
            }
        }
        return R.layout.setting_item_default;
    }

    /**
     * The wrapped settings are compared by identity, so two rows match only when they wrap the
     * very same SettingItem instance.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SettingListItem && ((SettingListItem) o).setting == this.setting;
    }

    @Override
    public void setHeader(HeaderItem callback) {
        this.callback = callback;
    }

    @Override
    public HeaderItem getHeader() {
        return callback;
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, ItemViewHolder holder,
                                 final int position, List payloads) {
        // The context is refreshed on every bind, so the size helper and click callbacks use the
        // current view's context.
        if(holder != null && holder.getContentView() != null)
            this.context = holder.getContentView().getContext();
        if (holder instanceof ToggleHolder) {
            ToggleHolder toggleHolder = (ToggleHolder) holder;
            // Recycled holders are retargeted here, so the row click acts on this setting and not
            // on the one shown before.
            toggleHolder.setting = this.setting;

            // A coloured title takes precedence over the plain title when it is present.
            if (setting.getColoredTitle() == null) {
                toggleHolder.titleView.setText(setting.getTitle());
            } else {
                toggleHolder.titleView.setText(setting.getColoredTitle());
            }

            if (setting.getDisplayValue() != null) {
                toggleHolder.subtitleView.setVisibility(View.VISIBLE);
                toggleHolder.subtitleView.setText(setting.getDisplayValue());
            } else {
                toggleHolder.subtitleView.setVisibility(View.GONE);
            }

            if (setting.getIcon() != null) {
                toggleHolder.iconView.setImageDrawable(setting.getIcon());
                toggleHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                toggleHolder.iconView.setImageDrawable(null);
                toggleHolder.iconView.setVisibility(View.GONE);
            }

            // Disabled rows are dimmed to 20% opacity, and both the container and the title are
            // disabled. The else branch restores both, because holders are recycled between rows.
            if (setting.isDisabled()) {
                toggleHolder.rippleLayout.setAlpha(0.2f);
                toggleHolder.rippleLayout.setEnabled(false);
                toggleHolder.titleView.setEnabled(false);
            } else {
                toggleHolder.rippleLayout.setAlpha(1);
                toggleHolder.rippleLayout.setEnabled(true);
                toggleHolder.titleView.setEnabled(true);
            }

            // Type 2 shows a switch and type 1 a checkbox. Any other type hides both, leaving a
            // plain action row.
            switch (setting.getType()) {
                case 2:
                    toggleHolder.checkBox.setVisibility(View.GONE);
                    toggleHolder.switchView.setVisibility(View.VISIBLE);
                    // The switch is drawn with the toggled flag, and the click handler passes the
                    // new state back, so the two must change together.
                    toggleHolder.switchView.setCheckedNotAnimation(setting.isToggled());
                    toggleHolder.switchView.setDrawableResIds(
                            R.drawable.setting_switch_bg_on,
                            R.drawable.setting_switch_thumb_on,
                            R.drawable.setting_switch_thumb_off,
                            R.drawable.setting_switch_bg_off);
                    break;
                case 1:
                    toggleHolder.checkBox.setButtonDrawable(R.drawable.setting_checkbox);
                    toggleHolder.checkBox.setVisibility(View.VISIBLE);
                    toggleHolder.switchView.setVisibility(View.GONE);

                    // The checkbox reflects isSelected, while the switch above reflects isToggled.
                    toggleHolder.checkBox.setChecked(setting.isSelected());
                    break;
                default:
                    toggleHolder.checkBox.setVisibility(View.GONE);
                    toggleHolder.switchView.setVisibility(View.GONE);
                    break;
            }

        } else if (holder instanceof PrivacyHolder) {
            PrivacyHolder privacyHolder = (PrivacyHolder) holder;
            privacyHolder.setting = this.setting;

            if (setting.getColoredTitle() == null) {
                privacyHolder.titleView.setText(setting.getTitle());
            } else {
                privacyHolder.titleView.setText(setting.getColoredTitle());
            }

            if (setting.getDisplayValue() != null) {
                privacyHolder.subtitleView.setVisibility(View.VISIBLE);
                privacyHolder.subtitleView.setText(setting.getDisplayValue());
            } else {
                privacyHolder.subtitleView.setVisibility(View.GONE);
            }

            // Only the row whose key is "privacy" (ignoring case) gets the consent action, and
            // only when EuConsent reports the device as in the EEA. Rows with any other key hide
            // the action.
            if (setting.getKey().equalsIgnoreCase("privacy")) {
                if (EuConsent.isInEea()){
                    privacyHolder.actionText.setVisibility(View.VISIBLE);
                    // Each tap asks again whether consent is needed, switches the label between
                    // accept and withdraw to match, and passes the same flag to the setting.
                    privacyHolder.actionText.setOnClickListener(v -> {
                        boolean isNeeded = EuConsent.isConsentNeeded(context);
                        ((PrivacyHolder) holder).updateConsentState(isNeeded);
                        setting.notifySettingChanged(isNeeded);
                    });
                }
            } else {
                privacyHolder.actionText.setVisibility(View.GONE);
            }

            if (setting.getIcon() != null) {
                privacyHolder.iconView.setImageDrawable(setting.getIcon());
                privacyHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                privacyHolder.iconView.setImageDrawable(null);
                privacyHolder.iconView.setVisibility(View.GONE);
            }

            if (setting.isDisabled()) {
                privacyHolder.rippleLayout.setAlpha(0.2f);
                privacyHolder.rippleLayout.setEnabled(false);
                privacyHolder.titleView.setEnabled(false);
            } else {
                privacyHolder.rippleLayout.setAlpha(1);
                privacyHolder.rippleLayout.setEnabled(true);
                privacyHolder.titleView.setEnabled(true);
            }
        } else if (holder instanceof TimestampHolder) {
            // Timestamp row: the icon is always visible, and the title is shown only when no
            // timestamp is chosen.
            TimestampHolder logoHolder = (TimestampHolder) holder;
            logoHolder.setting = this.setting;
            logoHolder.icon.setVisibility(View.VISIBLE);
            // If no context has been captured yet, the title falls back to a literal English
            // string instead of the string resource.
            if (context != null)
                logoHolder.title.setText(context.getResources().getString(R.string.setting_timestamp));
            else
                logoHolder.title.setText("Timestamp");
            final LogoManager logoManager = logoHolder.setting.getLogoController();

            // A cameraId of -1 means no timestamp is chosen, so the generic logo icon is shown.
            // Any other value indexes the manager's date items, and the size check means an
            // out-of-range id leaves logoDrawable unchanged.
            if (CameraConfig.cameraId > -1) {
                if (logoManager != null && logoManager.getDateItems() != null && logoManager.getDateItems().size() > CameraConfig.cameraId) {
                    logoDrawable = logoManager.getDateItems().get(CameraConfig.cameraId);
                }
                if(logoDrawable != null) {
                    // The colour filter is cleared before the drawable is displayed and sized from
                    // its text metrics.
                    logoDrawable.clearColorFilter();
                    logoHolder.icon.setImageDrawable(logoDrawable);
                    setSizeFromDrawable(logoHolder.icon, logoDrawable);
                }
                logoHolder.title.setVisibility(View.GONE);
            } else {
                logoHolder.icon.setImageResource(R.drawable.setting_logo_icon);
                logoHolder.title.setVisibility(View.VISIBLE);
            }
            // The callback is installed again on every bind and captures this holder and the
            // manager, so a choice in the logo list updates the row bound last.
            logoHolder.setting.setLogoCallback(new LogoAdapter.OnLogoSelectListener() {
                @Override
                public void onSelected(int position) {

                    // Position 0 is the "off" entry, so the other positions are offset by one. For
                    // example, choosing position 3 reads date item 2 and stores cameraId 2.
                    if (position == 0) { //disable logo case
                        CameraConfig.smileShutter = false;
                        CameraConfig.cameraId = -1;
                        logoHolder.icon.setImageResource(R.drawable.setting_logo_icon);
                        logoHolder.title.setVisibility(View.VISIBLE);
                        setSizeFromResource(logoHolder.icon, R.drawable.setting_logo_icon);
                    } else {
                        // set logo select case
                        CameraConfig.smileShutter = true;
                        // The manager's drawable is not reused; a new DATE-style drawable is built
                        // from its text with a 0.3 argument, and the icon is then sized to that
                        // new drawable.
                        if (logoManager != null && logoManager.getDateItems() != null && logoManager.getDateItems().size() > position - 1) {
                            LogoRenderer logoRenderer = logoManager.getDateItems().get(position - 1);
                            if (logoRenderer != null) {
                                logoDrawable = new ThumbnailOption(context).
                                        createDrawable(logoRenderer.getText(), ThumbnailOption.WatermarkStyle.DATE, 0.3f);
                                if(logoDrawable != null) {
                                    logoDrawable.clearColorFilter();
                                    logoHolder.icon.setImageDrawable(logoDrawable);
                                    setSizeFromDrawable(logoHolder.icon, logoDrawable);
                                }
                            }

                        }
                        // The stored id uses the same minus-one offset as the lookup above, so the
                        // next bind reads the same date item.
                        CameraConfig.cameraId = position - 1;
                        logoHolder.title.setVisibility(View.GONE);
                    }
                    // In both branches the preferences are saved and then the logo list is hidden
                    // through the setting.
                    if (logoManager != null)
                        logoManager.savePreferences();
                    logoHolder.setting.hideLogoList();
                }
            });
        } else if (holder instanceof VersionHolder) {
            VersionHolder versionHolder = (VersionHolder) holder;
            // The version row writes a fixed string and reads no fields of the setting.
            versionHolder.versionText.setText("1.0");
        }
    }

    /**
     * This must pick the holder that matches the layout getLayoutRes picks, because each holder
     * looks up view ids found only in its own layout. A null setting or unknown type falls back to
     * ToggleHolder on the default layout.
     */
    @Override
    public ItemViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (setting != null) {
            switch (setting.getType()) {
                case 1:
                case 2:
                    return new ToggleHolder(LayoutInflater.from(parent.getContext())
                            .inflate(getLayoutRes(), parent, false), adapter);
                case 3:
                    return new PrivacyHolder(LayoutInflater.from(parent.getContext())
                            .inflate(getLayoutRes(), parent, false), adapter);
                case 4:
                    return new TimestampHolder(LayoutInflater.from(parent.getContext())
                            .inflate(getLayoutRes(), parent, false), adapter);
                case 5:
                    return new VersionHolder(LayoutInflater.from(parent.getContext())
                            .inflate(getLayoutRes(), parent, false), adapter);
            }
        }

        return new ToggleHolder(LayoutInflater.from(parent.getContext())
                .inflate(getLayoutRes(), parent, false), adapter);
    }

    /**
     * Holder for types 1 and 2 and for the fallback case. Its setting field is replaced on every
     * bind.
     */
    public class ToggleHolder extends ItemViewHolder {

        private TextView titleView;
        private TextView subtitleView;
        private ImageView iconView;
        private SwitchButton switchView;
        private FragmentSetting.SettingItem setting = null;
        private ConstraintLayout container;
        private RippleConstraintLayout rippleLayout;
        private CheckBox checkBox;

        public ToggleHolder(View view, ItemAdapter adapter) {
            super(view, adapter);

            container = (ConstraintLayout) itemView.findViewById(R.id.container);
            rippleLayout = (RippleConstraintLayout) itemView.findViewById(R.id.containerLayout);
            rippleLayout.setRippleDelayClick(false);
            rippleLayout.setRippleColor(0x903C3C3C);
            titleView = (TextView) itemView.findViewById(R.id.titleView);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitleView);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            switchView = (SwitchButton) itemView.findViewById(R.id.toggleSwitch);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkboxView);

            titleView.setTypeface(FontLoader.getRegular(view.getContext()));
            subtitleView.setTypeface(FontLoader.getRegular(view.getContext()));

            // The switch and checkbox are disabled, so every state change goes through the row
            // click handler below.
            switchView.setEnabled(false);
            checkBox.setEnabled(false);

            rippleLayout.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View view) {
                    // onActionClick runs on every tap, whatever the row type, before any value is
                    // applied.
                    if (setting != null) setting.onActionClick();

                    // The checkbox is not flipped before the call; its current state goes to
                    // applyValue, and whatever the setting returns is shown, so the setting
                    // decides the final state.
                    if (checkBox != null && checkBox.getVisibility() == View.VISIBLE && setting != null) {
                        boolean result = setting.applyValue(checkBox.isChecked());
                        checkBox.setChecked(result);
                    }

                    if (switchView != null && switchView.getVisibility() == View.VISIBLE) {
                        // The switch flips only if applyToggle reports a change. For example, an
                        // off switch sends true and stays off if the setting returns false. With
                        // no setting bound, it flips unconditionally.
                        boolean selected = !switchView.isChecked();
                        if (setting != null) {
                            boolean isChanged = setting.applyToggle(selected);
                            if (isChanged) switchView.setChecked(selected);
                        } else {
                            switchView.setChecked(selected);
                        }
                    }
                }
            });

            DisplayHelper configHelper = LayoutHelper.getInstance2(view.getContext());
            configHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.setting_item_title_text_size, titleView);
            configHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.setting_item_subtitle_text_size, subtitleView);
            // On scaled displays the row height, the icon's top padding, the row's left padding
            // and the checkbox's right padding come from converted dimensions.
            if(configHelper.isScaled()){
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                layoutParams.height = (int) configHelper.convertDimenToPx(R.dimen.setting_item_height);
                container.setLayoutParams(layoutParams);

                iconView.setPadding(
                        iconView.getPaddingLeft(),
                        (int) configHelper.convertDimenToPx(R.dimen.setting_item_padding),
                        iconView.getPaddingRight(),
                        iconView.getPaddingBottom());

                rippleLayout.setPadding(
                        (int) configHelper.convertDimenToPx(R.dimen.setting_item_title_margin),
                        rippleLayout.getPaddingTop(),
                        rippleLayout.getPaddingRight(),
                        rippleLayout.getPaddingBottom());

                checkBox.setPadding(
                        checkBox.getPaddingLeft(),
                        checkBox.getPaddingTop(),
                        (int) configHelper.convertDimenToPx(R.dimen.setting_item_icon_margin),
                        checkBox.getPaddingBottom());
            }
        }
    }

    /**
     * Holder for type 3 rows. It is laid out like ToggleHolder, but has an accept or withdraw
     * action text in place of a switch or checkbox.
     */
    public class PrivacyHolder extends ItemViewHolder {

        private TextView titleView;
        private TextView subtitleView;
        private ImageView iconView;
        private FragmentSetting.SettingItem setting = null;
        private ConstraintLayout container;
        private RippleConstraintLayout rippleLayout;
        private ScaleTextView actionText;

        public PrivacyHolder(View view, ItemAdapter adapter) {
            super(view, adapter);

            container = (ConstraintLayout) itemView.findViewById(R.id.container);
            rippleLayout = (RippleConstraintLayout) itemView.findViewById(R.id.containerLayout);
            rippleLayout.setRippleColor(0x903C3C3C);
            titleView = (TextView) itemView.findViewById(R.id.titleView);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitleView);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            actionText = (ScaleTextView) itemView.findViewById(R.id.actionText);
            actionText.setTypeface(FontLoader.getRegular(view.getContext()));

            // The first label comes from whether consent is supported; taps on the action later
            // recompute it from whether consent is needed.
            updateConsentState(EuConsent.isConsentSupported(view.getContext()));

            titleView.setTypeface(FontLoader.getRegular(view.getContext()));
            subtitleView.setTypeface(FontLoader.getRegular(view.getContext()));

            rippleLayout.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View view) {
                    // Tapping the row body only forwards the action click; the consent text gets
                    // its own listener at bind time.
                    if (setting != null) setting.onActionClick();
                }
            });

            DisplayHelper configHelper = LayoutHelper.getInstance2(view.getContext());
            configHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.setting_item_title_text_size, titleView);
            configHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.setting_item_subtitle_text_size, subtitleView);
            if(configHelper.isScaled()){
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                layoutParams.height = (int) configHelper.convertDimenToPx(R.dimen.setting_item_height);
                container.setLayoutParams(layoutParams);

                iconView.setPadding(
                        iconView.getPaddingLeft(),
                        (int) configHelper.convertDimenToPx(R.dimen.setting_item_padding),
                        iconView.getPaddingRight(),
                        iconView.getPaddingBottom());

                rippleLayout.setPadding(
                        (int) configHelper.convertDimenToPx(R.dimen.setting_item_title_margin),
                        rippleLayout.getPaddingTop(),
                        rippleLayout.getPaddingRight(),
                        rippleLayout.getPaddingBottom());
            }
        }

        /**
         * false shows the accept label in the primary colour at full opacity, and true shows the
         * withdraw label in grey at 30% opacity.
         */
        private void updateConsentState(boolean isPrivacyNeeded){
            actionText.setText(!isPrivacyNeeded ? R.string.eugdpr_accept : R.string.eugdpr_withdraw);
            actionText.setTextColor(!isPrivacyNeeded ?CameraConfig.primaryColor:Color.parseColor("#757575"));
            actionText.setAlpha(!isPrivacyNeeded ?1.0f:0.3f);
        }
    }

    /**
     * Holder for type 4 rows. A tap anywhere on the container asks the setting to open the logo
     * list.
     */
    public class TimestampHolder extends ItemViewHolder {

        private FragmentSetting.SettingItem setting = null;
        private TextView title;
        private ImageView icon;
        private ConstraintLayout container;
        /**
         * Icon and title shrink to 80% on press and return to full size on release or cancel.
         * Returning false lets the click listener still receive the tap.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (icon != null) {
                            icon.setScaleX(1.0f);
                            icon.setScaleY(1.0f);
                        }

                        if (title != null) {
                            title.setScaleX(1.0f);
                            title.setScaleY(1.0f);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (icon != null) {
                            icon.setScaleX(0.8f);
                            icon.setScaleY(0.8f);
                        }

                        if (title != null) {
                            title.setScaleX(0.8f);
                            title.setScaleY(0.8f);
                        }
                        break;
                }
                return false;
            }
        };
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setting != null) {
                    setting.showLogoList(1);
                }
            }
        };

        public TimestampHolder(View view, ItemAdapter adapter) {
            super(view, adapter);
            container = (ConstraintLayout) itemView.findViewById(R.id.container);
            icon = (ImageView) itemView.findViewById(R.id.icon_image);
            title = (TextView) itemView.findViewById(R.id.tv_date);

            DisplayHelper configHelper = LayoutHelper.getInstance2(view.getContext());
            // scaled screens take the size from the display helper
            float titleTextSize = configHelper.getScaleRatio() < 1.0f
                    ? configHelper.convertDimenToPx(R.dimen.setting_item_icon_size)
                    : view.getResources().getDimension(R.dimen.setting_item_icon_size);

            title.setTypeface(FontLoader.getCondensed(view.getContext()));
            // The size is set in raw pixels because both sources above already yield a pixel
            // value.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            container.setOnTouchListener(touchListener);
            container.setOnClickListener(clickListener);

            // On scaled displays the row height and an equal icon margin on all four sides come
            // from converted dimensions.
            if(configHelper.isScaled()){
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                layoutParams.height = (int) configHelper.convertDimenToPx(R.dimen.setting_item_height);
                container.setLayoutParams(layoutParams);
                int padding = (int) configHelper.convertDimenToPx(R.dimen.setting_item_icon_padding);
                ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
                imageParams.setMargins(padding, padding, padding, padding);
                icon.setLayoutParams(imageParams);
            }
        }
    }

    /**
     * Holder for type 5 rows; both its texts use the item title text size.
     */
    public class VersionHolder extends ItemViewHolder {
        private TextView nameText;
        private TextView versionText;

        public VersionHolder(View view, ItemAdapter adapter) {
            super(view, adapter);
            nameText = (TextView) itemView.findViewById(R.id.nameText);
            versionText = (TextView) itemView.findViewById(R.id.versionText);

            nameText.setTypeface(FontLoader.getRegular(view.getContext()));
            versionText.setTypeface(FontLoader.getRegular(view.getContext()));
            DisplayHelper configHelper = LayoutHelper.getInstance2(view.getContext());
            configHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.setting_item_title_text_size, nameText);
            configHelper.setTextTypeface(FontLoader.getRegular(view.getContext()), R.dimen.setting_item_title_text_size, versionText);
        }
    }
}
