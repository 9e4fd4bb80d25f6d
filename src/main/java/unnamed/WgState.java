package unnamed;

// the WireGuard tunnel's state, written from worker threads
public final class WgState {
    public static volatile boolean active;
    public static volatile String fallbackError;
}
