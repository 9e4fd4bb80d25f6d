package unnamed;

// a queued task
public interface DispatchedTask extends Runnable {
}
