/*
 * Contract: awaitProgress takes a SuspendContinuation and returns an Object.
 */
package unnamed;

public interface ProgressListener {
    Object awaitProgress(SuspendContinuation continuation);
}
