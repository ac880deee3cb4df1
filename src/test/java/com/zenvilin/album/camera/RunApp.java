/*
 * run drives the whole program. It resolves the launcher intent, grants the manifest's requested
 * permissions, starts that activity with start and follows any activities it opens with follow. It
 * then lets frames play with settle, prints the view tree with dump and saves a PNG with render.
 * Each name in app.click is clicked in turn, and the same follow, settle, dump and render path
 * runs on whichever activity the controller holds afterwards. Every step idles the shared main
 * looper, so posted work and recorded starts are seen by the next one.
 */
package com.zenvilin.album.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * "Runs" the app: starts the manifest's launcher activity under Robolectric, prints its view tree and
 * writes target/run/screen-0.png; -Dapp.click=button,other_id clicks views by id name and writes
 * screen-1.png, screen-2.png, ... Not part of the normal test run (surefire excludes it):
 *
 *   mvn -q test -Dtest=RunApp [-Dapp.click=button]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when no activity has the MAIN/LAUNCHER filter.
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        // app.out overrides the output directory; the default path is relative to the working
        // directory.
        File dir = new File(System.getProperty("app.out", "target/run"));
        // the user grants what the app asks for at its first start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        // The launcher may start another activity at once. follow moves to the last one started,
        // so the dump and the screen show what the user would see.
        ActivityController<? extends Activity> controller = follow(start(launch));
        Activity activity = controller.get();
        settle(activity);
        dump(activity.getWindow().getDecorView(), "");
        System.out.println("screen: " + render(activity, new File(dir, "screen-0.png")).getAbsolutePath());

        int step = 0;
        // An unset property yields a single empty string, and split keeps empty entries between
        // commas. Blank names are skipped, so in that case no clicks happen.
        for (String name : System.getProperty("app.click", "").split(",")) {
            if (name.isBlank()) {
                continue;
            }
            // getIdentifier returns 0 for an unknown name, and that case becomes the error below
            // rather than a lookup of id 0.
            int id = activity.getResources().getIdentifier(name.trim(), "id", activity.getPackageName());
            View view = id == 0 ? null : activity.findViewById(id);
            if (view == null) {
                throw new IllegalArgumentException("no view with id '" + name + "'");
            }
            view.performClick();
            // Runs whatever the click posted, so any activity it starts is recorded before follow
            // looks for it.
            shadowOf(Looper.getMainLooper()).idle();
            controller = follow(controller);
            activity = controller.get();
            settle(activity);
            dump(activity.getWindow().getDecorView(), "");
            // step is incremented before use, so the first click writes screen-1.png after
            // screen-0.png.
            System.out.println("clicked " + name + " -> screen: "
                    + render(activity, new File(dir, "screen-" + (++step) + ".png")).getAbsolutePath());
        }
    }

    /** Draws frames for a second and a half, as the screen would, so that view animations play out. */
    private static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Three draws, each followed by 500 ms of looper time, make 1.5 s in all. The draws let
        // animations advance, and the same bitmap is reused for each.
        for (int i = 0; i < 3; i++) {
            decor.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Starts the activity an intent names, as the system would: created, resumed, focused. */
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // An implicit intent is resolved against the package manager first, so that its class name
        // can be loaded.
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and visible. Window
        // focus is then given, as the system would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started " + type.getName());
        return controller;
    }

    /** Follows the activities that the current one starts, as the system would show them. */
    private static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> current)
            throws ClassNotFoundException {
        // Allows at most five hops. Each hop takes the next intent the current activity started.
        // An intent that no activity resolves is logged and skipped, but it still counts as a hop.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (next.getComponent() == null && next.resolveActivity(current.get().getPackageManager()) == null) {
                System.out.println("asked another app for " + next);
                continue;
            }
            // The new activity becomes current, so the next hop reads what it started. Activities
            // started earlier are left as they are.
            current = start(next);
        }
        return current;
    }

    private static File render(Activity activity, File out) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the output directory if it is missing. PNG is lossless, so the quality of 100
        // has no effect.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    private static void dump(View view, String indent) {
        // Builds one line per view, indented two spaces per depth, such as: Button #ok "OK"
        // [200x96] gone.
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException ignored) {
                // id generated at run time
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        // GONE and INVISIBLE are the only other visibility values, so the second branch means
        // invisible.
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        System.out.println(line);
        // Recurses into each child in child order with two more spaces of indent, giving a
        // depth-first listing.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
