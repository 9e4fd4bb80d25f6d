package unnamed;

public interface ICoroutineContext {
    ICoroutineContext plus(ICoroutineContext context);

    ICoroutineContextElement get(ICoroutineContextKey key);

    Object fold(Object initial, BinaryOperation operation);

    ICoroutineContext minusKey(ICoroutineContextKey key);
}
