/*
 * Keeps only the two fields; Flutter's MethodCall also offers argument(key) and hasArgument(key)
 * lookups.
 */
package unnamed;

// Stand-in for Flutter's MethodCall.
public final class CallData {
    public final String method;
    public final Object arguments;

    public CallData(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
