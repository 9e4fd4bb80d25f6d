package unnamed;

import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Ref;

// Несколько обработчиков в одном классе; ветку выбирает kind.
public final class DispatchFunction implements pa {
    public final int kind;
    public final Object target;

    public DispatchFunction(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object c(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                ((Consumer) this.target).accept(obj);
                return Unit.INSTANCE;
            case 1:
                Object invoke;
                SuspendNode suspendNode = (SuspendNode) this.target;
                if (!(suspendNode.stateSource.currentState() instanceof ActiveState) && (invoke = suspendNode.resume(true, continuation)) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return invoke;
                }
                return Unit.INSTANCE;
            default:
                // запоминает значение и обрывает дальнейший сбор
                ((Ref.ObjectRef) this.target).element = obj;
                throw new a(this);
        }
    }
}
