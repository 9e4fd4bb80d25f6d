/*
 * Abstract resumable node with a Source it can ask for the current state.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public abstract class SuspendNode {
    public Source stateSource;

    public abstract Object resume(boolean value, Continuation continuation);

    public interface Source {
        Object currentState();
    }
}
