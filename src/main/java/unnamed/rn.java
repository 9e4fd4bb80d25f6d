package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

// the iterator aa hands out; aa holds no entries
public final class rn implements Iterator {
    @Override
    public final boolean hasNext() {
        return false;
    }

    @Override
    public final Object next() {
        throw new NoSuchElementException();
    }
}
