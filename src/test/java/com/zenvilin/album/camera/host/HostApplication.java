package com.zenvilin.album.camera.host;

import com.squareup.leakcanary.internal.LeakCanaryInternals;
import com.zenvilin.album.camera.base.NaturalApplication;
import com.zenvilin.base.util.EventBus;

import org.koin.core.context.GlobalContextExtKt;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.subjects.PublishSubject;

/**
 * The host's stand-in for a fresh process: Robolectric creates the application again for every
 * test in one JVM, so the Koin and LeakCanary starts that a new process would not have are
 * dropped before the app starts, and the event bus is new, without the screens that earlier tests
 * left open. The device's storage has 2 GB free (the host's reports none).
 */
public class HostApplication extends NaturalApplication {

    @Override
    public void onCreate() {
        // Koin is stopped before super.onCreate starts it again in the same JVM.
        GlobalContextExtKt.stopKoin();
        LeakCanaryInternals.installedRefWatcher = null;
        // The new bus is set before super.onCreate, so the app subscribes to it rather than to the
        // last test's bus.
        ReflectionHelpers.setField(EventBus.getDefault(), "bus", PublishSubject.create().toSerialized());
        // With Robolectric's 4096-byte blocks, 1 << 19 free blocks is 2 GiB and 1 << 20 blocks is
        // 4 GiB in all.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        super.onCreate();
    }
}
