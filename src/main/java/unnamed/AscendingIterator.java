package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

// the iterator SafeIterableMap hands out; SafeIterableMap holds no entries
public final class AscendingIterator implements Iterator {
    @Override
    public final boolean hasNext() {
        return false;
    }

    @Override
    public final Object next() {
        throw new NoSuchElementException();
    }
}
