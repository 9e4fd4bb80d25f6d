/*
 * A FlowCollector that routes each emitted value by kind. Kind 0 hands the value to a Consumer.
 * Kind 1 resumes a SuspendNode unless its state source is active. Any other kind stores the value
 * in an ObjectRef and aborts collection.
 */
package unnamed;

import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

// Несколько обработчиков в одном классе; ветку выбирает kind.
public final class DispatchFunction implements FlowCollector {
    public final int kind;
    public final Object target;

    public DispatchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                ((Consumer) this.target).accept(obj);
                return Unit.INSTANCE;
            case 1:
                Object invoke;
                SuspendNode suspendNode = (SuspendNode) this.target;
                // Returning COROUTINE_SUSPENDED from emit suspends the upstream flow until resume
                // completes; any other result lets collection go on with Unit.
                if (!(suspendNode.stateSource.currentState() instanceof ActiveState) && (invoke = suspendNode.resume(true, continuation)) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return invoke;
                }
                return Unit.INSTANCE;
            default:
                // запоминает значение и обрывает дальнейший сбор
                ((Ref.ObjectRef) this.target).element = obj;
                // The exception carries this collector as its owner, so the catching code can tell
                // its own abort from others.
                throw new AbortFlowException(this);
        }
    }
}
