package unnamed;

public final class MapSizing {
    // a HashMap of this capacity holds n entries at the default load factor 0.75 without a resize
    public static int capacity(int n) {
        return n < 3 ? n + 1 : (int) (n / 0.75f + 1.0f);
    }
}
