/*
 * Callback that receives each WindowLayoutInfo delivered to it.
 */
package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

public interface LayoutListener {
    void accept(WindowLayoutInfo info);
}
