package unnamed;

import kotlin.coroutines.Continuation;

// a collector: takes one value, may suspend
public interface pa {
    Object c(Object value, Continuation continuation);
}
