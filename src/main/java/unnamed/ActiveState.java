package unnamed;

// marks a state that is still active
public interface ActiveState {
}
