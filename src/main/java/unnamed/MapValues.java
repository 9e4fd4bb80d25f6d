/*
 * Value collection backed by the map through viewIterator(1): contains scans linearly, and
 * iterator removal deletes the whole key-value pair.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;

// the live value view of an ArrayMap
public final class MapValues extends AbstractCollection {
    public final int kind;
    public final ArrayMap map;

    public MapValues(int kind, ArrayMap map) {
        this.kind = kind;
        this.map = map;
    }

    @Override
    public final Iterator iterator() {
        return map.viewIterator(1);
    }

    @Override
    public final int size() {
        return map.size;
    }
}
