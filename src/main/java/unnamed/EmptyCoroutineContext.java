package unnamed;

import java.io.Serializable;

public final class EmptyCoroutineContext implements ICoroutineContext, Serializable {
	@Override
	public final ICoroutineContext plus(ICoroutineContext context) {
		return context;
	}

	@Override
	public final ICoroutineContextElement get(ICoroutineContextKey key) {
		return null;
	}

	@Override
	public final Object fold(Object initial, BinaryOperation operation) {
		return initial;
	}

	@Override
	public final ICoroutineContext minusKey(ICoroutineContextKey key) {
		return this;
	}

	@Override
	public final int hashCode() {
		return 0;
	}

	@Override
	public final String toString() {
		return "EmptyCoroutineContext";
	}

	public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();
}
