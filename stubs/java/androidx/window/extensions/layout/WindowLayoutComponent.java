package androidx.window.extensions.layout;

import android.app.Activity;

import java.util.function.Consumer;

// Stand-in for the device's window extensions: the component that reports fold and hinge layouts.
public interface WindowLayoutComponent {
    void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> consumer);

    void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer);
}
