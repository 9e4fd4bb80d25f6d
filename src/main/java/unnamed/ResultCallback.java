package unnamed;

@FunctionalInterface
public interface ResultCallback {
    Object invoke(Object ok, Object error);
}
