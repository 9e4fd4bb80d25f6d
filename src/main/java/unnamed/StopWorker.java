/*
 * Calls WireGuardEngine.down and clears WgState.active only if down returns without throwing.
 */
package unnamed;

// takes the WireGuard tunnel down
public final class StopWorker implements Runnable {
    public final int kind;

    public StopWorker(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        WireGuardEngine.down();
        WgState.active = false;
    }
}
