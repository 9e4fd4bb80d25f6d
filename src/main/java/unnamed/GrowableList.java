/*
 * Array-backed list that supports only appending, reading and sizing; the remaining AbstractList
 * mutators throw. items may be longer than length, and only the first length slots are elements.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Arrays;

// a list that grows as it is added to and can be frozen
public final class GrowableList extends AbstractList {
    public static final GrowableList EMPTY = new GrowableList(0);
    public Object[] items;
    public int length;
    public boolean readOnly;

    static {
        // EMPTY is shared by everyone, so it is frozen once at class load and any add on it
        // throws.
        EMPTY.readOnly = true;
    }

    public GrowableList(int capacity) {
        this.items = new Object[capacity];
    }

    public final void checkMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean add(Object element) {
        checkMutable();
        if (length == items.length) {
            // Growing to 2n+1 lets a zero-capacity list grow as well: capacity goes 0, then 1, 3,
            // 7.
            items = Arrays.copyOf(items, length * 2 + 1);
        }
        items[length++] = element;
        // Bumping modCount lets AbstractList's iterators detect an add made during iteration.
        modCount++;
        return true;
    }

    @Override
    public final Object get(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + length);
        }
        return items[index];
    }

    @Override
    public final int size() {
        return length;
    }
}
