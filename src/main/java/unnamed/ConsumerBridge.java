/*
 * Subscribes a FunctionRef to window-layout updates for one activity and returns a
 * ConsumerRegistration that can undo the subscription. The listener casts each WindowLayoutInfo to
 * the Java class of the given KClass, then invokes the callback reflectively. Reflective failures
 * are rethrown as IllegalStateException because Consumer.accept cannot throw checked exceptions.
 */
package unnamed;

import android.app.Activity;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.function.Consumer;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public class ConsumerBridge {
    // hands each layout the component reports for the activity to callback
    public ConsumerRegistration subscribe(WindowLayoutComponent component, KClass type, Activity activity,
                                          FunctionRef callback) throws NoSuchMethodException {
        Consumer<WindowLayoutInfo> consumer = info -> {
            try {
                callback.invoke(JvmClassMappingKt.getJavaClass(type).cast(info));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        component.addWindowLayoutInfoListener(activity, consumer);
        // The registration keeps this same consumer instance, because removal must be given the
        // exact object that was added.
        return new ConsumerRegistration(
                WindowLayoutComponent.class.getMethod("removeWindowLayoutInfoListener", Consumer.class),
                component, consumer);
    }
}
