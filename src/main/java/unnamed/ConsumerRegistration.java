package unnamed;

import java.lang.reflect.Method;

// how to take a subscription back: method.invoke(target, argument)
public final class ConsumerRegistration {
    public final Method method;
    public final Object target;
    public final Object argument;

    public ConsumerRegistration(Method method, Object target, Object argument) {
        this.method = method;
        this.target = target;
        this.argument = argument;
    }
}
