package unnamed;

public final class UnitType {
    public static final UnitType INSTANCE = new UnitType();

    @Override
    public String toString() {
        return "Unit";
    }
}
