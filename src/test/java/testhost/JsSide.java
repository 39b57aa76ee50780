package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/** The JS side of a React Native host: creates a package's module, calls it, and hears its events. */
public class JsSide implements DeviceEventManagerModule.RCTDeviceEventEmitter {
  public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

  public JsSide() {
    // Registered as the device event emitter, so events the module sends come to emit and into the
    // queue.
    context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, this);
  }

  @SuppressWarnings("unchecked")
  public <T> T module(ReactPackage reactPackage) {
    // Only the package's first module is taken; the unchecked cast fails at the caller's
    // assignment if its type differs.
    return (T) reactPackage.createNativeModules(context).get(0);
  }

  @Override
  public void emit(String eventName, Object data) {
    // The queue is unbounded, so emit never blocks and events keep their order.
    events.add(new Object[] {eventName, data});
  }

  /** The next event as {name, data}, or null when none comes within the time. */
  public Object[] nextEvent(long millis) throws InterruptedException {
    return events.poll(millis, TimeUnit.MILLISECONDS);
  }

  /** Calls a bridge method and waits, as time passes on the device, for its promise's value. */
  public static Object call(Consumer<Promise> method) throws Exception {
    CompletableFuture<Object> result = new CompletableFuture<>();
    method.accept(result::complete);
    // Each round runs main-looper tasks due in the next 100 ms and gives other threads 100 ms of
    // real time. After 300 rounds (30 s), the get below throws TimeoutException if there is still
    // no value.
    for (int waited = 0; !result.isDone() && waited < 30_000; waited += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
    return result.get(1, TimeUnit.SECONDS);
  }

  /** A map from key, value pairs, as the JS side would pass it. */
  public static WritableMap map(Object... keyValues) {
    WritableMap map = Arguments.createMap();
    // keyValues must come in pairs; an odd count ends in ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keyValues.length; i += 2) {
      String key = (String) keyValues[i];
      Object value = keyValues[i + 1];
      if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof Number) {
        // Numbers go in as doubles, as JS numbers do, which is why result reads getDouble.
        map.putDouble(key, ((Number) value).doubleValue());
      } else {
        map.putString(key, (String) value);
      }
    }
    return map;
  }

  /** The "result" code of a module's result map. */
  public static int result(Object resultMap) {
    return (int) ((ReadableMap) resultMap).getDouble("result");
  }
}
