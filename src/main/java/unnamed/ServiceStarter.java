/*
 * Starts a service through Context.startForegroundService, which exists from API 26.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    public static void startForeground(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
