package androidx.window;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/**
 * Stands for androidx.window 1.0.0-alpha01's WindowBackend: the device side that reports the
 * posture and the window's display features.
 */
public interface WindowBackend {

    DeviceState getDeviceState();

    WindowLayoutInfo getWindowLayoutInfo(Context context);

    void registerDeviceStateChangeCallback(Executor executor, Consumer<DeviceState> callback);

    void unregisterDeviceStateChangeCallback(Consumer<DeviceState> callback);
}
