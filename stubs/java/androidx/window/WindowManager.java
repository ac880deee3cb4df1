package androidx.window;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * Stands for androidx.window 1.0.0-alpha01's WindowManager (that version is served by no
 * registry this build reads): it reports what its WindowBackend gives. Without one it stands for a
 * device with no fold: posture unknown, no display features, no posture changes.
 */
public final class WindowManager {

    private static final WindowBackend NO_FOLD = new WindowBackend() {
        @Override
        public DeviceState getDeviceState() {
            return new DeviceState(DeviceState.POSTURE_UNKNOWN);
        }

        @Override
        public WindowLayoutInfo getWindowLayoutInfo(Context context) {
            return new WindowLayoutInfo(Collections.<DisplayFeature>emptyList());
        }

        @Override
        public void registerDeviceStateChangeCallback(Executor executor, Consumer<DeviceState> callback) {
        }

        @Override
        public void unregisterDeviceStateChangeCallback(Consumer<DeviceState> callback) {
        }
    };

    private final Context context;
    private final WindowBackend backend;

    public WindowManager(Context context, WindowBackend windowBackend) {
        this.context = context;
        this.backend = windowBackend != null ? windowBackend : NO_FOLD;
    }

    public DeviceState getDeviceState() {
        return backend.getDeviceState();
    }

    public WindowLayoutInfo getWindowLayoutInfo() {
        return backend.getWindowLayoutInfo(context);
    }

    public void registerDeviceStateChangeCallback(Executor executor, Consumer<DeviceState> callback) {
        backend.registerDeviceStateChangeCallback(executor, callback);
    }

    public void unregisterDeviceStateChangeCallback(Consumer<DeviceState> callback) {
        backend.unregisterDeviceStateChangeCallback(callback);
    }
}
