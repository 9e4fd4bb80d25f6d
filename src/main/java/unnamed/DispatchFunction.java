package unnamed;

import java.util.function.Consumer;

// Несколько обработчиков в одном классе; ветку выбирает kind.
public final class DispatchFunction implements pa {
    public final int kind;
    public final Object target;

    public DispatchFunction(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object c(Object obj, h5 continuation) {
        switch (this.kind) {
            case 0:
                ((Consumer) this.target).accept(obj);
                return UnitType.INSTANCE;
            case 1:
                Object invoke;
                SuspendNode suspendNode = (SuspendNode) this.target;
                if (!(suspendNode.stateSource.currentState() instanceof ActiveState) && (invoke = suspendNode.resume(true, continuation)) == v5.COROUTINE_SUSPENDED) {
                    return invoke;
                }
                return UnitType.INSTANCE;
            default:
                // запоминает значение и обрывает дальнейший сбор
                ((pm) this.target).d = obj;
                throw new a(this);
        }
    }
}
