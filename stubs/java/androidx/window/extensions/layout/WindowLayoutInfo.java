package androidx.window.extensions.layout;

import java.util.List;

// Stand-in for the device's window extensions: one layout, the list of its display features.
public final class WindowLayoutInfo {
    private final List displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    public List getDisplayFeatures() {
        return displayFeatures;
    }
}
