/*
 * Base fragment that gives subclasses a runtime-permission flow, click gating tied to the
 * lifecycle, window-flag helpers and helpers that show, hide or remove the fragment. A subclass
 * calls checkPermissionAndRequest; missing permissions go into mNeedPermissionList and are
 * requested, and onRequestPermissionsResult then either sets ALL_GRANTED and calls
 * onAllGrantedPermissions or shows a PermissionDialog that can repeat the request with the saved
 * request code. The button flag is cleared in onCreate and onPause and set in onResume, so by
 * default clicks reach onClickView only while the fragment is resumed. backupKeepScreen and
 * restoreKeepScreen work as a pair through mRememberKeepScreen.
 */
package com.zenvilin.base.config;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenvilin.base.PermissionDialog;
import com.zenvilin.base.ui.RippleClickListener;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;

import java.util.ArrayList;

public class BaseFragment extends Fragment
        implements View.OnClickListener, RippleClickListener {
    /**
     * Set true in onViewCreated; this class never sets it back to false, so it stays true after
     * onDestroyView.
     */
    protected boolean mIsLayoutComplete;
    /**
     * Request code of the last result that contained a denial, reused when the dialog's first
     * listener requests again.
     */
    protected int mPermissionLastRequestCode;
    /**
     * Full permission names re-requested from the dialog, copied out of mNeedPermissionList.
     */
    protected String[] mPermissionsLast;
    /**
     * Permissions found not granted by the latest needPermissions call; emptied at the start of
     * each check and by checkPermissionOnly when something is missing.
     */
    protected ArrayList<String> mNeedPermissionList = new ArrayList<>();
    protected BaseFragment.PermissionState mPermissionState = BaseFragment.PermissionState.NORMAL;
    private PermissionDialog mDialogPermissionFail;
    private boolean mIsBtnEnabled = true;
    /**
     * Whether window flag 128 was set when backupKeepScreen ran, so restoreKeepScreen adds it back
     * only in that case.
     */
    private boolean mRememberKeepScreen = false;

    /**
     * Reached only from onRequestPermissionsResult when every result in the response is granted.
     */
    private void grantedRequestPermissions(int requestCode) {
        this.mPermissionState = BaseFragment.PermissionState.ALL_GRANTED;
        this.onAllGrantedPermissions(requestCode);
    }

    /**
     * Returns how many permissions have a checkSelfPermission result other than 0
     * (PERMISSION_GRANTED) and fills mNeedPermissionList with them. A null or empty array returns
     * -1 and leaves the list untouched, which callers treat the same as all granted. An activity
     * must be attached.
     */
    @TargetApi(23)
    private int needPermissions(String[] permissionList) {
        if (permissionList != null && permissionList.length != 0) {
            this.mNeedPermissionList.clear();

            for (String permission : permissionList) {
                if (this.getActivity().checkSelfPermission(permission) != 0) {
                    this.mNeedPermissionList.add(permission);
                    Logger.debug("needPermissions " + permission);
                }
            }

            return this.mNeedPermissionList.size();
        } else {
            return -1;
        }
    }

    /**
     * Copies mNeedPermissionList into an array and asks the host activity for it with requestCode,
     * or uses the fragment's own request when no activity is attached. Its only caller runs it
     * after needPermissions has returned a positive count.
     */
    @TargetApi(23)
    private void requestPermissions(int requestCode) {
        String[] permissionList = new String[this.mNeedPermissionList.size()];

        for (int i = 0; i < this.mNeedPermissionList.size(); ++i) {
            permissionList[i] = this.mNeedPermissionList.get(i);
        }

        if (this.getActivity() != null) {
            this.getActivity().requestPermissions(permissionList, requestCode);
        } else {
            this.requestPermissions(permissionList, requestCode);
        }
    }

    protected void addWindowFlags(int flag) {
        this.getActivity().getWindow().addFlags(flag);
    }

    /**
     * Expects short names such as CAMERA, as built by onRequestPermissionsResult. The dialog is
     * kept in mDialogPermissionFail so that either listener can dismiss it.
     */
    protected void alertPermission(final ArrayList<String> permissions) {
        this.mDialogPermissionFail = new PermissionDialog(this.getActivity(), permissions.toArray(new String[permissions.size()]), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first listener marks the flow FAIL and repeats the request with
                // mPermissionLastRequestCode, so the answer comes back through
                // onRequestPermissionsResult again.
                mPermissionState = BaseFragment.PermissionState.FAIL;
                // When the list has been emptied, for example by checkPermissionOnly, full names
                // are rebuilt from the short ones, so CAMERA becomes android.permission.CAMERA.
                // Otherwise the list from the last check is reused as it is.
                if (mNeedPermissionList.isEmpty()) {
                    for (int i = 0; i < permissions.size(); ++i) {
                        mNeedPermissionList.add("android.permission." + permissions.get(i));
                    }
                }

                mPermissionsLast = mNeedPermissionList.toArray(new String[permissions.size()]);
                if (mDialogPermissionFail != null) {
                    mDialogPermissionFail.dismiss();
                }

                // This is the Fragment's two-argument requestPermissions, not the private
                // one-argument overload above.
                requestPermissions(mPermissionsLast, mPermissionLastRequestCode);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second listener only resets the state to NORMAL and closes the dialog; it
                // makes no new request.
                mPermissionState = BaseFragment.PermissionState.NORMAL;
                if (mDialogPermissionFail != null) {
                    mDialogPermissionFail.dismiss();
                }

            }
        });
        this.mDialogPermissionFail.setFont(this.getMainFont());
        this.mDialogPermissionFail.show();
    }

    /**
     * Records whether flag 128 is set and then clears it. A second call before restoreKeepScreen
     * finds the flag already cleared and overwrites the record with false.
     */
    protected void backupKeepScreen() {
        this.mRememberKeepScreen = this.isSetWindowFlags(128);
        if (this.mRememberKeepScreen) {
            this.clearWindowFlags(128);
        }

    }

    /**
     * Below API 23 (M), permissions are granted at install, so the result is ALL_GRANTED at once.
     * On M and later, a positive missing count starts a request and returns NORMAL, and the caller
     * then waits for onAllGrantedPermissions. A count of 0 or -1 returns ALL_GRANTED directly, and
     * onAllGrantedPermissions is not called in that case.
     */
    protected BaseFragment.PermissionState checkPermissionAndRequest(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int needCount = this.needPermissions(permissions);
            if (needCount > 0) {
                Logger.debug("NEED PER?");
                this.mPermissionState = BaseFragment.PermissionState.NORMAL;
                this.requestPermissions(requestCode);
            } else {
                this.mPermissionState = BaseFragment.PermissionState.ALL_GRANTED;
            }
        } else {
            this.mPermissionState = BaseFragment.PermissionState.ALL_GRANTED;
        }

        return this.mPermissionState;
    }

    /**
     * Checks without requesting. The missing list is emptied on failure, so a later retry from the
     * dialog rebuilds the names from its own input.
     */
    protected boolean checkPermissionOnly(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.needPermissions(permissions) > 0) {
            this.mNeedPermissionList.clear();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when no activity is attached or the availability check returns 0 (SUCCESS). Any
     * other code returns false; a user-resolvable error is only logged, while any other error also
     * finishes the host activity.
     */
    public boolean checkPlayServices() {
        if (this.getActivity() == null) {
            return true;
        }
        GoogleApiAvailability _apiAvail = GoogleApiAvailability.getInstance();
        int _resultCode = _apiAvail.isGooglePlayServicesAvailable(this.getActivity());
        if (_resultCode != 0) {
            if (_apiAvail.isUserResolvableError(_resultCode)) {
                Logger.debug("This device is google play services is not supported.2");
            } else {
                Logger.debug("This device is google play services is not supported.");
                this.getActivity().finish();
            }

            return false;
        } else {
            Logger.debug("This device is supported google play services : " + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            return true;
        }
    }

    protected void clearWindowFlags(int flag) {
        this.getActivity().getWindow().clearFlags(flag);
    }

    /**
     * Removes this fragment through the manager it was added with, which is the parent's child
     * manager when nested. The commit is asynchronous and allowed after state save, and any
     * exception is printed and swallowed.
     */
    public void detachChildFragment() {
        if (this.getFragmentManager() != null) {
            try {
                this.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does the same removal through the activity's support manager, for fragments added directly
     * to the activity.
     */
    public void detachFragment() {
        if (this.getActivity() != null && this.getActivity().getSupportFragmentManager() != null) {
            try {
                this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    protected Typeface getMainFont() {
        return FontLoader.getRegular(this.getContext());
    }

    /**
     * Uses commitNow, so the hide is applied before the method returns, unlike the asynchronous
     * commits in the detach methods.
     */
    public void hideChildFragment() {
        if (this.getFragmentManager() != null) {
            try {
                this.getFragmentManager().beginTransaction().hide(this).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void hideFragment() {
        if (this.getActivity() != null && this.getActivity().getSupportFragmentManager() != null) {
            try {
                this.getActivity().getSupportFragmentManager().beginTransaction().hide(this).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    protected boolean isButtonEnabled() {
        return this.mIsBtnEnabled;
    }

    /**
     * True if any bit of flag is set, so a mask with several bits counts as set when only part of
     * it matches.
     */
    protected boolean isSetWindowFlags(int flag) {
        return (this.getActivity().getWindow().getAttributes().flags & flag) != 0;
    }

    /**
     * Both click entry points log the flag and forward to onClickView only while it is true, so
     * subclasses override onClickView rather than onClick.
     */
    @Override
    public void onClick(View v) {
        Logger.info("button onClick parent!!!!!!!!!! " + this.isButtonEnabled());
        if (this.isButtonEnabled()) {
            this.onClickView(v);
        }

    }

    @Override
    public void onClickRipple(View v) {
        Logger.info("button onClick parent!!!!!!!!!! " + this.isButtonEnabled());
        if (this.isButtonEnabled()) {
            this.onClickView(v);
        }

    }

    protected void onClickView(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace(this.getClass().getSimpleName());
        // Clicks are ignored from creation until onResume enables them.
        this.setButtonEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.trace(this.getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.trace(this.getClass().getSimpleName());
    }

    protected void onAllGrantedPermissions(int requestCode) {
    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause, so clicks that arrive while pausing are
        // dropped.
        this.setButtonEnabled(false);
        super.onPause();
        Logger.trace(this.getClass().getSimpleName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> deniedList = new ArrayList<>();
        boolean isAllGranted = true;

        // An empty result array, as on a cancelled request, is neither granted nor denied.
        if (grantResults.length == 0) {
            return;
        }

        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != 0) {
                // A non-zero result is a denial. Only the text after the last dot is kept for the
                // dialog, so android.permission.CAMERA becomes CAMERA.
                deniedList.add(permissions[i].substring(permissions[i].lastIndexOf(".") + 1));
                isAllGranted = false;
            }
        }

        if (isAllGranted) {
            this.grantedRequestPermissions(requestCode);
        } else {
            // The code is saved so that a retry from the dialog repeats the same request code.
            this.mPermissionLastRequestCode = requestCode;
            this.alertPermission(deniedList);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.trace(this.getClass().getSimpleName());
        this.setButtonEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.trace(this.getClass().getSimpleName());
        this.mIsLayoutComplete = true;
    }

    protected void restoreKeepScreen() {
        if (this.mRememberKeepScreen) {
            this.addWindowFlags(128);
        }

    }

    protected void setButtonEnabled(boolean enabled) {
        this.mIsBtnEnabled = enabled;
    }

    public void showFragment() {
        if (this.getActivity() != null && this.getActivity().getSupportFragmentManager() != null) {
            try {
                this.getActivity().getSupportFragmentManager().beginTransaction().show(this).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Clears flag 128 without recording its earlier state, unlike backupKeepScreen. The log call
     * needs an attached activity.
     */
    protected void turnOffKeepScreen() {
        Logger.debug("remember fragment " + this.getActivity().getLocalClassName());
        this.clearWindowFlags(128);
    }

    protected void turnOnKeepScreen() {
        this.addWindowFlags(128);
    }

    /**
     * NORMAL means a request is pending or the dialog was closed through its second listener;
     * ALL_GRANTED means nothing was missing or every result was granted; FAIL means a new request
     * was made from the dialog.
     */
    public enum PermissionState {
        NORMAL,
        ALL_GRANTED,
        FAIL
    }
}
