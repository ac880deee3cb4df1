package com.zenvilin.base.ui.bottomsheet;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The base of the app's bottom sheets: a fragment shown as a modal sheet from the bottom of the
 * screen; subclasses give its view in onCreateView.
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {
}
