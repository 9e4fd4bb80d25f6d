/*
 * Key set backed by the map: it iterates with viewIterator(0), so iterator removal deletes the
 * pair, and contains uses the hash lookup instead of a linear scan.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

// the live key view of an ArrayMap
public final class MapKeySet extends AbstractSet {
    public final ArrayMap map;

    public MapKeySet(ArrayMap map) {
        this.map = map;
    }

    @Override
    public final Iterator iterator() {
        return map.viewIterator(0);
    }

    @Override
    public final int size() {
        return map.size;
    }

    @Override
    public final boolean contains(Object key) {
        return map.containsKey(key);
    }
}
