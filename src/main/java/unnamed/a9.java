package unnamed;

import kotlin.collections.ArrayDeque;

public abstract class a9 extends p5 {
    public static final int i;
    public long f;
    public boolean g;
    public ArrayDeque h;

    static {
        i = 0;
    }

    // a true flag counts in the upper 32 bits of f, a false one in the lower
    public final void d(boolean upper) {
        if ((f -= upper ? 4294967296L : 1L) <= 0L && g) {
            shutdown();
        }
    }

    public final void e(boolean upper) {
        f = (upper ? 4294967296L : 1L) + f;
        if (!upper) {
            g = true;
        }
    }

    // runs one queued task, if there is one
    public final boolean i() {
        ArrayDeque queue = this.h;
        if (queue == null) {
            return false;
        }
        k8 task = (k8) (queue.isEmpty() ? null : queue.removeFirst());
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    public abstract long h();

    public abstract void shutdown();
}
