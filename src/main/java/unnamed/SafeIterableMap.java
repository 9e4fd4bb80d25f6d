/*
 * An Iterable whose every iterator is an empty AscendingIterator. Each iterator handed out is
 * stored as a WeakHashMap key, so it stays tracked only while still reachable. Any two instances
 * are equal and hashCode is always 0. equals, hashCode and toString each create and register an
 * iterator, and toString always gives [].
 */
package unnamed;

import java.util.Iterator;
import java.util.WeakHashMap;

public final class SafeIterableMap implements Iterable {
    public final WeakHashMap iterators = new WeakHashMap<>();

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) other;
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
        AscendingIterator it = new AscendingIterator();
        iterators.put(it, Boolean.FALSE);
        return it;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        iterator();
        return sb.append("]").toString();
    }
}
