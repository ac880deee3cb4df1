package androidx.window;

/**
 * Stands for androidx.window 1.0.0-alpha01's DeviceState (that version is served by no registry
 * this build reads): the posture of a foldable device.
 */
public final class DeviceState {

    public static final int POSTURE_UNKNOWN = 0;
    public static final int POSTURE_CLOSED = 1;
    public static final int POSTURE_HALF_OPENED = 2;
    public static final int POSTURE_OPENED = 3;
    public static final int POSTURE_FLIPPED = 4;

    private final int posture;

    public DeviceState(int posture) {
        this.posture = posture;
    }

    public int getPosture() {
        return posture;
    }
}
