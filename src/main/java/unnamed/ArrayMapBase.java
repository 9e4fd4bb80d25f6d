/*
 * Keeps a map in two parallel arrays: hashes holds each key's hash in ascending order, and array
 * holds the key at 2i and its value at 2i+1 for the same index i. A lookup binary-searches hashes,
 * then runs equals over the run of equal hashes, so null keys (hash 0) and colliding keys both
 * work. put and removeAt shift both arrays together to keep that pairing, and the view iterators
 * walk the pairs by index.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

// Keys are kept in order of their hash codes; array holds key, value pairs side by side.
public abstract class ArrayMapBase {
    public int[] hashes = new int[0];
    public Object[] array = new Object[0];
    /**
     * Slots from size onward in hashes may hold stale values, which is harmless because every
     * search and loop stops at size.
     */
    public int size;

    // the key's index, or ~(where it would go) when it is absent
    public final int indexOfKey(Object key) {
        int hash = key == null ? 0 : key.hashCode();
        // A miss already comes back as ~(insertion point), which is the same encoding this method
        // returns for an absent key.
        int found = Arrays.binarySearch(hashes, 0, size, hash);
        if (found < 0) {
            return found;
        }
        int i = found;
        // binarySearch may land anywhere inside a run of equal hashes, so step back to the first
        // slot of that run before scanning.
        while (i > 0 && hashes[i - 1] == hash) {
            i--;
        }
        for (; i < size && hashes[i] == hash; i++) {
            if (Objects.equals(key, array[i << 1])) {
                return i;
            }
        }
        // Here i is just past the run, so a new colliding key goes after it: for hashes [3,5,5,9]
        // and an absent key of hash 5, this returns ~3.
        return ~i;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(value, array[(i << 1) + 1])) {
                return true;
            }
        }
        return false;
    }

    public Object get(Object key) {
        int i = indexOfKey(key);
        return i >= 0 ? array[(i << 1) + 1] : null;
    }

    public Object put(Object key, Object value) {
        int i = indexOfKey(key);
        if (i >= 0) {
            Object old = array[(i << 1) + 1];
            array[(i << 1) + 1] = value;
            return old;
        }
        i = ~i;
        if (size == hashes.length) {
            // A small map grows to 4; otherwise capacity doubles, so a full map of 4 goes to 8
            // hashes and 16 array slots.
            int capacity = size < 4 ? 4 : size * 2;
            hashes = Arrays.copyOf(hashes, capacity);
            array = Arrays.copyOf(array, capacity << 1);
        }
        System.arraycopy(hashes, i, hashes, i + 1, size - i);
        System.arraycopy(array, i << 1, array, (i + 1) << 1, (size - i) << 1);
        hashes[i] = key == null ? 0 : key.hashCode();
        array[i << 1] = key;
        array[(i << 1) + 1] = value;
        size++;
        return null;
    }

    public Object remove(Object key) {
        int i = indexOfKey(key);
        return i >= 0 ? removeAt(i) : null;
    }

    public final Object removeAt(int i) {
        Object old = array[(i << 1) + 1];
        System.arraycopy(hashes, i + 1, hashes, i, size - i - 1);
        System.arraycopy(array, (i + 1) << 1, array, i << 1, (size - i - 1) << 1);
        size--;
        // The vacated last pair is nulled so the map keeps no reference to the removed key or
        // value.
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    public void clear() {
        hashes = new int[0];
        array = new Object[0];
        size = 0;
    }

    // a live iterator over the keys (0), the values (1) or the entries (2); remove takes the
    // last returned pair out of the map
    public final Iterator viewIterator(int kind) {
        return new Iterator() {
            int next;
            boolean canRemove;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public Object next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                int i = next++;
                canRemove = true;
                Object key = array[i << 1];
                Object value = array[(i << 1) + 1];
                // Entries are immutable snapshots, so calling setValue on one throws.
                return kind == 0 ? key : kind == 1 ? value : new AbstractMap.SimpleImmutableEntry(key, value);
            }

            @Override
            public void remove() {
                if (!canRemove) {
                    throw new IllegalStateException();
                }
                // Stepping next back makes the pair that slid into the removed slot the next one
                // returned, so it is not skipped.
                removeAt(--next);
                canRemove = false;
            }
        };
    }
}
