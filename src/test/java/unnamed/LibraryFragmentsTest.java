/*
 * Checks small helper classes of the unnamed package, each against collaborators the test builds
 * by hand. They cover collections and their live views, observers and listeners that pass changes
 * on, and coroutine machinery. Fields such as holder.cursor, node.stateSource and
 * dispatcher.unconfinedQueue are set directly before the call under test, so each test controls
 * exactly the state the class reads. What a class hands on is seen through those collaborators, or
 * through static fields such as FlutterJNI.width, height and address.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.flow.internal.AbortFlowException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What each library fragment does for its caller. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentsTest {
    @Test
    public void arrayMapAndItsLiveViews() {
        ArrayMap map = new ArrayMap();
        // Two keys with colliding hash codes, plus a null key, make lookups depend on equals and
        // on the null-key path, not on the hash alone.
        map.put("Aa", 1);
        map.put("BB", 2); // the same hash code as "Aa"
        map.put(null, 3);
        map.putAll(Map.of("c", 4, "d", 5));
        // Putting an existing key returns its old value, 1, and overwrites it with 10.
        assertEquals(1, map.put("Aa", 10));
        assertEquals(Arrays.asList(10, 2, 3, 4, 5), Arrays.asList(map.get("Aa"), map.get("BB"), map.get(null), map.get("c"), map.get("d")));
        // containsAllKeys is true only when every listed key is present.
        assertTrue(map.containsValue(3) && map.containsAllKeys(List.of("BB", "d")) && !map.containsAllKeys(List.of("e")));
        // Removal through the key iterator, the values view and the entry view must each delete
        // from the map itself. That takes out BB, the null key (value 3) and c.
        for (Iterator<?> keys = map.keySet().iterator(); keys.hasNext(); ) {
            if ("BB".equals(keys.next())) {
                keys.remove();
            }
        }
        map.values().removeIf(value -> value.equals(3));
        map.entrySet().removeIf(entry -> "c".equals(((Map.Entry<?, ?>) entry).getKey()));
        // A TreeMap with natural ordering throws on a null key, so this copy also shows that the
        // null key is gone.
        assertEquals(Map.of("Aa", 10, "d", 5), new TreeMap<Object, Object>(map));
        assertTrue(map.keySet().contains("d") && !map.containsKey("BB") && !map.containsKey(null));
        // removeAllKeys reports whether anything was removed: true when d goes even though e is
        // absent, and false once nothing matches.
        assertTrue(map.removeAllKeys(List.of("d", "e")));
        assertFalse(map.removeAllKeys(List.of("d")));
        assertEquals(10, map.remove("Aa"));
        assertTrue(map.isEmpty() && map.entrySet().isEmpty());
    }

    @Test
    public void delegatingObserverRequeriesTheCursorOrTellsItsBindable() {
        CursorHolder holder = new CursorHolder();
        holder.cursor = new MatrixCursor(new String[] {"name"});
        DelegatingObserver observer = new DelegatingObserver(holder);
        assertTrue(observer.deliverSelfNotifications());
        // With autoRequery off, a change only marks the data invalid.
        observer.onChange(true);
        assertFalse(holder.dataValid);
        holder.autoRequery = true;
        // With autoRequery on, the change requeries the open cursor and the data becomes valid
        // again.
        observer.onChange(true);
        assertTrue(holder.dataValid);
        holder.dataValid = false;
        holder.cursor.close();
        // Once the cursor is closed, a change no longer makes the data valid.
        observer.onChange(true);
        assertFalse(holder.dataValid);
        int[] changes = {0};
        Bindable bindable = new Bindable() {
            @Override
            public void notifyContentChanged() {
                changes[0]++;
            }
        };
        // Bound to a Bindable, the observer notifies it only while it has a callback. The first
        // change, with a null callback, is dropped, so the count is 1.
        DelegatingObserver bound = new DelegatingObserver(bindable, null);
        bound.onChange(false);
        bindable.callback = "adapter";
        bound.onChange(false);
        assertEquals(1, changes[0]);
    }

    @Test
    public void dispatchFunctionHandsOnResumesOrStopsCollecting() {
        List<Object> seen = new ArrayList<>();
        // Mode 0 passes the value to a Consumer and returns Unit.
        assertSame(Unit.INSTANCE, new DispatchFunction(0, (Consumer<Object>) seen::add).emit("first", null));
        SuspendNode node = new SuspendNode() {
            @Override
            public Object resume(boolean value, Continuation continuation) {
                seen.add(value);
                return CoroutineSingletons.COROUTINE_SUSPENDED;
            }
        };
        // In mode 1, a state that is not an ActiveState makes emit resume the node with true and
        // return what resume gave, the suspended marker.
        node.stateSource = () -> "finished";
        assertSame(CoroutineSingletons.COROUTINE_SUSPENDED, new DispatchFunction(1, node).emit("second", null));
        // With an ActiveState, the node is not resumed and emit returns Unit, so seen gains only
        // the one true.
        node.stateSource = () -> new ActiveState() { };
        assertSame(Unit.INSTANCE, new DispatchFunction(1, node).emit("third", null));
        assertEquals(List.of("first", true), seen);
        Ref.ObjectRef last = new Ref.ObjectRef();
        // Mode 2 stores the value in the ObjectRef, then throws an AbortFlowException whose owner
        // is this function.
        DispatchFunction taking = new DispatchFunction(2, last);
        assertSame(taking, assertThrows(AbortFlowException.class, () -> taking.emit("fourth", null)).owner);
        assertEquals("fourth", last.element);
    }

    @Test
    public void emptyCoroutineContextAddsNothing() {
        EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
        EmptyCoroutineContext other = new EmptyCoroutineContext();
        // The empty context acts as the identity: plus returns the other context, get finds
        // nothing, fold returns the start value without calling the operation, and minusKey
        // returns itself.
        assertSame(other, empty.plus(other));
        assertNull(empty.get(null));
        assertEquals("start", empty.fold("start", (accumulated, element) -> "folded"));
        assertSame(empty, empty.minusKey(null));
        assertEquals(0, empty.hashCode());
        assertEquals("EmptyCoroutineContext", empty.toString());
    }

    @Test
    public void imageHeaderListenerTellsTheEngineTheImageSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 PNG encoded in memory gives the decoder a real header to report.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ImageDecodeRequest request = new ImageDecodeRequest();
        // Zeroed so that a value left by another test cannot pass the check below.
        FlutterJNI.width = 0;
        // The request has no generator yet, so the listener passes nothing on and width stays 0.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(png.toByteArray()), new ImageHeaderListener(request));
        assertEquals(0, FlutterJNI.width);
        ImageGenerator generator = new ImageGenerator();
        // Once a generator at address 77 is attached, the header size reaches FlutterJNI together
        // with that address: "77 3x2".
        generator.address = 77L;
        request.generator = generator;
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(png.toByteArray()), new ImageHeaderListener(request));
        assertEquals("77 3x2", FlutterJNI.address + " " + FlutterJNI.width + "x" + FlutterJNI.height);
    }

    @Test
    public void continuationsResumeTheirSuspendedCall() {
        List<Object> resumed = new ArrayList<>();
        Continuation<Object> caller = new Continuation<Object>() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object result) {
            }
        };
        // The block records the continuation it is handed; the check below expects the
        // LoaderContinuation itself.
        LoaderContinuation loading = new LoaderContinuation((argument, continuation) -> {
            resumed.add(continuation);
            return "loaded";
        }, caller);
        // invokeSuspend keeps its argument in result and returns the block's value unchanged.
        assertEquals("loaded", loading.invokeSuspend("bytes"));
        // This block gets only the continuation, and loading is passed as its completion.
        SuspendContinuation waiting = new SuspendContinuation(continuation -> {
            resumed.add(continuation);
            return "progress";
        }, loading);
        assertEquals("progress", waiting.invokeSuspend(42));
        assertEquals(List.of(loading, waiting), resumed);
        assertEquals(List.of("bytes", 42), List.of(loading.result, waiting.result));
        // Each invokeSuspend leaves its label negative.
        assertTrue(loading.label < 0 && waiting.label < 0);
        assertSame(loading, waiting.getCompletion());
    }

    @Test
    public void windowLayoutAdapterSharesOneSubscriptionPerActivity() {
        List<Consumer<WindowLayoutInfo>> subscribed = new ArrayList<>();
        WindowLayoutComponent component = new WindowLayoutComponent() {
            public void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> consumer) {
                subscribed.add(consumer);
            }

            public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer) {
                subscribed.remove(consumer);
            }
        };
        // Only the component's add and remove calls are observed; the ConsumerBridge is simply
        // handed to the adapter.
        WindowLayoutAdapter adapter = new WindowLayoutAdapter(component, new ConsumerBridge());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> heard = new ArrayList<>();
        LayoutListener first = info -> heard.add("first " + info.getDisplayFeatures());
        LayoutListener second = info -> heard.add("second " + info.getDisplayFeatures());
        // The first listener for an activity makes the one subscription on the component.
        adapter.addListener(activity, null, first);
        // The fold delivered on that subscription reaches first. second, added afterwards, is
        // given the last layout at once and makes no new subscription.
        subscribed.get(0).accept(new WindowLayoutInfo(List.of("fold")));
        adapter.addListener(activity, null, second);
        // Removing one of two listeners keeps the subscription, and removing the last one ends it.
        adapter.removeListener(first);
        assertEquals(1, subscribed.size());
        adapter.removeListener(second);
        assertTrue(subscribed.isEmpty());
        // The application context is not an Activity, and it is answered at once with a layout
        // that has no display features.
        adapter.addListener(RuntimeEnvironment.getApplication(), null, info -> heard.add("plain " + info.getDisplayFeatures()));
        assertEquals(List.of("first [fold]", "second [fold]", "plain []"), heard);
    }

    @Test
    public void eventLoopCountsUsesAndRunsQueuedTasks() {
        int[] shutdowns = {0};
        // Only dispatch, processNextEvent and shutdown are overridden. The queue and use-count
        // logic under test come from EventLoop.
        EventLoop dispatcher = new EventLoop() {
            @Override
            public void dispatch(CoroutineContext context, Runnable block) {
            }

            @Override
            public long processNextEvent() {
                return 0;
            }

            @Override
            public void shutdown() {
                shutdowns[0]++;
            }
        };
        // With no queue set, there is nothing to run and the result is false.
        assertFalse(dispatcher.processUnconfinedEvent());
        dispatcher.unconfinedQueue = new ArrayDeque<>();
        List<String> ran = new ArrayList<>();
        dispatcher.unconfinedQueue.add((DispatchedTask) () -> ran.add("first"));
        dispatcher.unconfinedQueue.add((DispatchedTask) () -> ran.add("second"));
        // One call runs only the oldest queued task and reports true.
        assertTrue(dispatcher.processUnconfinedEvent());
        assertEquals(List.of("first"), ran);
        dispatcher.incrementUseCount(true);
        dispatcher.decrementUseCount(true);
        assertEquals(0, shutdowns[0]); // only a use counted in the lower half arms the shutdown
        // One plain use and one unconfined use: dropping the unconfined one leaves the count above
        // zero, and only the last plain decrement reaches zero and calls shutdown once.
        dispatcher.incrementUseCount(false);
        dispatcher.incrementUseCount(true);
        dispatcher.decrementUseCount(true);
        assertEquals(0, shutdowns[0]);
        dispatcher.decrementUseCount(false);
        assertEquals(1, shutdowns[0]);
    }

    @Test
    public void safeIterableMapHandsOutEmptyIteratorsAndTracksThem() {
        // An empty map prints as [] and hashes to 0. It equals another empty SafeIterableMap but
        // not an empty List.
        SafeIterableMap tracked = new SafeIterableMap();
        Iterator<?> iterator = tracked.iterator();
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        assertEquals("[]", tracked.toString());
        assertTrue(tracked.equals(new SafeIterableMap()) && !tracked.equals(List.of()));
        assertEquals(0, tracked.hashCode());
        // Even an iterator over an empty map is recorded as a key of iterators.
        assertTrue(tracked.iterators.containsKey(iterator));
    }
}
