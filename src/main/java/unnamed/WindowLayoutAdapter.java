/*
 * Shares one layout-info multicaster per Context among any number of listeners, with all
 * bookkeeping under one lock. The first listener for a Context creates the multicaster. For an
 * Activity, it subscribes the multicaster's accept method to the window layout component through
 * the consumer bridge; for any other context, it sends an empty layout at once. Removing a
 * Context's last listener drops its multicaster and invokes the method held in its stored
 * registration.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Reflection;

public final class WindowLayoutAdapter implements LayoutBackend {

	public final ReentrantLock lock;

	public final ConsumerBridge consumerAdapter;

	public final WindowLayoutComponent component;

	/**
	 * Three maps are kept in step under lock: context to multicaster, listener to its context, and
	 * multicaster to its registration, the last filled only for Activity contexts.
	 */
	public final LinkedHashMap containerByContext;

	public final LinkedHashMap contextByListener;

	public final LinkedHashMap registrationByContainer;

	public WindowLayoutAdapter(WindowLayoutComponent component, ConsumerBridge consumerAdapter) {
		this.component = component;
		this.consumerAdapter = consumerAdapter;
		this.lock = new ReentrantLock();
		this.containerByContext = new LinkedHashMap();
		this.contextByListener = new LinkedHashMap();
		this.registrationByContainer = new LinkedHashMap();
	}

	@Override
	public final void removeListener(LayoutListener listener) {
		try {
			lock.lock();
			try {
				// A listener that was never added, or whose context no longer has a multicaster,
				// is ignored.
				Context context = (Context) contextByListener.get(listener);
				if (context == null) {
					return;
				}
				LayoutInfoMulticaster container = (LayoutInfoMulticaster) containerByContext.get(context);
				if (container == null) {
					return;
				}
				Set listeners = container.listeners;
				// The multicaster's own lock is taken around the removal, nested inside the
				// adapter lock.
				ReentrantLock containerLock = container.lock;
				containerLock.lock();
				try {
					listeners.remove(listener);
				} finally {
					containerLock.unlock();
				}
				contextByListener.remove(listener);
				// Only a context's last listener ends its entry: with two listeners on one
				// activity, removing the first leaves the subscription in place.
				if (listeners.isEmpty()) {
					containerByContext.remove(context);
					ConsumerRegistration token = (ConsumerRegistration) registrationByContainer.remove(container);
					if (token != null) {
						// Invoked reflectively; a failure here is rethrown unchanged, after the
						// finally block has released the adapter lock.
						token.method.invoke(token.target, token.argument);
					}
				}
			} finally {
				lock.unlock();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final void addListener(Context context, ListenerExecutor executor, LayoutListener listener) {
		try {
			lock.lock();
			try {
				// When the context already has a multicaster, the listener just joins it and no
				// new subscription is made.
				LayoutInfoMulticaster container = (LayoutInfoMulticaster) containerByContext.get(context);
				if (container != null) {
					container.addListener(listener);
					contextByListener.put(listener, context);
				} else {
					LayoutInfoMulticaster newContainer = new LayoutInfoMulticaster(context);
					containerByContext.put(context, newContainer);
					contextByListener.put(listener, context);
					newContainer.addListener(listener);
					// Only Activity contexts get a registration entry, so only for them does
					// removing the last listener have a method to invoke.
					if (context instanceof Activity) {
						ConsumerRegistration binding = consumerAdapter.subscribe(component, Reflection.getOrCreateKotlinClass(WindowLayoutInfo.class), (Activity) context,
								new FunctionRef(1, newContainer, LayoutInfoMulticaster.class, "accept",
										"accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0));
						registrationByContainer.put(newContainer, binding);
					} else {
						// без Activity данных о сгибах нет — сразу отдаём пустой макет
						newContainer.accept(new WindowLayoutInfo(EmptyList.INSTANCE));
					}
				}
			} finally {
				lock.unlock();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// пробрасывает проверяемое исключение без объявления throws
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
