package unnamed;

public enum v5 {
    COROUTINE_SUSPENDED
}
