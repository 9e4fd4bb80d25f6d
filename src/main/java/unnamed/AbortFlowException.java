package unnamed;

// stops a collection early; owner is the collector that stopped it
public final class AbortFlowException extends RuntimeException {
    public final Object owner;

    public AbortFlowException(Object owner) {
        this.owner = owner;
    }
}
