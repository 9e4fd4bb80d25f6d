/*
 * Executor subtype that LayoutBackend.addListener takes alongside each listener.
 */
package unnamed;

import java.util.concurrent.Executor;

public interface ListenerExecutor extends Executor {
}
