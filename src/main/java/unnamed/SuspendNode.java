package unnamed;

public abstract class SuspendNode {
    public Source stateSource;

    public abstract Object resume(boolean value, h5 continuation);

    public interface Source {
        Object currentState();
    }
}
