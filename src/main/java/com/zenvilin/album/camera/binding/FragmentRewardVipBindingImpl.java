/*
 * Wires the reward screen's views to a CameraItemPresenter purely through clicks: four views get
 * listeners that call presenter methods, and no text or state is bound. The constructor maps the
 * views, builds four PositionClickListener objects with ids 1 to 4, and calls invalidateAll. That
 * sets flag 0x2, whose pass attaches the listeners once. Setting a presenter only sets flag 0x1,
 * which executeBindings never acts on, because onItemClick reads mPresenter at tap time.
 */
package com.zenvilin.album.camera.binding;

import com.zenvilin.album.camera.R;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FragmentRewardVipBindingImpl extends FragmentRewardVipBinding implements com.zenvilin.album.camera.click.PositionClickListener.ItemClickCallback {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps layout view ids to slots 4 to 16 of the bindings array; slots 0 to 3 hold the root,
        // mobileCircleView, mSkipButton and mConfirmButton, whose tags the constructor clears.
        sViewsWithIds.put(R.id.iv_vip_membership, 4);
        sViewsWithIds.put(R.id.ll_vip, 5);
        sViewsWithIds.put(R.id.tv_msg_1, 6);
        sViewsWithIds.put(R.id.tv_msg_2, 7);
        sViewsWithIds.put(R.id.tv_msg_3, 8);
        sViewsWithIds.put(R.id.tv_msg_4, 9);
        sViewsWithIds.put(R.id.back_bottom, 10);
        sViewsWithIds.put(R.id.tv_subscribe_desc, 11);
        sViewsWithIds.put(R.id.cv_vip, 12);
        sViewsWithIds.put(R.id.is_vip, 13);
        sViewsWithIds.put(R.id.layout_progress, 14);
        sViewsWithIds.put(R.id.loading, 15);
        sViewsWithIds.put(R.id.frame_restart, 16);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final androidx.appcompat.widget.AppCompatImageView mobileCircleView;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public FragmentRewardVipBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // The 17 is the bindings array size, slots 0 to 16.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private FragmentRewardVipBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // The 0 means no observed fields, which is why onFieldChange always returns false; the
        // view arguments must keep the parent constructor's parameter order.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[10]
            , (com.zenvilin.base.ui.ScaleTextView) bindings[2]
            , (com.zenvilin.base.ui.ScaleTextView) bindings[3]
            , (androidx.cardview.widget.CardView) bindings[12]
            , (android.widget.FrameLayout) bindings[16]
            , (com.smarteist.autoimageslider.SliderView) bindings[13]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[14]
            , (androidx.cardview.widget.CardView) bindings[5]
            , (com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress) bindings[15]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (android.widget.TextView) bindings[11]
            );
        this.mSkipButton.setTag(null);
        this.mConfirmButton.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mobileCircleView = (androidx.appcompat.widget.AppCompatImageView) bindings[1];
        this.mobileCircleView.setTag(null);
        // Listener ids set the dispatch in onItemClick: 1 goes on the root, 2 on mobileCircleView,
        // 3 on mSkipButton and 4 on mConfirmButton.
        setRootTag(root);
        // listeners
        mCallback4 = new com.zenvilin.album.camera.click.PositionClickListener(this, 4);
        mCallback2 = new com.zenvilin.album.camera.click.PositionClickListener(this, 2);
        mCallback3 = new com.zenvilin.album.camera.click.PositionClickListener(this, 3);
        mCallback1 = new com.zenvilin.album.camera.click.PositionClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x2, the only bit executeBindings acts on, so each full invalidation
                // reattaches all four listeners.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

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
     * Only variable id 1 is known and goes to setPresenter; any other id returns false and changes
     * nothing.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setPresenter((com.zenvilin.album.camera.event.CameraItemPresenter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPresenter(@Nullable com.zenvilin.album.camera.event.CameraItemPresenter Presenter) {
        this.mPresenter = Presenter;
        synchronized(this) {
            // Bit 0x1 does not meet the 0x2 check, so the rebind this triggers changes no view; a
            // new presenter takes effect at the next tap.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * No LiveData or observable field is registered here, so no field change can need a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Worked case: after the constructor flags are 0x2 and 0x2 & 0x2 attaches the listeners;
        // after setPresenter alone they are 0x1 and 0x1 & 0x2 = 0, so nothing runs.
        if ((dirtyFlags & 0x2L) != 0) {
            this.mSkipButton.setOnClickListener(mCallback3);
            this.mConfirmButton.setOnClickListener(mCallback4);
            this.mboundView0.setOnClickListener(mCallback1);
            this.mobileCircleView.setOnClickListener(mCallback2);
        }
    }
    /**
     * Dispatch by listener id: 4 from mConfirmButton calls onSubscribeClick, 2 from
     * mobileCircleView onCloseClick, 3 from mSkipButton onRewardClick, 1 from the root
     * onEmptyClick. A tap with no presenter set does nothing, and other ids fall through without a
     * default branch.
     */
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 4: {
                // localize variables for thread safety
                // presenter
                com.zenvilin.album.camera.event.CameraItemPresenter presenter = mPresenter;
                // presenter != null
                boolean presenterJavaLangObjectNull = false;

                presenterJavaLangObjectNull = (presenter) != (null);
                if (presenterJavaLangObjectNull) {
                    presenter.onSubscribeClick();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // presenter
                com.zenvilin.album.camera.event.CameraItemPresenter presenter = mPresenter;
                // presenter != null
                boolean presenterJavaLangObjectNull = false;

                presenterJavaLangObjectNull = (presenter) != (null);
                if (presenterJavaLangObjectNull) {
                    presenter.onCloseClick();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // presenter
                com.zenvilin.album.camera.event.CameraItemPresenter presenter = mPresenter;
                // presenter != null
                boolean presenterJavaLangObjectNull = false;

                presenterJavaLangObjectNull = (presenter) != (null);
                if (presenterJavaLangObjectNull) {
                    presenter.onRewardClick();
                }
                break;
            }
            case 1: {
                // localize variables for thread safety
                // presenter
                com.zenvilin.album.camera.event.CameraItemPresenter presenter = mPresenter;
                // presenter != null
                boolean presenterJavaLangObjectNull = false;

                presenterJavaLangObjectNull = (presenter) != (null);
                if (presenterJavaLangObjectNull) {
                    presenter.onEmptyClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): presenter
        flag 1 (0x2L): null
    flag mapping end*/
}
