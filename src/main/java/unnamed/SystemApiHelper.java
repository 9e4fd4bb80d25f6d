/*
 * Static one-line wrappers, each calling one newer Android platform API with fixed arguments.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class SystemApiHelper {
    public static void showSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Priority 0 registers the callback at the dispatcher's default priority.
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }

    public static PackageManager.ResolveInfoFlags defaultResolveFlags() {
        // A value of zero means no resolve flags are set.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread, with no timeout, until the fence signals.
        fence.awaitForever();
    }
}
