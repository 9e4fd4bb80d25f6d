package unnamed;

import kotlin.collections.ArrayDeque;
import kotlinx.coroutines.CoroutineDispatcher;

public abstract class EventLoop extends CoroutineDispatcher {
    public static final int i;
    public long useCount;
    public boolean shared;
    public ArrayDeque unconfinedQueue;

    static {
        i = 0;
    }

    // a true flag counts in the upper 32 bits of useCount, a false one in the lower
    public final void decrementUseCount(boolean upper) {
        if ((useCount -= upper ? 4294967296L : 1L) <= 0L && shared) {
            shutdown();
        }
    }

    public final void incrementUseCount(boolean upper) {
        useCount = (upper ? 4294967296L : 1L) + useCount;
        if (!upper) {
            shared = true;
        }
    }

    // runs one queued task, if there is one
    public final boolean processUnconfinedEvent() {
        ArrayDeque queue = this.unconfinedQueue;
        if (queue == null) {
            return false;
        }
        DispatchedTask task = (DispatchedTask) (queue.isEmpty() ? null : queue.removeFirst());
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    public abstract long processNextEvent();

    public abstract void shutdown();
}
