package unnamed;

// a queued task
public interface k8 extends Runnable {
}
