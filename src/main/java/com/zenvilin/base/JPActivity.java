/*
 * Base activity that gates user input, runs a runtime-permission flow and turns orientation sensor
 * readings into screen-rotation callbacks for subclasses. A single clickEnabled flag is cleared in
 * onCreate, in finish and in every startActivity variant. It is set again only when the window
 * gains focus or a launch throws, and touch-down, clicks, back and key handling all consult it.
 * Permission checks fill pendingPermissions and request them; on a denial a PermissionDialog
 * offers a retry that either re-requests at once or opens app settings and resumes the check in
 * onResume. A RotationListener, enabled in onResume and disabled in onPause, debounces snapped
 * sensor angles and hands them to orientationCallback, which picks a short-path view angle.
 */
package com.zenvilin.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.zenvilin.base.ui.RippleClickListener;
import com.zenvilin.base.util.DeviceUtils;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog.Logger;

import java.util.ArrayList;

public class JPActivity extends FragmentActivity implements View.OnClickListener, RippleClickListener {

    /**
     * Debounce delay in milliseconds applied to each snapped orientation before it is delivered;
     * it is static, so one value is shared by every instance.
     */
    protected static long orientationDelay = 500;
    /**
     * Latest sensor angle snapped to 0, 90, 180 or 270, set by orientationCallback.
     */
    protected int rotationAngle;
    /**
     * Angle last handed to subclasses; may be negative or 360 for short-path turning, or forced to
     * 0 when system auto-rotate is off.
     */
    protected int targetRotation;
    /**
     * Set by preDrawListener before the first draw after setContentView.
     */
    protected boolean layoutReady;
    private PermissionDialog permissionDialog;
    protected int permissionRequestCode;
    /**
     * True after the dialog opened the app settings screen; onResume consumes it to re-check
     * pendingPermissions.
     */
    protected boolean resumeAfterSettings;
    /**
     * Permissions still needed; rebuilt by collectNeededPermissions, refilled by the dialog's
     * retry button and cleared at the start of each permission result.
     */
    protected ArrayList<String> pendingPermissions = new ArrayList<>();
    protected PermissionState permissionState = PermissionState.NORMAL;
    /**
     * Time of the last accepted click, 0 until the first click; shared by onClick and
     * onClickRipple, so both count toward the same 300 ms window.
     */
    private long lastClickTime = 0L;
    /**
     * Input gate: false from onCreate until window focus, and again from each activity launch
     * until focus returns.
     */
    private boolean clickEnabled = true;
    private RotationListener orientationListener;
    /**
     * Last snapped angle seen by RotationListener; reset to -1 on enable so the first reading
     * always schedules a delivery.
     */
    private int lastOrientation;
    /**
     * Last target angle chosen by orientationCallback; the next change picks its turning direction
     * from it.
     */
    private int viewRotation;
    /**
     * Last angle delivered by the handler; seeded from displayRotation on enable, so a reading
     * equal to it is not delivered.
     */
    private int lastRotation = -1;
    /**
     * Snapped sensor angle plus the value DeviceUtils.getDisplayRotation returns, as summed in
     * orientationCallback.
     */
    protected int displayRotation = 0;
    /**
     * When true and the system auto-rotate setting is off, rotation results are forced to 0,
     * except in the camera activity.
     */
    private boolean autoRotate = true;
    private boolean transparent = false;
    /**
     * Layouts passed to PermissionDialog; both are replaced together through setDialogLayouts.
     */
    private int dialogItemLayout = R.layout.dialog_permission_item;
    private int dialogLayout = R.layout.dialog_permission;

    /**
     * Outcome of the permission flow: ALL_GRANTED after a full grant, FAIL while a retry from the
     * dialog is pending, NORMAL otherwise.
     */
    public enum PermissionState {
        NORMAL,
        ALL_GRANTED,
        FAIL
    }

    /**
     * Subclasses return true to make both onBackPressed and the back key-down do nothing.
     */
    public boolean isBackBlocked() {
        return false;
    }

    /**
     * Receives a debounced, snapped sensor angle from RotationListener's handler.
     */
    public interface OrientationCallback {
        void onOrientation(int rotation);
    }

