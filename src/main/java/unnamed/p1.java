package unnamed;

import java.util.ArrayDeque;

// the queue of tasks waiting to run
public final class p1 extends ArrayDeque<Object> {
}
