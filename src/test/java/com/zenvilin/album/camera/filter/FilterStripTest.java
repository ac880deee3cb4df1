/*
 * Exercises the filter list model and the screens that show it: the strip fragment, the camera's
 * strip and the filter experience screen. Each test loads filter packs from asset JSON into
 * PackRegistry. It then builds a FilterViewModel through FilterSetLoader, with a listener that
 * records every pick in selected, and reads the order of those picks. Auto picks also post a
 * FilterSelection on the event bus, as the hosts do. Saved state is checked by building a second
 * model with filters and reading what it starts with.
 */
package com.zenvilin.album.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.camera.CameraActivity;
import com.zenvilin.album.camera.camera.FilterSelection;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.filter.ui.FilterAdapter;
import com.zenvilin.album.camera.filter.ui.FilterFragment;
import com.zenvilin.album.camera.host.HostCamera;
import com.zenvilin.android.filter.pack.PackRegistry;
import com.zenvilin.base.util.DeviceUtils;
import com.zenvilin.base.util.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class FilterStripTest {

    /**
     * The application context, shared by the loader, the packs and the asset reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every item the listener gets, in arrival order; manual and auto picks both land here.
     */
    private final List<FilterItem> selected = new ArrayList<>();
    private final FilterViewModel.FilterListener listener = new FilterViewModel.FilterListener() {
        @Override
        public void onFilterSelected(FilterItem item, int position) {
            selected.add(item);
        }

        @Override
        public void onFilterAutoSelected(FilterItem item, int position) {
            selected.add(item);
            // what the hosts do: the shader of the pick is posted, which lets the next pick run
            EventBus.getDefault().post(new FilterSelection(null, item, position, false));
        }

        @Override
        public void onFavorChanged(int id, boolean favor) {
        }
    };

    @Before
    public void loadPacks() {
        // Io work runs on the calling thread, so loads and saves finish before the next line.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Eight packs, each given as the text of its filter_pack_<name>.json asset.
        PackRegistry.load(context, pack("premium"), pack("selfie"), pack("basic"), pack("yummy"),
                pack("bluehawaii"), pack("limitededition"), pack("newyork"), pack("trend"));
    }

    /** Koin keeps its start in a static, and each test starts the app again. */
    @After
    public void closeApp() {
        RxJavaPlugins.reset();
    }

    private String pack(String name) {
        // For "basic" this reads filter_pack_basic.json.
        return DeviceUtils.readAssetText(context, "filter_pack_" + name + ".json");
    }

    private FilterViewModel filters() {
        // A new model on each call, so a second call shows what the first one saved.
        return FilterSetLoader.INSTANCE.createFilterManager(context, listener, -1);
    }

    @Test
    public void stripMovesToNextAndPreviousAndKeepsAFavouriteFirst() {
        FilterViewModel model = filters();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The callback's three methods do nothing; the test drives the model directly.
        FilterFragment strip = FilterFragment.Companion.create(model, new FilterFragment.FilterCallback() {
            public void onNoFilters() { }
            public void onSettingsRequested() { }
            public void onDismissRequested() { }
        }, 0f);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, strip).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // One step forward gives Basic 4 as the first pick; two steps back give Basic 2 as the
        // third.
        model.moveNext();
        assertEquals("Basic 4", selected.get(0).getKey());
        model.movePrevious();
        model.movePrevious();
        assertEquals("Basic 2", selected.get(2).getKey());

        RecyclerView rows = strip.getView().findViewById(R.id.rv_filter);
        // The position of the first row of group 102, whose first filter is Selfie 1.
        int selfie = ((FilterAdapter) rows.getAdapter()).findPositionOfFilter(102);
        rows.scrollToPosition(selfie);
        shadowOf(Looper.getMainLooper()).idle();
        // A long click on that row marks it as a favourite.
        rows.findViewHolderForAdapterPosition(selfie).itemView.performLongClick();
        // Scrolled back to the top so the first rows are laid out and can be read.
        rows.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, model.getFavorCount());
        // Position 1 holds the favourite, so it now leads the filter rows.
        TextView firstRow = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_filter_name);
        assertEquals("Selfie 1", firstRow.getText().toString());
        model.saveSelectedFilters();
        // After saving, a fresh model also lists Selfie 1 first.
        assertEquals("Selfie 1", filters().getFilterListItems().get(0).getKey());
    }

    @Test
    public void strengthOfTheFilterIsKeptForTheNextStart() {
        FilterViewModel model = filters();
        // Strength 40 is applied to the current item and then saved.
        model.setStrength(40);
        model.updateCurrentSelected();
        model.saveSelectedFilters();

        // the host applies the start filter at the strength the list holds
        filters().notifySelected();
        FilterItem current = selected.get(selected.size() - 1);
        // 10003 is the filter the next start begins with, and it keeps strength 40.
        assertEquals(10003, current.getId());
        assertEquals(40, current.getStrength());
    }

    /** The host's camera, counting the pictures it is asked for. */
    @Implements(Camera.class)
    public static class CountingCamera extends HostCamera {
        /**
         * Static so the test can read it after the camera has shot; the test that uses it sets it
         * to 0 first.
         */
        static int shots;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            shots++;
            // Counts first, then runs HostCamera's takePicture, so every request is counted.
            super.takePicture(shutter, raw, jpeg);
        }
    }

    @Test
    @Config(shadows = FilterStripTest.CountingCamera.class)
    public void cameraShootsNothingWithATrendFilterForUsersWithoutVip() {
        CountingCamera.shots = 0;
        // The static quality is set before the camera opens.
        CameraConfig.qualityLevel = CameraConfig.Quality.HIGH;
        ActivityController<CameraActivity> camera = pickInTheCamera(107);
        camera.get().findViewById(R.id.button_shutter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shutter was pressed with a trend filter picked and no premium flag, and no picture
        // was asked of the camera.
        assertEquals(0, CountingCamera.shots);
        // The camera is taken through pause, stop and destroy before the test ends.
        camera.pause().stop().destroy();
    }

    @Test
    public void filterExperienceFromSettingsPicksAtRandomAndItsCancelCloses() {
        List<FilterSelection> shown = new ArrayList<>();
        // Collects every FilterSelection posted while the screen opens and picks; disposed before
        // the checks.
        Disposable subscription = EventBus.getDefault().subscribe(FilterSelection.class, shown::add);
        FilterExActivity screen = Robolectric.buildActivity(FilterExActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // right_1_imgbtn picks at random: the first posted selection is 10003, and the last is
        // another filter.
        screen.findViewById(R.id.right_1_imgbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        subscription.dispose();
        assertEquals(10003, shown.get(0).getFilter().getId());
        assertNotEquals(10003, shown.get(shown.size() - 1).getFilter().getId());

        // left_1_imgbtn cancels and finishes the screen.
        screen.findViewById(R.id.left_1_imgbtn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void randomPicksRunWithoutTrendFilters() {
        // PackRegistry is loaded again with the basic pack alone before the model is built.
        PackRegistry.load(context, pack("basic"));
        FilterViewModel model = filters();
        for (int i = 0; i < 6; i++) {
            // The looper is idled after each random pick, so the work it posted runs before the
            // next one.
            model.selectNextRandom();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // All six picks arrive, and none is the filter with id 999.
        assertEquals(6, selected.size());
        for (FilterItem item : selected) {
            assertNotEquals(999, item.getId());
        }
    }

    @Test
    public void aNewFavouriteKeepsTheShownFavouriteSelected() {
        FilterViewModel model = filters();
        // 10021 becomes a favourite and is shown at index 0, and it stays current when 10001 is
        // added as a second favourite.
        model.toggleFavorite(10021);
        model.selectIndex(0);
        model.toggleFavorite(10001);
        assertEquals(10021, model.getCurrentFilterId());
    }

    @Test
    public void everyFifthRandomPickWithFavouritesIsATrendFilter() {
        FilterViewModel model = filters();
        // Two favourites, then six random picks; the last recorded pick must come from group 107,
        // the trend group the camera test picks.
        model.toggleFavorite(10021);
        model.toggleFavorite(10001);
        for (int i = 0; i < 6; i++) {
            model.selectNextRandom();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(107, selected.get(selected.size() - 1).getGroupId());
    }

    /** Opens the camera, its filter strip, and taps the first filter of the pack. */
    private ActivityController<CameraActivity> pickInTheCamera(int packId) {
        // Camera and storage permissions are granted before the camera opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // button_filter opens the camera's filter strip.
        camera.get().findViewById(R.id.button_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = camera.get().findViewById(R.id.rv_filter);
        // The first row of the given group, scrolled into view so its holder exists before the
        // click.
        int first = ((FilterAdapter) rows.getAdapter()).findPositionOfFilter(packId);
        rows.scrollToPosition(first);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(first).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    @Test
    public void cameraShowsThePickedFiltersName() {
        ActivityController<CameraActivity> camera = pickInTheCamera(102);
        // The filter guide shows the name of the picked filter.
        assertEquals("Selfie 1", ((TextView) camera.get().findViewById(R.id.filter_guide)).getText().toString());
        camera.pause().stop().destroy();
    }
}
