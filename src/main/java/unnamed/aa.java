package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

public final class aa implements Iterable {
    public final WeakHashMap d = new WeakHashMap<>();

    public aa() {
        new HashMap<>();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof aa)) {
            return false;
        }
        aa map = (aa) other;
        iterator();
        map.iterator();
        return true;
    }

    @Override
    public final int hashCode() {
        iterator();
        return 0;
    }

    // every iterator handed out is tracked weakly
    @Override
    public final Iterator iterator() {
        rn it = new rn();
        d.put(it, Boolean.FALSE);
        return it;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        iterator();
        return sb.append("]").toString();
    }
}
