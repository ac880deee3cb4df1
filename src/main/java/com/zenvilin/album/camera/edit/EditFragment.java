package com.zenvilin.album.camera.edit;

import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.base.ui.ScaleImageView;

/**
 * Base of the photo and video edit screens: the cancel and confirm buttons, the save state, and
 * the hooks run when an edit ends and when the screen is shown or hidden.
 */
public abstract class EditFragment extends NaturalFragment {

    /** SAVED: nothing to save; NEED_SAVE: an applied edit is not saved yet; EDIT: a tool is open. */
    public enum EditState { SAVED, NEED_SAVE, EDIT }

    protected ScaleImageView cancelButton;
    protected ScaleImageView confirmButton;
    /** Set once the screen has started to close, so no further action is taken. */
    protected boolean isFinishing;

    /** Ends the edit, keeping its result, and hides the screen. */
    protected void confirmEdit() {
        // onEditDone runs before the screen is hidden, so the edit is still in place when its
        // result is taken.
        onEditDone();
        hideFragment();
    }

    /** Ends the edit without a result: the screen is hidden, or removed when {@code remove}. */
    protected void cancelEdit(boolean remove) {
        // With remove the fragment is taken away; otherwise it stays attached, only hidden.
        if (remove) {
            detachFragment();
        } else {
            hideFragment();
        }
    }

    /** True while the edit screen is attached and not hidden. */
    protected boolean isEditing() {
        // A hidden fragment is still added, so both checks are needed.
        return isAdded() && !isHidden();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On every hide onEditHide runs before onFragmentHidden; showing has no edit hook.
        if (hidden) {
            onEditHide();
            onFragmentHidden();
        } else {
            onFragmentShown();
        }
    }

    /**
     * The hooks do nothing by default; subclasses override only those they need.
     */
    protected void onEditDone() {
    }

    protected void onEditHide() {
    }

    protected void onFragmentShown() {
    }

    protected void onFragmentHidden() {
    }
}
