package fun.readi.stubs;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play services' fused location provider, which needs the Play services app that the
 * test host lacks. Used only by tests and the start runner (installed by
 * {@link ShadowLocationServices}). Every client shares one table of the callbacks registered with
 * {@code requestLocationUpdates(request, callback, looper)}; {@link #deliver} and
 * {@link #setAvailable} hand fixes and availability changes to each of them on the looper it gave.
 */
public final class FusedLocationStandIn {
    private static final Map<LocationCallback, Looper> CALLBACKS = new LinkedHashMap<>();
    private static int requestCount;

    private FusedLocationStandIn() {}

    static FusedLocationProviderClient client() {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    synchronized (FusedLocationStandIn.class) {
                        if (name.equals("requestLocationUpdates") && args.length == 3
                                && args[1] instanceof LocationCallback) {
                            CALLBACKS.put((LocationCallback) args[1], (Looper) args[2]);
                            requestCount++;
                        } else if (name.equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                            CALLBACKS.remove(args[0]);
                        } else {
                            throw new UnsupportedOperationException(name);
                        }
                    }
                    return Tasks.forResult(null);
                });
    }

    /** Forgets every registration (between tests). */
    public static synchronized void reset() {
        CALLBACKS.clear();
        requestCount = 0;
    }

    /** Whether a callback is registered now. */
    public static synchronized boolean isRequesting() {
        return !CALLBACKS.isEmpty();
    }

    /** How many times updates were requested since the last reset (a restart requests again). */
    public static synchronized int requestCount() {
        return requestCount;
    }

    /** Posts one location result holding [fixes] to each registered callback. */
    public static void deliver(Location... fixes) {
        List<Location> list = new ArrayList<>(Arrays.asList(fixes));
        forEach(callback -> callback.onLocationResult(LocationResult.create(list)));
    }

    /** Posts an availability change to each registered callback. */
    public static void setAvailable(boolean available) {
        LocationAvailability availability = availability(available);
        forEach(callback -> callback.onLocationAvailability(availability));
    }

    private interface Call {
        void on(LocationCallback callback);
    }

    private static void forEach(Call call) {
        Map<LocationCallback, Looper> now;
        synchronized (FusedLocationStandIn.class) {
            now = new LinkedHashMap<>(CALLBACKS);
        }
        now.forEach((callback, looper) -> new Handler(looper).post(() -> call.on(callback)));
    }

    /** The library keeps one available and one unavailable instance as public constants. */
    private static LocationAvailability availability(boolean available) {
        for (Field field : LocationAvailability.class.getFields()) {
            if (field.getType() != LocationAvailability.class || !Modifier.isStatic(field.getModifiers())) continue;
            try {
                LocationAvailability value = (LocationAvailability) field.get(null);
                if (value.isLocationAvailable() == available) return value;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no LocationAvailability constant for " + available);
    }
}
