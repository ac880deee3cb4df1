/*
 * Drives HomeActivity under Robolectric and checks where its buttons lead, that a first run waits
 * for the privacy agreement, how VIP-only filters react to the VIP and reward preferences, and
 * what the settings panel shows. Each test seeds the shared preferences named by
 * HtmlHelper.sourceTitle before building the activity with home(). home() runs the activity to
 * resumed and focused and drains the main looper. Launches are read back from the started-activity
 * queue through next(), and taps go through tap(), which looks ids up by name so ids such as
 * binding_2 need no R constant. RxJava computation and IO work runs inline during each test.
 */
package com.zenvilin.album.camera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.camera.CameraActivity;
import com.zenvilin.album.camera.camera.CandyEUGDPRFragment;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.event.VipAdDialog;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.home.items.HomeUIItem;
import com.zenvilin.album.camera.ui.SwitchButton;
import com.zenvilin.album.camera.ui.directory.DirectoryChooserConfig;
import com.zenvilin.album.camera.ui.directory.DirectoryChooserFragment;
import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.EventBus;


import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Home's routes, its privacy gate, the VIP/reward gate of the "170" filters and its settings panel. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The preferences file the activity reads and writes: tests seed keys here before home()
     * builds it, and firstRunWaitsForPrivacyAgreement reads the agreement back from it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Trampoline runs scheduled work on the calling thread, so background work on these
        // schedulers has finished before the next assertion; the handlers are global until stopApp
        // resets them.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Granted up front so permission checks made by the screens under test pass without a
        // runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK);
        // Mode 0 is Context.MODE_PRIVATE; Robolectric gives each test a fresh application, so keys
        // written in one test do not carry into the next.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(HtmlHelper.sourceTitle, 0);
    }

    @After
    public void stopApp() {
        // Without the reset the trampoline handlers would stay installed for later test classes
        // run in the same process.
        RxJavaPlugins.reset();
    }

    /**
     * Builds a new HomeActivity, runs it through setup() and gives it window focus, then drains
     * the main looper so posted work and fragment transactions have run before the caller inspects
     * it. Calling it again, as vipFiltersNeedVipOrRunningReward does, creates a second activity
     * that reads the preferences afresh.
     */
    private HomeActivity home() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup()
                .windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Pops the next Intent the activity started and fails unless it targets the given class; the
     * queue is consumed, so each call checks the launch that followed the previous one, and a null
     * intent means nothing was started.
     */
    private static Intent next(HomeActivity activity, Class<?> target) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the view with the given id name under root. */
    private static void tap(View root, String name) {
        // getIdentifier returns 0 for an unknown name, findViewById then gives null and
        // performClick throws, so a mistyped name fails the test.
        root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()))
                .performClick();
        // Idling runs the click's posted work, such as fragment commits, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(HomeActivity activity, String name) {
        // Searches from main_layout, so only views inside Home's main layout can be tapped this
        // way.
        tap(activity.findViewById(R.id.main_layout), name);
    }

    /** The row of Home's settings panel whose title starts with the given one, scrolled into view. */
    public static View settingRow(HomeActivity activity, int title) throws InterruptedException {
        // The wait polls up to 250 times, 20 ms apart, giving the list about five seconds to fill;
        // if it stays empty the scan finds nothing and the method throws.
        RecyclerView rows = activity.findViewById(R.id.list_setting);
        // the panel reads its rows in the background
        for (int i = 0; i < 250 && rows.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each position is scrolled to before it is read because RecyclerView binds only visible
        // positions, and findViewHolderForAdapterPosition returns null for one that is not bound.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            TextView label = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.titleView);
            // A prefix match, so the first row whose text begins with the title wins.
            if (label != null && label.getText().toString().startsWith(activity.getString(title))) {
                return rows.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // The message is the title text that no row matched.
        throw new AssertionError(activity.getString(title));
    }

    @Test
    public void routesReachTheirScreens() {
        // The curation JSON lists filter 1001, the id btn_curation is then expected to open.
        prefs.edit().putBoolean("isPrivacyAgree_r", true)
                .putString("pref_home_curation_v2", "{\"items\":[\"1001\"]}").commit();
        HomeActivity activity = home();

        activity.findViewById(R.id.btn_camera).performClick();
        // The camera button passes manualFilter -1; the default 0 given to getIntExtra would show
        // if the extra were absent.
        assertEquals(-1, next(activity, CameraActivity.class).getIntExtra("manualFilter", 0));
        tap(activity, "binding_2");
        // binding_2 opens the album with no navigation extra, while the next three taps each pass
        // their own navigation code.
        assertFalse(next(activity, ActivityAlbum.class).hasExtra("navigation"));
        tap(activity, "binding_4");
        assertEquals(200, next(activity, ActivityAlbum.class).getIntExtra("navigation", 0));
        tap(activity, "binding_6");
        assertEquals(112, next(activity, ActivityAlbum.class).getIntExtra("navigation", 0));
        tap(activity, "binding_8");
        assertEquals(100, next(activity, ActivityAlbum.class).getIntExtra("navigation", 0));
        RecyclerView features = activity.findViewById(R.id.rv_features);
        // The first card in rv_features leads to the album with navigation 101.
        features.getChildAt(0).performClick();
        assertEquals(101, next(activity, ActivityAlbum.class).getIntExtra("navigation", 0));
        tap(activity, "btn_curation");
        assertEquals(1001, next(activity, CameraActivity.class).getIntExtra("manualFilter", 0));

        // Showing a discover item of type candy_filter opens the try-filter fragment, whose
        // binding_1 then launches the camera with the item's id 1001 as manualFilter.
        activity.showItem(new HomeUIItem("SECTION_DISCOVER_CONTENTS", "1001", "Film", null, null, null,
                "candy_filter", null, null, false, 1));
        assertNotNull(activity.getTryFilterFragment());
        tap(activity.getTryFilterFragment().getView(), "binding_1");
        assertEquals(1001, next(activity, CameraActivity.class).getIntExtra("manualFilter", 0));

        // Back on Home opens the exit dialog, found by its tag.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ExitDialog.Companion.getTAG()));
    }

    @Test
    public void tabsScrollTheirPagesAfterARotation() {
        prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
        // recreate() destroys and rebuilds the activity as a rotation does, so the tab listeners
        // exercised here belong to the new instance.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivity activity = controller.get();
        View tabs = activity.findViewById(R.id.banner);
        tap(tabs, "btn_home");
        // the discover page shows: a second tap scrolls it to the top
        tap(tabs, "btn_home");
        // Tapping each tab twice must not throw on the rebuilt activity and must leave the pager
        // on its first page.
        tap(tabs, "btn_discover");
        tap(tabs, "btn_discover");
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void directoryChooserReportsTheFolderAfterARotation() {
        prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
        // The start folder holds a single Pictures subfolder, which the test expects as item 0 of
        // the chooser's list.
        File start = new File(RuntimeEnvironment.getApplication().getFilesDir(), "start");
        new File(start, "Pictures").mkdirs();
        // photoDirRoot is static, so its value is saved here and put back at the end.
        String savedRoot = CameraConfig.photoDirRoot;
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // as the save-path setting shows it where the system has no folder picker
        DirectoryChooserFragment chooser = DirectoryChooserFragment.newInstance(
                DirectoryChooserConfig.builder().initialDirectory(start.getPath()).build(), controller.get());
        // Stored by reflection in the activity's directoryChooser field.
        ReflectionHelpers.setField(controller.get(), "directoryChooser", chooser);
        chooser.show(controller.get().getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The rotation rebuilds the activity and restores the chooser dialog; a pick in the
        // restored dialog must still reach photoDirRoot.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing item 0, the Pictures folder, is expected to set photoDirRoot to its absolute
        // path.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(start, "Pictures").getAbsolutePath(), CameraConfig.photoDirRoot);
        CameraConfig.photoDirRoot = savedRoot;
    }

    @Test
    public void firstRunWaitsForPrivacyAgreement() {
        // No isPrivacyAgree_r is seeded, so Home shows the consent fragment and still counts the
        // user as first-time.
        HomeActivity activity = home();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG));
        assertTrue(activity.prefUtilLazy.getValue().isFirstAppUser());

        // Agreeing removes the fragment, stores the agreement and clears the first-user state.
        tap(activity.getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG).getView(),
                "btn_privacy_agree");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG));
        assertTrue(prefs.getBoolean("isPrivacyAgree_r", false));
        assertFalse(activity.prefUtilLazy.getValue().isFirstAppUser());
    }

    @Test
    public void vipFiltersNeedVipOrRunningReward() {
        prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
        // Collects every AdShowEvent posted on the shared EventBus while the test runs.
        List<Object> ads = new ArrayList<>();
        EventBus.getDefault().subscribe(AdShowEvent.class, ads::add);
        // Its id starts with 170, which puts it under the VIP/reward gate.
        HomeUIItem vip = new HomeUIItem("SECTION_DISCOVER_CONTENTS", "17001", "Dream", null, null, null,
                "candy_filter", null, null, false, 1);

        HomeActivity activity = home();
        // A fresh install has neither flag set.
        assertFalse(CameraConfig.defaultFlag || CameraConfig.premiumFlag);
        // Without VIP or a reward the item opens no try-filter fragment and posts exactly one ad
        // event instead.
        activity.showItem(vip);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getTryFilterFragment());
        assertEquals(1, ads.size());

        // binding_12 opens the VipAdDialog; tapping its reward button alone grants nothing, as
        // rewardExpiredTime stays 0.
        tap(activity, "binding_12");
        VipAdDialog dialog = (VipAdDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(VipAdDialog.Companion.getTAG());
        tap(dialog.getView(), "btn_reward");
        assertEquals(0, activity.prefUtilLazy.getValue().getRewardExpiredTime());

        // A reward ending a minute from now makes the next Home set premiumFlag, and the same item
        // then opens the try-filter fragment.
        activity.prefUtilLazy.getValue().setRewardExpiredTime(System.currentTimeMillis() + 60_000);
        HomeActivity rewarded = home();
        assertTrue(CameraConfig.premiumFlag);
        rewarded.showItem(vip);
        assertNotNull(rewarded.getTryFilterFragment());

        // With the reward cleared and isVipUser set, a fresh Home sets defaultFlag and clears
        // premiumFlag, so VIP and reward map to different flags.
        prefs.edit().putLong("rewardExpiredTime", 0).putBoolean("isVipUser", true).commit();
        home();
        assertTrue(CameraConfig.defaultFlag);
        assertFalse(CameraConfig.premiumFlag);
    }

    @Test
    public void settingsFaqListsQuestionsThatOpenTheirAnswers() throws Exception {
        prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
        HomeActivity activity = home();
        // binding_1 opens the settings panel, which settingRow then searches.
        tap(activity, "binding_1");
        // Clicking the FAQ row's container opens a dialog holding recycle_faq.
        settingRow(activity, R.string.setting_faq).findViewById(R.id.containerLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView faq = ShadowDialog.getLatestDialog().findViewById(R.id.recycle_faq);
        assertTrue(faq.getChildCount() > 0);
        // Tapping the first question makes its answerLabel visible.
        tap(faq.getChildAt(0), "faqContainer");
        assertEquals(View.VISIBLE, faq.getChildAt(0).findViewById(R.id.answerLabel).getVisibility());
    }

    @Test
    public void settingsShowTheStoredChoicesAfterARestart() throws Exception {
        // isPicQuality holds the Quality ordinal, here NORMAL.
        prefs.edit().putBoolean("isPrivacyAgree_r", true).putInt("isPicQuality", CameraConfig.Quality.NORMAL.ordinal())
                .putBoolean("isFlipLeft", true).putBoolean("isGeoTag", true).commit();
        // a new process starts with the defaults
        CameraConfig.qualityLevel = CameraConfig.Quality.HIGH;
        GlConfig.flipLeft = false;
        CameraConfig.locationEnabled = false;
        // The rows below can only pass if Home loads the stored choices back over the values just
        // reset.
        HomeActivity activity = home();
        tap(activity, "binding_1");

        // Each lookup scrolls the panel to its row; quality shows as a checked box, flip and
        // geotag as switches.
        assertTrue(((CheckBox) settingRow(activity, R.string.setting_pic_quality_normal).findViewById(R.id.checkboxView)).isChecked());
        assertTrue(((SwitchButton) settingRow(activity, R.string.setting_flip_left).findViewById(R.id.toggleSwitch)).isChecked());
        assertTrue(((SwitchButton) settingRow(activity, R.string.setting_geotag).findViewById(R.id.toggleSwitch)).isChecked());
    }
}
