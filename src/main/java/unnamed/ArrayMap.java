/*
 * Map built on ArrayMapBase's hash and slot arrays, adding the Map view accessors and bulk key
 * operations. Each view is created on first request and kept in its field, so later calls return
 * the same object. The bulk key methods loop over the given collection and delegate to the base
 * containsKey and remove.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class ArrayMap extends ArrayMapBase implements Map {

	/** Cached entry set. */
	public MapEntrySet entrySetCache;

	/** Cached key set. */
	public MapKeySet keySetCache;

	/** Cached values. */
	public MapValues valuesCache;

	@Override
	public final Set entrySet() {
		MapEntrySet es = entrySetCache;
		if (es == null) {
			es = new MapEntrySet(this, 0);
			entrySetCache = es;
		}
		return es;
	}

	public final boolean containsAllKeys(Collection collection) {
		for (Object k : collection) {
			if (!super.containsKey(k)) {
				return false;
			}
		}
		return true;
	}

	public final boolean removeAllKeys(Collection collection) {
		// Returns true when at least one key was removed, judged only by comparing size before and
		// after the loop.
		int oldSize = size;
		for (Object k : collection) {
			super.remove(k);
		}
		return oldSize != size;
	}

	@Override
	public final Set keySet() {
		MapKeySet ks = keySetCache;
		if (ks == null) {
			ks = new MapKeySet(this);
			keySetCache = ks;
		}
		return ks;
	}

	@Override
	public final void putAll(Map map) {
		int newSize = size + map.size();
		int oldSize = size;
		int n = hashes.length;
		// Grows storage as if every incoming key were new, with two array slots per entry: 3
		// entries plus a 2-entry map gives 5 hashes and 10 slots.
		if (n < newSize) {
			hashes = Arrays.copyOf(hashes, newSize);
			array = Arrays.copyOf(array, newSize << 1);
		}
		if (size != oldSize) {
			throw new ConcurrentModificationException();
		}
		for (Object obj : map.entrySet()) {
			Map.Entry e2 = (Map.Entry) obj;
			put(e2.getKey(), e2.getValue());
		}
	}

	@Override
	public final Collection values() {
		MapValues vs = valuesCache;
		if (vs == null) {
			vs = new MapValues(1, this);
			valuesCache = vs;
		}
		return vs;
	}

}
