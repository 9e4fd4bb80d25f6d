/*
 * Contract for adding LayoutListeners for a Context with an executor, and for removing them again.
 */
package unnamed;

import android.content.Context;

public interface LayoutBackend {
    void addListener(Context context, ListenerExecutor executor, LayoutListener listener);

    void removeListener(LayoutListener listener);
}
