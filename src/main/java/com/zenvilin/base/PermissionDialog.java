/*
 * Builds a custom-layout alert with one line per denied permission and passes the dialog's
 * positive and negative results on to the caller's retry and cancel listeners. The layout, row
 * layout and font must be set before the view is built, since onCreatedView reads them when it
 * fills the list.
 */
package com.zenvilin.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvilin.base.ui.BaseAlertDialog;

/**
 * Lists the permissions that were denied, with a retry button (the positive one) and a cancel
 * button (the negative one).
 */
public class PermissionDialog extends BaseAlertDialog {

    /**
     * Stripped from the names shown, so android.permission.CAMERA appears as CAMERA; names without
     * it appear unchanged.
     */
    private static final String PREFIX = "android.permission.";

    private final String[] permissions;
    private int layoutRes = R.layout.dialog_permission;
    private int itemLayoutRes = R.layout.dialog_permission_item;
    private Typeface typeface;

    public PermissionDialog(Activity activity, String[] permissions, final View.OnClickListener retry,
                            final View.OnClickListener cancel) {
        super(activity);
        this.permissions = permissions;
        setDialogType(AlertType.CUSTOM);
        setOnDialogResult(new DialogResultListener() {
            @Override
            public void onResultPositive(BaseAlertDialog dialog) {
                // The listener receives the positive button view; retry and cancel are not checked
                // for null, so both must be given.
                retry.onClick(btn_posi);
            }

            @Override
            public void onResultNegative(BaseAlertDialog dialog) {
                cancel.onClick(btn_nega);
            }
        });
    }

    public void setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setItemLayout(int itemLayoutRes) {
        this.itemLayoutRes = itemLayoutRes;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setFont(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    protected int getChideLayoutRes() {
        return layoutRes;
    }

    @Override
    protected void onCreatedView() {
        ViewGroup list = findViewById(R.id.ly_permissions);
        if (list == null) {
            return;
        }
        for (String permission : permissions) {
            // Inflating without attaching gives the row the list's layout params; the row layout's
            // root must be a TextView or the cast fails.
            TextView item = (TextView) getLayoutInflater().inflate(itemLayoutRes, list, false);
            item.setText(permission.startsWith(PREFIX) ? permission.substring(PREFIX.length()) : permission);
            if (typeface != null) {
                item.setTypeface(typeface);
            }
            list.addView(item);
        }
    }
}
