package unnamed;

// what DelegatingObserver tells of content changes
public abstract class Bindable {
    public Object callback;

    public abstract void notifyContentChanged();
}
