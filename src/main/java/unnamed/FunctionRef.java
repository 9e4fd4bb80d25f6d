/*
 * invoke scans owner's public methods for the first one whose name matches and whose parameter
 * count equals arity, then calls it on receiver with the single argument. If no method matches, it
 * throws NoSuchMethodException carrying signature.
 */
package unnamed;

import java.lang.reflect.Method;

// a reference to the named one-argument method of owner, bound to receiver
public final class FunctionRef {
    public final int arity;
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;

    public FunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }

    public final Object invoke(Object argument) throws ReflectiveOperationException {
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) {
                // Only one argument is passed here, so an arity other than 1 makes Method.invoke
                // throw IllegalArgumentException.
                return method.invoke(receiver, argument);
            }
        }
        throw new NoSuchMethodException(signature);
    }
}
