package unnamed;

// holds the value collected last
public final class pm {
    public Object d;
}
