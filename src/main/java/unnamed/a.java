package unnamed;

// stops a collection early; owner is the collector that stopped it
public final class a extends RuntimeException {
    public final Object owner;

    public a(Object owner) {
        this.owner = owner;
    }
}