    /**
     * Fires once: it unregisters itself, marks the layout ready and calls onLayoutReady; returning
     * false cancels that one draw pass.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
            layoutReady = true;
            onLayoutReady();
            return false;
        }
    };

    /**
     * Called from every onResume; subclasses override it to keep the screen on instead of clearing
     * the flag.
     */
    protected void applyKeepScreenOff() {
        disableKeepScreenOn();
    }

    protected Typeface getDialogTypeface() {
        return FontLoader.getRegular(this);
    }

    protected void setDialogLayouts(int dialogLayout, int itemLayout) {
        this.dialogLayout = dialogLayout;
        this.dialogItemLayout = itemLayout;
    }

    protected void disableKeepScreenOn() {
        clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.debug("remember off : " + this.getLocalClassName());
    }

    protected void enableKeepScreenOn() {
        addWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.info("remember on : " + this.getLocalClassName());
    }

    protected void addWindowFlags(int flags) {
        getWindow().addFlags(flags | getWindow().getAttributes().flags);
    }

    protected void clearWindowFlags(int flags) {
        getWindow().clearFlags(flags);
    }

    protected void onPermissionHandled() {

    }

    protected void onPermissionsGranted(int requestCode) {
    }

    /**
     * Called when the user dismisses the denial dialog; by then rationalePermissions also holds
     * the permanently denied entries, because showPermissionDialog appends them.
     */
    protected void onPermissionsDenied(int requestCode, ArrayList<String> rationalePermissions, ArrayList<String> permanentlyDenied, boolean goSettings) {
    }

    protected void setClickEnabled(boolean state) {
        clickEnabled = state;
    }

    /**
     * Only ACTION_DOWN is gated: while clicks are disabled it is consumed, so no gesture starts,
     * and later events of a gesture pass through. Any exception during dispatch is swallowed and
     * the event reported as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (isClickEnabled()) {
                    Logger.verbose("button dispatchTouchEvent " + isClickEnabled());
                    return super.dispatchTouchEvent(ev);
                }

                Logger.verbose("button dispatchTouchEvent pass!!!!!!!!!!");
                return true;
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
        }
        return true;
    }

    @Override
    public void finish() {
        // Closing the gate first means touches and clicks that arrive while the activity closes
        // are ignored.
        setClickEnabled(false);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9000 is the request code openPlayServicesStore uses; on return, availability is checked
        // again and one of the two hooks runs.
        if (requestCode == 9000) {
            if (DeviceUtils.isPlayServicesAvailable(this)) {
                onPlayServicesGranted();
            } else {
                onPlayServicesDenied();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while input is gated or a subclass blocks it.
        if (isClickEnabled() && !isBackBlocked()) {
            super.onBackPressed();
        }
    }

    /**
     * The first click ever passes at once; later clicks pass only if at least 300 ms have gone by
     * since the last accepted one. For example, clicks at 0, 200 and 350 ms deliver the first and
     * third, because the rejected click does not move lastClickTime.
     */
    @Override
    public void onClick(View v) {
        Logger.verbose("button onClick parent!!!!!!!!!! " + isClickEnabled());
        if (isClickEnabled()) {
            boolean isFirst = false;
            if (lastClickTime == 0) {
                lastClickTime = System.currentTimeMillis();
                isFirst = true;
            }

            // ignore clicks that follow the previous one within 300 ms
            long timeDiff = System.currentTimeMillis() - lastClickTime;
            if (!isFirst && timeDiff < 300) {

            } else {
                Logger.verbose("button onClickView " + timeDiff);
                lastClickTime = System.currentTimeMillis();
                onViewClicked(v);
            }
        }
    }

    /**
     * Same 300 ms debounce as onClick, sharing lastClickTime, for ripple-driven clicks.
     */
    @Override
    public void onClickRipple(View v) {
        Logger.verbose("button onClick parent!!!!!!!!!! " + isClickEnabled());
        if (isClickEnabled()) {
            boolean isFirst = false;
            if (lastClickTime == 0) {
                lastClickTime = System.currentTimeMillis();
                isFirst = true;
            }

            long timeDiff = System.currentTimeMillis() - lastClickTime;
            if (!isFirst && timeDiff < 300) {

            } else {
                Logger.verbose("button onClickView " + timeDiff);
                lastClickTime = System.currentTimeMillis();
                onViewClicked(v);
            }
        }
    }

