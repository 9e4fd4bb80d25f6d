/*
 * Static helpers for Notification.Builder setters added in API 29: one passes the caller's
 * contextual-actions flag, and the other sets bubble metadata to null.
 */
package unnamed;

import android.app.Notification;

// Notification.Builder settings that exist from API 29
public final class BuilderApi29 {
    public static void applyContextualActions(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void applyBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
