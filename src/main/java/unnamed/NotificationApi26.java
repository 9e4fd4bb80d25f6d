/*
 * Static helpers for Notification.Builder calls added in API 26. newBuilder creates a builder on
 * channel vektor_update, and from API 26 that channel must exist for the notification to show. The
 * other helpers set the badge icon to none, clear the settings text and shortcut id, set a timeout
 * of 0 and alert for every group member.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

// Notification.Builder settings that exist from API 26, each left at its default
public final class NotificationApi26 {
    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, "vektor_update");
    }

    public static void applyBadgeIconType(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void applySettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void applyShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void applyTimeout(Notification.Builder builder) {
        builder.setTimeoutAfter(0L);
    }

    public static void applyGroupAlertBehavior(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }
}
