package unnamed;

public interface BinaryOperation {
    Object invoke(Object accumulated, Object element);
}
