package unnamed;

public interface ICoroutineContextKey {
}
