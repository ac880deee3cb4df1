package androidx.window;

import java.util.List;

/**
 * Stands for androidx.window 1.0.0-alpha01's WindowLayoutInfo: the display features of a window.
 */
public final class WindowLayoutInfo {

    private final List<DisplayFeature> displayFeatures;

    public WindowLayoutInfo(List<DisplayFeature> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    public List<DisplayFeature> getDisplayFeatures() {
        return displayFeatures;
    }
}
