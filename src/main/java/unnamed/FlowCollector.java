package unnamed;

import kotlin.coroutines.Continuation;

// a collector: takes one value, may suspend
public interface FlowCollector {
    Object emit(Object value, Continuation continuation);
}
