package unnamed;

import android.app.Notification;

// Notification.Builder settings that exist from API 36; the SDK built against (35) has none of them
public final class BuilderApi36 {
    public static void apply(Notification.Builder builder) {
    }
}
