/*
 * Promotes the service to the foreground with the given notification, a fixed notification id and
 * the data-sync foreground service type.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(22096, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
