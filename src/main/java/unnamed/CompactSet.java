/*
 * LinkedHashSet subclass whose constructor only presets the initial capacity.
 */
package unnamed;

import java.util.LinkedHashSet;

// an insertion-ordered set
public final class CompactSet extends LinkedHashSet {
    public CompactSet(int capacity) {
        super(capacity);
    }
}
