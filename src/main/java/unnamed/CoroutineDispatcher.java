package unnamed;

// a task dispatcher
public abstract class CoroutineDispatcher {
}
