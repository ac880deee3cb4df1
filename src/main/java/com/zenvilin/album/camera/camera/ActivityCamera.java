/*
 * Launch screen that decides where to send the user right after start. onCreate makes the window
 * fullscreen, loads EU consent state, then checkForUpdate picks one route: hand off to a package
 * named in the "market" extra, show a dialog urging an update when a stored minimum version is
 * above the installed version code, or go straight to HomeActivity. Every route finishes this
 * activity, either at once or when a dialog button is pressed. onActivityResult also finishes it,
 * going home first when request 1003 returns RESULT_OK.
 */
package com.zenvilin.album.camera.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.home.HomeActivity;
import com.zenvilin.album.camera.ui.NaturalDialog;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.eugdpr.EuConsent;
import com.zenvilin.base.ui.BaseAlertDialog;

public class ActivityCamera extends NaturalActivity
{
    /**
     * Both codes start at -1 so a failed lookup skips the dialog. The preference defaults to 0
     * when unset: with installed version 40, an absent key gives 0 > 40, false, so the user goes
     * home; a stored 42 gives 42 > 40 and shows the dialog.
     */
    private void checkForUpdate()
    {
        String packName = null;
        if (getIntent() != null)
            packName = getIntent().getStringExtra("market");

        int currentVersionCode = -1;
        int alertVersionCode = -1;
        try
        {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            alertVersionCode = preferences.getInt("forceMinimumVersion", 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A "market" extra takes priority over the version check.
        if (packName != null)
        {
            // Launch the requested package if present, otherwise open its store page
            if (isPackageInstalled(packName, getPackageManager()))
            {
                startActivity(getPackageManager().getLaunchIntentForPackage(packName));
                finish();
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store details page for the requested package instead.
                intent.setData(Uri.parse("market://details?id=" + packName));
                startActivity(intent);
                finish();
            }
        }
        else if (currentVersionCode != -1 && alertVersionCode != -1 && alertVersionCode > currentVersionCode)
        {
            // The message string's "-=" and "==" markers become font tags before HTML parsing, so
            // text between them is drawn in #3c3c3c.
            NaturalDialog dialog = new NaturalDialog(this,
                    HtmlHelper.toSpanned(getString(R.string.msg_candy_skc_dlg).replace("-=", "<font color='#3c3c3c'>").replace("==", "</font>"))
                    , new BaseAlertDialog.DialogResultListener()
            {
                // Cancel only closes the dialog and the activity; it does not continue to
                // HomeActivity.
                @Override
                public void onResultNegative(BaseAlertDialog baseDialog)
                {
                    baseDialog.dismiss();
                    finish();
                }

                @Override
                public void onResultPositive(BaseAlertDialog baseDialog)
                {
                    baseDialog.dismiss();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Either open the product page in the T store app or in the market
                    if(CameraConfig.watermarkEnabled) {
                        // getLaunchIntentForPackage returns null when that package is not
                        // installed, and then the screen only closes.
                        intent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                        if (intent == null) {
                            finish();
                            return;
                        }
                        // The action and both extras are for the launched package to read; the URI
                        // extra is passed as a byte array rather than a String.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction("COLLAB_ACTION");
                        intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
                        intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                    } else


                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    // In the market branch the intent carries this app's own package as the
                    // details id.
                    startActivity(intent);
                    finish();
                }
            }) {
                @Override
                protected void onInitLayout() {
                    super.onInitLayout();
                    // ly_dialog is checked for null before its height is set to the sum of
                    // HtmlHelper.pixelHeight and HtmlHelper.pixelDepth.
                    if(ly_dialog!=null) {
                        ly_dialog.getLayoutParams().height = HtmlHelper.pixelHeight + HtmlHelper.pixelDepth;
                    }
                }

                @Override
                protected int getChideLayoutRes() {
                    // Supplies the body layout for the custom dialog type set below.
                    return R.layout.custom_window_candy;
                }
            };

            // CUSTOM type with the CANDY_INDUCE subtype selects the custom body; positive is
            // labelled with the update string, negative with cancel.
            dialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM)
                    .setCustomType(NaturalDialog.CustomType.CANDY_INDUCE.toString())
                    .setAlertButtonPosi(R.string.str_dlg_booster_update)
                    .setAlertButtonNega(R.string.str_dlg_cancel);
            dialog.show();
        }
        else
        {
            goToHome();
        }
    }


    /**
     * True only when getPackageInfo succeeds; a null name or manager returns false without any
     * lookup.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager)
    {
        if (packageName != null && packageManager != null)
        {
            try
            {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }
        return false;
    }


    /**
     * Finishing after the start keeps this screen out of the back stack.
     */
    private void goToHome()
    {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public boolean isBackBlocked()
    {
        return super.isBackBlocked();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1003 is handled here: RESULT_OK goes home, any other result closes the
        // activity; other codes get only the super call.
        if(requestCode == 1003) {
            if(resultCode == Activity.RESULT_OK) {
                goToHome();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Consent is loaded before routing because checkForUpdate may finish the activity
        // immediately.
        EuConsent.loadConsent(this);
        checkForUpdate();

    }
}
