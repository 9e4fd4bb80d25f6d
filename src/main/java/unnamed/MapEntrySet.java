/*
 * Entry set backed by the map: it iterates with viewIterator(2), yielding immutable entries, and
 * the iterator's remove deletes the pair from the map.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

// the live entry view of an ArrayMap
public final class MapEntrySet extends AbstractSet {
    public final ArrayMap map;
    public final int kind;

    public MapEntrySet(ArrayMap map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public final Iterator iterator() {
        return map.viewIterator(2);
    }

    @Override
    public final int size() {
        return map.size;
    }
}
