package unnamed;

public final class KotlinClasses {
    public static Class get(Class type) {
        return type;
    }
}