    /**
     * Subclass hook for clicks that pass both the gate and the debounce.
     */
    protected void onViewClicked(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Input stays off until onWindowFocusChanged reports focus.
        setClickEnabled(false);
        // Created here but enabled only in onResume.
        orientationListener = new RotationListener(this);
    }

    @Override
    protected void onDestroy() {
        if (this.getWindow() != null && this.getWindow().getDecorView() != null) {
            ViewRecycler.recycleView(this.getWindow().getDecorView());
        }

        MemoryLogger.logMemory();
        super.onDestroy();
    }

    protected void onLayoutReady() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Codes 84 and 82 are consumed on key-down and never reach the superclass; code 4
            // passes only when input is enabled and back is not blocked, matching onBackPressed.
            if (keyCode == 84 || keyCode == 82) {
                return true;
            } else if (keyCode == 4) {

                if (isClickEnabled() && !isBackBlocked()) {
                    return super.onKeyDown(keyCode, event);
                }

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Logger.debug("remember " + this.getLocalClassName());
        // Stops sensor updates while the activity is paused; onResume enables them again.
        disableOrientationListener();
        super.onPause();
    }

    /**
     * Sorts each denied permission by whether a rationale can be shown: rationale cases go to
     * rationalePermissions, the rest to permanentlyDenied, which also sets goSettings. Granted
     * entries are skipped. With nothing denied, including an empty result, onAllPermissionsGranted
     * runs; otherwise the dialog is shown.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Logger.info("onRequestPermissionsResult: ");

        ArrayList<String> rationalePermissions = new ArrayList<>();
        ArrayList<String> permanentlyDenied = new ArrayList<>();
        boolean goSettings = false;
        boolean allGranted = true;
        // Cleared so the dialog's retry button can refill it from this result's denied lists.
        pendingPermissions.clear();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && shouldShowRequestPermissionRationale(permissions[i])) {
                rationalePermissions.add(permissions[i]);
                allGranted = false;
            } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[i])) {
                permanentlyDenied.add(permissions[i]);
                allGranted = false;
                goSettings = true;
            }
        }

        if (allGranted) {
            onAllPermissionsGranted(requestCode);
        } else {
            // Kept because the dialog callbacks and resumePermissionRequest reuse it.
            permissionRequestCode = requestCode;
            showPermissionDialog(rationalePermissions, permanentlyDenied, goSettings);
        }
    }

    protected boolean isClickEnabled() {
        return clickEnabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("remember " + this.getLocalClassName());
        // Runs on each resume, so the keep-screen-on flag is cleared unless a subclass overrides
        // applyKeepScreenOff.
        applyKeepScreenOff();
        // Seeds lastRotation with displayRotation, so the handler reports only angles that differ
        // from it.
        enableOrientationListener(displayRotation);
        // Set when the dialog opened the settings screen; returning here re-checks the permissions
        // the user may have changed there.
        if (resumeAfterSettings) {
            resumePermissionRequest();
            resumeAfterSettings = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Apart from a failed launch, gaining focus is the only point where the input gate opens.
        if (hasFocus) {
            Logger.info("button true onWindowFocusChanged has focus");
            setClickEnabled(true);
        }
    }

    /**
     * Returns true below API 23, for a null or empty array (collectNeededPermissions returns -1),
     * or when every permission is granted. When some are missing it clears pendingPermissions and
     * requests nothing.
     */
    protected boolean hasAllPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (collectNeededPermissions(permissions) > 0) {
                pendingPermissions.clear();
                return false;
            }
        }

        return true;
    }

    protected void onAutoRotateChanged(boolean on) {
    }

    /**
     * This is the only setContentView overload overridden here, so onLayoutReady runs only for
     * layouts set by resource id. The window background is removed unless isTransparent returns
     * true.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (!isTransparent()) {
            getWindow().setBackgroundDrawable(null);
        }

        getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    protected void onPlayServicesGranted() {

    }

    protected void onPlayServicesDenied() {
    }

    public boolean isTransparent() {
        return transparent;
    }

    /**
     * Receives displayRotation, the snapped sensor angle, the compensated angle (0 when rotation
     * is forced off), the short-path target and whether displayRotation changed.
     */
    protected void onScreenRotationChanged(int displayRotation, int rotationAngle, int realRotation, float targetRotation, boolean hasChange) {

    }

    private void onAllPermissionsGranted(int requestCode) {
        permissionState = PermissionState.ALL_GRANTED;
        onPermissionsGranted(requestCode);
    }

    /**
     * Merges permanentlyDenied into rationalePermissions so the dialog lists both, replaces any
     * dialog already showing, and wires two buttons. The first sets FAIL, refills
     * pendingPermissions, and then either opens this app's settings page or re-requests at once.
     * The second resets the state to NORMAL and reports the denial.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void showPermissionDialog(final ArrayList<String> rationalePermissions, final ArrayList<String> permanentlyDenied, final boolean goSettings) {
        rationalePermissions.addAll(permanentlyDenied);
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss(false);
        }

        permissionDialog = new PermissionDialog(this, rationalePermissions.toArray(new String[rationalePermissions.size()]), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionState = PermissionState.FAIL;
                // onRequestPermissionsResult cleared the list, so after a result it is refilled
                // here from the merged list.
                if (pendingPermissions.isEmpty()) {
                    for (String one : rationalePermissions) {
                        pendingPermissions.add(one);
                    }
                }

                if (goSettings) {
                    for (String one : permanentlyDenied) {
                        pendingPermissions.add(one);
                    }
                }

                if (permissionDialog != null) {
                    permissionDialog.dismiss(false);
                }

                // The settings path defers the re-check to onResume through resumeAfterSettings;
                // the other path requests the pending list directly with the saved
                // permissionRequestCode.
                if (goSettings) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    resumeAfterSettings = true;
                } else {
                    requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), permissionRequestCode);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JPActivity.this.permissionState = PermissionState.NORMAL;
                if (permissionDialog != null) {
                    permissionDialog.dismiss(false);
                }

                JPActivity.this.onPermissionsDenied(permissionRequestCode, rationalePermissions, permanentlyDenied, goSettings);
            }
        });


        // Layouts and typeface are applied before show; subclasses change them through
        // setDialogLayouts and getDialogTypeface.
        permissionDialog.setLayout(dialogLayout);
        permissionDialog.setItemLayout(dialogItemLayout);
        permissionDialog.setTypeface(getDialogTypeface());
        permissionDialog.show();
    }

    /**
     * Returns Play services availability; onAutoRotateChanged is called with the given flag only
     * when the caller asks for the check and services are available.
     */
    @Deprecated
    public boolean checkOverlayPermission(boolean playServicesCheck, boolean autorotate) {
        boolean os = DeviceUtils.isPlayServicesAvailable(this);
        if (playServicesCheck && os) {
            onAutoRotateChanged(autorotate);
        }

        return os;
    }

    protected void openPlayServicesStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
        // Launched with 9000 so onActivityResult re-checks availability when the user comes back.
        startActivityForResult(intent, 9000);
    }

    /**
     * Rebuilds pendingPermissions with the entries not yet granted and returns their count; for a
     * null or empty array it returns -1 without touching the list. Callers that re-check the
     * pending list pass a copied array, because the list is cleared before the loop.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int collectNeededPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return -1;
        }

        pendingPermissions.clear();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission);
                Logger.info("needPermissions " + permission);
            }
        }

        return pendingPermissions.size();
    }

    /**
     * Acts only when a dialog retry left the state at FAIL and the activity is not finishing. The
     * pending list is filtered to what is still denied: zero left reports a full grant, some left
     * are requested again, and -1 from an empty list does nothing.
     */
    protected void resumePermissionRequest() {
        Logger.info("onresume " + permissionState + " " + isFinishing());
        if (permissionState == PermissionState.FAIL && !isFinishing()) {
            permissionState = PermissionState.NORMAL;
            int needPermissionCount = collectNeededPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]));
            if (needPermissionCount == 0) {
                onAllPermissionsGranted(permissionRequestCode);
            } else if (needPermissionCount > 0) {
                requestPendingPermissions(permissionRequestCode);
            }
        }
    }

    /**
     * Copies pendingPermissions into an array and asks the system; the answer arrives in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPendingPermissions(int reqeustCode) {
        String[] requestPermissions = new String[pendingPermissions.size()];
        for (int i = 0; i < pendingPermissions.size(); i++) {
            requestPermissions[i] = pendingPermissions.get(i);
        }

        requestPermissions(requestPermissions, reqeustCode);
    }

    /**
     * Returns ALL_GRANTED at once below API 23 or when nothing is missing, where a null or empty
     * array counts as nothing missing. Otherwise it starts a request and returns NORMAL, and the
     * outcome arrives later through onPermissionsGranted or the dialog.
     */
    protected PermissionState checkPermissions(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int needPermissionCount = collectNeededPermissions(permissions);
            if (needPermissionCount > 0) {


                Logger.info("NEED PER?");
                permissionState = PermissionState.NORMAL;
                requestPendingPermissions(requestCode);
            } else {
                permissionState = PermissionState.ALL_GRANTED;
            }
        } else {
            permissionState = PermissionState.ALL_GRANTED;
        }

        return permissionState;
    }

    private void disableOrientationListener() {
        try {
            orientationListener.disable();
        } catch (Exception e) {

        }
    }

    /**
     * Called after every delivered orientation with the snapped sensor angle and the chosen
     * target, even when the settings lookup threw.
     */
    protected void onRotationChanged(int orientation, int deviceOrientation) {

    }

    /**
     * Resetting lastOrientation to -1 makes the next reading schedule a delivery even if it equals
     * the old angle.
     */
    private void enableOrientationListener(int startOrientation) {
        lastRotation = startOrientation;
        lastOrientation = -1;
        try {
            orientationListener.enable();
        } catch (Exception e) {

        }
    }

    /**
     * Samples the orientation sensor at UI rate, snaps each reading to a quarter turn and posts it
     * with a delay, replacing any post still waiting. A reading reaches orientationCallback only
     * if no different snapped angle arrives within orientationDelay.
     */
    private class RotationListener extends OrientationEventListener {
        public RotationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_UI);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies
            // flat.
            if (orientation == -1) {
                return;
            }

            // snap to the nearest multiple of 90 degrees
            int flexOrientation = (orientation + 45) / 90 * 90;
            // For example, 350 gives (395 / 90) * 90 = 360, wrapped to 0; 130 gives (175 / 90) *
            // 90 = 90.
            flexOrientation = flexOrientation % 360;
            // Repeated readings in the same quarter return here, so they do not restart the
            // pending delay.
            if (lastOrientation != flexOrientation) {
                lastOrientation = flexOrientation;
            } else {
                return;
            }

            // debounce: only the last change within the delay is delivered
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }

            Message msg = Message.obtain();
            msg.what = 0;
            msg.arg1 = flexOrientation;
            handler.sendMessageDelayed(msg, orientationDelay);
            Logger.verbose("onOrientationChanged :  - " + flexOrientation);
        }

        /**
         * Delivers a posted angle only when it differs from lastRotation, so an angle equal to the
         * last delivered one is dropped.
         */
        WeakHandler handler = new WeakHandler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == 0) {

                    Logger.verbose("MyOrientationEventListener : " + msg.arg1);
                    if (lastRotation != msg.arg1) {
                        lastRotation = msg.arg1;
                        if (orientationCallback != null) {
                            orientationCallback.onOrientation(msg.arg1);
                        }
                    }
                }
            }
        };
    }

    /**
     * Same quarter-turn snap as RotationListener; angles from the handler are already snapped, so
     * they come back unchanged.
     */
    private int roundRotation(int orientation) {
        int deviceOrientation = (orientation + 45) / 90 * 90;
        deviceOrientation = deviceOrientation % 360;
        return deviceOrientation;
    }

    /**
     * Turns a delivered sensor angle into a view angle: sensor 90 with a display rotation of 0
     * gives displayRotation 90 and currentAngle (360 - 90) % 360 = 270.
     */
    private OrientationCallback orientationCallback = new OrientationCallback() {
        @Override
        public void onOrientation(int flexOrientation) {
            if (flexOrientation == -1) {
                return;
            }

            rotationAngle = roundRotation(flexOrientation);

            boolean hasChange = false;
            // hasChange is true only when this sum differs from the stored displayRotation.
            int compensatedSensorDeg = rotationAngle + DeviceUtils.getDisplayRotation(JPActivity.this);
            if (displayRotation != compensatedSensorDeg) {
                hasChange = true;
                displayRotation = compensatedSensorDeg;
            }

            int vr = viewRotation;
            int sensorDegree = displayRotation;
            // The view turns opposite to the device: sensor 90 gives 270, and sensor 0 gives 0.
            int currentAngle = (360 - sensorDegree) % 360;

            Logger.info("view rotation : " + vr + " " + currentAngle);
            // choose the target angle so the view turns the short way from its current rotation
            if (vr % 360 == 0 && currentAngle == 270) {
                currentAngle = -90;
            } else if (vr == 270 && Math.abs(currentAngle) % 360 == 0) {
                currentAngle = 360;
            } else if (vr < 0) {
                if (vr == -270) {
                    if (Math.abs(currentAngle) % 360 == 0) {
                        currentAngle = -180 - 180;
                    } else {
                        currentAngle = currentAngle - 360;
                    }
                } else {
                    if (Math.abs(displayRotation) % 360 == 0) {
                        currentAngle = 0;
                    } else {
                        currentAngle = currentAngle - 360;
                    }
                }
            }

            targetRotation = currentAngle;
            // Kept so the next change picks its direction from this angle.
            viewRotation = currentAngle;
            try {
                // Reads the system auto-rotate setting, taking 0 when it is unset.
                boolean autoRotationOn = Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
                boolean inCamera = getLocalClassName().contains("ActivityCameraInternal");
                Logger.info("autotoatiodn " + autoRotate + " " + inCamera + " " + getLocalClassName());
                // With system auto-rotate off and autoRotate on, outside the camera activity,
                // subclasses get target 0, compensated angle 0 and no change.
                if (!autoRotationOn && autoRotate && !inCamera) {
                    targetRotation = 0;
                    hasChange = false;
                    compensatedSensorDeg = 0;
                }

                // Skipped when reading the setting throws; onRotationChanged below still runs.
                onScreenRotationChanged(displayRotation, rotationAngle, compensatedSensorDeg, targetRotation, hasChange);
            } catch (Exception ex) {
                Logger.info("Orientation exception : " + ex.getLocalizedMessage());
            }
            onRotationChanged(rotationAngle, targetRotation);
        }
    };

    /**
     * Each launch override closes the input gate before starting and reopens it only if the launch
     * throws. The exception is not rethrown, and a successful launch leaves input off until focus
     * returns.
     */
    @Override
    public void startActivities(Intent[] intents) {
        Logger.info("button false startActivity");
        setClickEnabled(false);
        try {
            super.startActivities(intents);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        setClickEnabled(false);
        try {
            super.startActivity(intent);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Logger.info("button false startActivity");
        setClickEnabled(false);

        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        setClickEnabled(false);
        try {
            super.startActivityFromChild(child, intent, requestCode);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        Logger.info("button false startActivity");
        setClickEnabled(false);
        try {
            super.startActivityFromFragment(fragment, intent, requestCode);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    /**
     * Returns false when the launch throws, after reopening input.
     */
    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        Logger.info("button false startActivity");
        setClickEnabled(false);
        try {
            return super.startActivityIfNeeded(intent, requestCode);
        } catch (Exception ex) {
            setClickEnabled(true);
        }

        return false;
    }

    @TargetApi(16)
    @Override
    public void startActivity(Intent intent, Bundle options) {
        setClickEnabled(false);
        try {
            super.startActivity(intent, options);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    @TargetApi(16)
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        Logger.info("button false startActivity");
        setClickEnabled(false);
        try {
            super.startActivityFromChild(child, intent, requestCode, options);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    @TargetApi(16)
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        Logger.info("button false startActivity");
        setClickEnabled(false);
        try {
            super.startActivities(intents, options);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    @TargetApi(16)
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        setClickEnabled(false);
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    @TargetApi(16)
    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        Logger.info("button false startActivity");
        setClickEnabled(false);
        try {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
        } catch (Exception ex) {
            setClickEnabled(true);
        }
    }

    /**
     * Same fallback: returns false with input reopened when the launch throws.
     */
    @TargetApi(16)
    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        Logger.info("button false startActivity");
        setClickEnabled(false);
        try {
            return super.startActivityIfNeeded(intent, requestCode, options);
        } catch (Exception ex) {
            setClickEnabled(true);
        }

        return false;
    }
}
