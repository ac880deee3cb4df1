/*
 * Binds the home screen layout to a HomeViewModel, showing its title and subtitle LiveData text in
 * two text views and sending taps on ten views to view model actions. Setters, LiveData change
 * callbacks and invalidateAll each set bits in mDirtyFlags and ask for a rebind. executeBindings
 * later takes and clears those bits under the instance lock and redoes only the parts they cover.
 * Click listeners are built once in the constructor and attached on the first full pass. Each
 * listener carries a numeric id that onItemClick switches on, reading the current view model at
 * tap time.
 */
package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class FragmentHomeUiBindingImpl extends FragmentHomeUiBinding implements com.zenvilin.album.camera.click.PositionClickListener.ItemClickCallback {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps layout view ids to slots of the bindings array that mapBindings fills, covering
        // slots 13 to 38; slots 0 to 12 are the root and the twelve views whose tags the
        // constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.main_scroll_view, 13);
        sViewsWithIds.put(R.id.main_layout, 14);
        sViewsWithIds.put(R.id.iv_curation, 15);
        sViewsWithIds.put(R.id.tv_curation_sub_title, 16);
        sViewsWithIds.put(R.id.tv_curation_title, 17);
        sViewsWithIds.put(R.id.btn_curation, 18);
        sViewsWithIds.put(R.id.layout_main_button, 19);
        sViewsWithIds.put(R.id.vi_line, 20);
        sViewsWithIds.put(R.id.layout_collection, 21);
        sViewsWithIds.put(R.id.tv_collection_title, 22);
        sViewsWithIds.put(R.id.tv_collection_sub_title, 23);
        sViewsWithIds.put(R.id.rv_collection, 24);
        sViewsWithIds.put(R.id.indicator, 25);
        sViewsWithIds.put(R.id.layout_like_filter, 26);
        sViewsWithIds.put(R.id.tv_filter_title, 27);
        sViewsWithIds.put(R.id.tv_filter_sub_title, 28);
        sViewsWithIds.put(R.id.rv_like_filter, 29);
        sViewsWithIds.put(R.id.layout_features, 30);
        sViewsWithIds.put(R.id.tv_features_title, 31);
        sViewsWithIds.put(R.id.tv_features_sub_title, 32);
        sViewsWithIds.put(R.id.rv_features, 33);
        sViewsWithIds.put(R.id.layout_family, 34);
        sViewsWithIds.put(R.id.tv_family_title, 35);
        sViewsWithIds.put(R.id.tv_family_sub_title, 36);
        sViewsWithIds.put(R.id.rv_family, 37);
        sViewsWithIds.put(R.id.ly_download, 38);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback9;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback10;
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    /**
     * Called through onFieldChange when the title LiveData registered in slot 0 emits; returning
     * true tells the caller the binding needs a rebind, false means the change is ignored.
     */
    private boolean onChangeHomeTitle(androidx.lifecycle.LiveData<java.lang.String> inHomeTitle, int fieldId) {
        // field id 0 means any property changed
        if (fieldId == 0) {
            synchronized(this) {
                // Bit 0x1 falls inside the 0xd mask but not the 0xe mask, so the next pass redoes
                // only the title text.
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else {
            return false;
        }

    }
    /**
     * Same as onChangeHomeTitle but for the subtitle LiveData in slot 1, setting bit 0x2 so only
     * the subtitle text is redone.
     */
    private boolean onChangeHomeSubtitle(androidx.lifecycle.LiveData<java.lang.String> inHomeSubtitle, int fieldId) {
        // field id 0 means any property changed
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * mapBindings walks the inflated tree into a 39-slot array (indices 0 to 38), placing views
     * listed in sViewsWithIds at their mapped slots; the private constructor then casts each slot
     * to its view type.
     */
    public FragmentHomeUiBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 39, sIncludes, sViewsWithIds));
    }
    private FragmentHomeUiBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // The 2 is the count of observed fields, matching the LiveData slots 0 (title) and 1
        // (subtitle) used by updateLiveDataRegistration and onFieldChange; the view arguments must
        // keep the parent constructor's parameter order, so reordering them would cast a slot to
        // the wrong field.
        super(bindingComponent, root, 2
            , (com.zenvilin.base.ui.ScaleImageView) bindings[8]
            , (com.zenvilin.base.ui.ScaleImageView) bindings[6]
            , (com.zenvilin.base.ui.ScaleTextView) bindings[18]
            , (com.zenvilin.base.ui.ScaleImageView) bindings[4]
            , (com.zenvilin.base.ui.ScaleImageView) bindings[2]
            , (com.zenvilin.base.ui.ScaleImageView) bindings[1]
            , (com.zenvilin.album.camera.home.CircleIndicator) bindings[25]
            , (com.zenvilin.base.ui.ScaleImageView) bindings[12]
            , (com.zenvilin.base.ui.LoadingImagesView) bindings[15]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[21]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[34]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[30]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[26]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[19]
            , (android.widget.FrameLayout) bindings[38]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[14]
            , (com.zenvilin.album.camera.home.HomeScrollView) bindings[13]
            , (androidx.recyclerview.widget.RecyclerView) bindings[24]
            , (androidx.recyclerview.widget.RecyclerView) bindings[37]
            , (androidx.recyclerview.widget.RecyclerView) bindings[33]
            , (androidx.recyclerview.widget.RecyclerView) bindings[29]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[23]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[22]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[17]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[36]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[35]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[32]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[31]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[28]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[27]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (android.view.View) bindings[20]
            );
        // Clears the tag each mapped view carried, including the root ConstraintLayout at slot 0,
        // before setRootTag ties the root view to this binding.
        this.footerText.setTag(null);
        this.logoImage.setTag(null);
        this.bannerImage.setTag(null);
        this.shareButton.setTag(null);
        this.favoriteButton.setTag(null);
        this.moreButton.setTag(null);
        this.closeButton.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.hintText.setTag(null);
        this.captionText.setTag(null);
        this.timeText.setTag(null);
        this.dateText.setTag(null);
        this.unitText.setTag(null);
        // After the tags are handled, one PositionClickListener is built per clickable view, each
        // given this binding as callback and an id from 1 to 10 that onItemClick switches on.
        setRootTag(root);
        // listeners
        mCallback9 = new com.zenvilin.album.camera.click.PositionClickListener(this, 9);
        mCallback4 = new com.zenvilin.album.camera.click.PositionClickListener(this, 4);
        mCallback10 = new com.zenvilin.album.camera.click.PositionClickListener(this, 10);
        mCallback7 = new com.zenvilin.album.camera.click.PositionClickListener(this, 7);
        mCallback3 = new com.zenvilin.album.camera.click.PositionClickListener(this, 3);
        mCallback6 = new com.zenvilin.album.camera.click.PositionClickListener(this, 6);
        mCallback2 = new com.zenvilin.album.camera.click.PositionClickListener(this, 2);
        mCallback8 = new com.zenvilin.album.camera.click.PositionClickListener(this, 8);
        mCallback5 = new com.zenvilin.album.camera.click.PositionClickListener(this, 5);
        mCallback1 = new com.zenvilin.album.camera.click.PositionClickListener(this, 1);
        // Replaces the all-ones initial value of mDirtyFlags with 0x8 and schedules the first
        // pass, which attaches every listener and, because 0x8 lies in both text masks, reads both
        // texts.
        invalidateAll();
    }

    /**
     * Assigns rather than ORs, dropping other pending bits; nothing is lost because 0x8 alone is
     * inside the listener check and both text masks 0xd and 0xe.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    /**
     * True while any dirty bit is set, for example from setHomeState until executeBindings has run
     * and cleared the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only variable id 1 is known here and it goes to setHomeState; any other id returns false and
     * changes nothing, while a non-HomeViewModel object for id 1 fails the cast with
     * ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setHomeState((com.zenvilin.album.camera.home.HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * A null view model is accepted; the next pass then passes null to both
     * updateLiveDataRegistration calls and sets both texts to null.
     */
    @Override
    public void setHomeState(@Nullable com.zenvilin.album.camera.home.HomeViewModel HomeState) {
        this.homeState = HomeState;
        synchronized(this) {
            // Bit 0x4 is in both 0xd and 0xe, so a new view model re-reads and re-registers both
            // LiveData values, while listeners stay as they are since 0x8 is not set.
            mDirtyFlags |= 0x4L;
        }
        // Reports property id 1 to observers of this binding before the rebind is requested.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * localFieldId is the slot given to updateLiveDataRegistration, 0 for the title and 1 for the
     * subtitle; any other slot returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHomeTitle((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeHomeSubtitle((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the flags in one locked step means a change arriving during this
        // pass sets fresh bits for the next pass instead of being wiped.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A local copy keeps the whole pass on one view model even if setHomeState runs meanwhile.
        com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
        java.lang.String homeTitleGetValue = null;
        java.lang.String homeSubtitleGetValue = null;

        // 0xf covers all four flags; for example a full invalidation gives 0x8, and 0x8 & 0xd =
        // 0x8 and 0x8 & 0xe = 0x8, so both texts are read.
        if ((dirtyFlags & 0xfL) != 0) {
            if ((dirtyFlags & 0xdL) != 0) {
                androidx.lifecycle.LiveData<java.lang.String> homeTitle = null;
                if (homeState != null) {
                    // read homeState.title
                    homeTitle = homeState.getTitleText();
                }
                // Re-registering slot 0 on every title pass makes observation follow a swapped
                // view model or title LiveData.
                updateLiveDataRegistration(0, homeTitle);

                // A null LiveData or a null value leaves homeTitleGetValue null, which clears
                // timeText below.
                if (homeTitle != null) {
                    // read homeState.title.value
                    homeTitleGetValue = homeTitle.getValue();
                }
            }
            if ((dirtyFlags & 0xeL) != 0) {
                androidx.lifecycle.LiveData<java.lang.String> homeSubtitle = null;
                if (homeState != null) {
                    // read homeState.subtitle
                    homeSubtitle = homeState.getSubtitleText();
                }
                // Slot 1 is re-registered the same way so subtitle changes keep reaching
                // onChangeHomeSubtitle.
                updateLiveDataRegistration(1, homeSubtitle);

                if (homeSubtitle != null) {
                    // read homeState.subtitle.value
                    homeSubtitleGetValue = homeSubtitle.getValue();
                }
            }
        }
        // Listeners are attached only on a full invalidation. They read homeState at click time,
        // so a later state change needs no reattachment.
        if ((dirtyFlags & 0x8L) != 0) {
            this.footerText.setOnClickListener(mCallback3);
            this.logoImage.setOnClickListener(mCallback8);
            this.bannerImage.setOnClickListener(mCallback6);
            this.shareButton.setOnClickListener(mCallback4);
            this.favoriteButton.setOnClickListener(mCallback2);
            this.moreButton.setOnClickListener(mCallback1);
            this.closeButton.setOnClickListener(mCallback10);
            this.captionText.setOnClickListener(mCallback7);
            this.hintText.setOnClickListener(mCallback9);
            this.unitText.setOnClickListener(mCallback5);
        }
        // Worked case: a title change alone leaves dirtyFlags at 0x1, so 0x1 & 0xd = 0x1 updates
        // timeText while 0x1 & 0xe = 0 leaves dateText untouched.
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.timeText, homeTitleGetValue);
        }
        // TextViewBindingAdapter.setText leaves the view alone when the new text equals the
        // current one.
        if ((dirtyFlags & 0xeL) != 0) {
            TextViewBindingAdapter.setText(this.dateText, homeSubtitleGetValue);
        }
    }
    /**
     * Ids come from the listeners attached in executeBindings: 1 moreButton retry, 2
     * favoriteButton and 3 footerText dismiss, 4 shareButton and 5 unitText settings, 6
     * bannerImage and 7 captionText search, 8 logoImage and 9 hintText share, 10 closeButton
     * refresh. The tapped view is not used, and a tap made while no view model is set does
     * nothing.
     */
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onRetryClicked();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onDismissClicked();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onDismissClicked();
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onSettingsClicked();
                }
                break;
            }
            case 5: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onSettingsClicked();
                }
                break;
            }
            case 6: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onSearchClicked();
                }
                break;
            }
            case 7: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onSearchClicked();
                }
                break;
            }
            case 8: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onShareClicked();
                }
                break;
            }
            case 9: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onShareClicked();
                }
                break;
            }
            case 10: {
                // localize variables for thread safety
                // homeState
                com.zenvilin.album.camera.home.HomeViewModel homeState = this.homeState;
                // homeState != null
                boolean homeStateJavaLangObjectNull = false;

                homeStateJavaLangObjectNull = (homeState) != (null);
                if (homeStateJavaLangObjectNull) {
                    homeState.onRefreshClicked();
                }
                break;
            }
            // Ids outside 1 to 10 are ignored.
            default:
                break;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): homeState.title
        flag 1 (0x2L): homeState.subtitle
        flag 2 (0x4L): homeState
        flag 3 (0x8L): null
    flag mapping end*/
}
