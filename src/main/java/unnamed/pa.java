package unnamed;

// a collector: takes one value, may suspend
public interface pa {
    Object c(Object value, h5 continuation);
}
