// Stands in for Google Play services' fused location provider on the device (part of the device's host,
// absent here): a Robolectric shadow of FusedLocationProviderClient. Callbacks registered by any client
// are kept; deliver(...) posts a LocationResult to each on its looper; removeLocationUpdates really
// removes. Cleared for each test.
package stub.gms;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.location.*;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    private static final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();
    private static Object owner; // the test's Application: a new one means a new test, so state starts over

    private static synchronized Map<LocationCallback, Looper> callbacks() {
        if (owner != RuntimeEnvironment.getApplication()) { reset(); owner = RuntimeEnvironment.getApplication(); }
        return callbacks;
    }

    /**
     * The LocationRequest is ignored here: no fix arrives on any interval or priority until a test
     * calls deliver(...), whereas the real client delivers the device's own fixes as the request
     * asks.
     */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        callbacks().put(callback, looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks().remove(callback);
        return Tasks.forResult(null);
    }

    /** Posts a fix at lat/lng to every registered callback; it runs when their looper is idled. */
    public static void deliver(double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        deliver(l);
    }

    public static synchronized void deliver(Location location) {
        LocationResult result = LocationResult.create(Collections.singletonList(location));
        for (Map.Entry<LocationCallback, Looper> e : callbacks().entrySet()) {
            LocationCallback cb = e.getKey();
            new Handler(e.getValue()).post(() -> { if (callbacks().containsKey(cb)) cb.onLocationResult(result); });
        }
    }

    /** How many callbacks are registered now. */
    public static synchronized int registered() { return callbacks().size(); }

    @Resetter
    public static synchronized void reset() { callbacks.clear(); owner = null; }
}
