package unnamed;

// a continuation
public interface h5 {
}
