package unnamed;

// the update channel is made by UpdateService itself right after this call
public final class NotificationHelper {
    public static void prepare() {
    }
}
