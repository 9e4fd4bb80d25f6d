/*
 * Caches the latest WindowLayoutInfo and fans it out to each registered LayoutListener in
 * insertion order. A single ReentrantLock guards both last and listeners, so a listener added
 * during a broadcast waits until it ends and then receives that same value.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

// hands each layout of one context to all of its listeners; a new listener gets the last one
public final class LayoutInfoMulticaster {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    public final Set listeners = new LinkedHashSet();
    public WindowLayoutInfo last;

    public LayoutInfoMulticaster(Context context) {
        this.context = context;
    }

    public final void accept(WindowLayoutInfo info) {
        lock.lock();
        try {
            last = info;
            for (Object listener : listeners) {
                ((LayoutListener) listener).accept(info);
            }
        } finally {
            lock.unlock();
        }
    }

    public final void addListener(LayoutListener listener) {
        lock.lock();
        try {
            // The replay runs before the add, so a new listener gets the cached value exactly
            // once, or nothing if no layout has arrived yet.
            if (last != null) {
                listener.accept(last);
            }
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }
}
