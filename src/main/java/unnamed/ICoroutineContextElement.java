package unnamed;

public interface ICoroutineContextElement {
}
