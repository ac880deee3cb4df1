/*
 * Connects the dialog's three clickable views to a CameraItemPresenter through numbered click
 * callbacks. The constructor maps the inflated hierarchy into a 12-slot array, hands the located
 * views to DialogVipAdBinding, creates one PositionClickListener per key and marks everything
 * dirty; executeBindings later attaches those listeners. Dirty state lives in mDirtyFlags under
 * the object's lock: bit 0x1 records a new view model and bit 0x2 a full invalidation. Clicks read
 * mViewModel at the moment they happen, so swapping the presenter needs no listener rebinding.
 */
package com.zenvilin.album.camera.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.click.PositionClickListener;
import com.zenvilin.album.camera.event.CameraItemPresenter;
import com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress;
import com.zenvilin.base.ui.ScaleTextView;

public class DialogVipAdBindingImpl extends DialogVipAdBinding implements PositionClickListener.ItemClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    /**
     * Maps layout view ids to slots 4 to 11 of the bindings array. Slots 0 to 3 hold the root and
     * the three views that get click listeners.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    @NonNull
    private final ConstraintLayout mboundView0;

    @Nullable
    private final View.OnClickListener mCallback1;

    @Nullable
    private final View.OnClickListener mCallback2;

    @Nullable
    private final View.OnClickListener mCallback3;

    /**
     * View in slot 1, which has no entry in sViewsWithIds; its clicks go to key 1.
     */
    @NonNull
    private final View mboundView1;

    /**
     * Starts with all bits set, so hasPendingBindings reports true from construction until the
     * first executeBindings.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.backText, 4);
        sViewsWithIds.put(R.id.tvRefresh, 5);
        sViewsWithIds.put(R.id.tvRewardedAd, 6);
        sViewsWithIds.put(R.id.tvRenderingSize, 7);
        sViewsWithIds.put(R.id.tvRewardedHint, 8);
        sViewsWithIds.put(R.id.cvBottom, 9);
        sViewsWithIds.put(R.id.tvClose, 10);
        sViewsWithIds.put(R.id.flCamera, 11);
    }

    public DialogVipAdBindingImpl(@Nullable DataBindingComponent bindings, @NonNull View root) {
        this(
                bindings, root, ViewDataBinding.mapBindings(bindings, root, 12, sIncludes, sViewsWithIds));
    }

    private DialogVipAdBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Superclass fields are filled by slot number, not by id name, so renumbering
        // sViewsWithIds changes which view each field receives.
        super(bindingComponent, root, 0,
                (ConstraintLayout) bindings[4],
                (AppCompatImageView) bindings[2],
                (ScaleTextView) bindings[3],
                (FrameLayout) bindings[11],
                (ConstraintLayout) bindings[9],
                (ConstraintLayout) bindings[5],
                (CandyCircleProgress) bindings[10],
                (AppCompatTextView) bindings[6],
                (AppCompatTextView) bindings[7],
                (AppCompatTextView) bindings[8]);
        this.backImage.setTag(null);
        this.webText2Image.setTag(null);
        this.mboundView0 = ((ConstraintLayout) bindings[0]);
        this.mboundView0.setTag(null);
        this.mboundView1 = ((View) bindings[1]);
        this.mboundView1.setTag(null);
        // Stores this binding on the root view so it can be looked up from the view later, as
        // DataBindingUtil.getBinding does.
        setRootTag(root);
        // Keys 1 to 3 are the values onItemClick switches on. executeBindings wires 1 to
        // mboundView1, 2 to backImage and 3 to webText2Image.
        this.mCallback1 = new PositionClickListener(this, 1);
        this.mCallback2 = new PositionClickListener(this, 2);
        this.mCallback3 = new PositionClickListener(this, 3);
        // Sets bit 0x2 and schedules a rebind, which is the step that attaches the click
        // listeners.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including the initial all-ones value, means a bind is still due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assignment replaces any pending bits with the full-rebind bit 0x2. A pending 0x1 is
            // dropped, which loses nothing because executeBindings only tests 0x2.
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Id 1 is the viewModel variable, the same id passed to notifyPropertyChanged in
        // setViewModel. Any other id is refused with false.
        if (1 == variableId) {
            setViewModel((CameraItemPresenter) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (local field count 0), so no field change ever marks
        // the binding dirty.
        return false;
    }

    @Override
    public void setViewModel(@Nullable CameraItemPresenter ViewModel) {
        // The field is written outside the lock; only the dirty bit is guarded.
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of property 1 and schedules a rebind. The rebind changes no views,
        // because executeBindings does not test bit 0x1.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public final void onItemClick(int key, View sourceView) {
        // Example: tapping backImage fires key 2 and calls onCloseClick, and tapping webText2Image
        // fires key 3 and calls onRewardClick. Keys 1 and 2 lead to the same action. With no
        // presenter set, every click does nothing.
        switch(key) {
            case 1: {
                // localize variables for thread safety
                CameraItemPresenter viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onCloseClick();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                CameraItemPresenter viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onCloseClick();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                CameraItemPresenter viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onRewardClick();
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing the flags under the lock means bits set by calls made during
        // binding are kept for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Listeners are attached only on a full invalidation. A presenter change alone (0x1)
        // leaves them as they are, since they look up mViewModel on each click.
        if ((dirtyFlags & 0x2L) != 0) {

            this.backImage.setOnClickListener(mCallback2);
            this.webText2Image.setOnClickListener(mCallback3);
            this.mboundView1.setOnClickListener(mCallback1);
        }
    }
}
