// Stands in for Google Play services' map on the device (part of the device's host, absent here): a
// Robolectric shadow of SupportMapFragment whose getMapAsync posts onMapReady (main looper) with a
// GoogleMap over a plain in-memory delegate: markers keep what they are given/set, camera moves are
// taken, CameraUpdateFactory/BitmapDescriptorFactory get plain factories. Cleared for each test.
package stub.gms;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.*;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private static final List<zzt> markers = new ArrayList<>();
    private static Object owner;    // the test's Application: a new one means a new test, so state starts over
    private static final Object NO = new Object();
    interface Call { Object on(Object self, String method, Object[] args); }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        state();
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, null, (s, m, a) -> ObjectWrapper.wrap(a)));
        BitmapDescriptorFactory.zza(proxy(zze.class, null, (s, m, a) -> ObjectWrapper.wrap(a)));
        // Calls this delegate does not handle answer 0, false or null, and camera calls are taken
        // but do nothing, so the camera never moves; a real GoogleMap keeps and reports its camera
        // and map state.
        GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class, new HashMap<>(), (s, m, a) -> {
            if (m.equals("addMarker")) return addMarker((MarkerOptions) a[0]);
            if (m.equals("clear")) { markers.clear(); return null; }
            return m.contains("Camera") ? null : NO;
        }));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * Only position and rotation are copied from the options, so getters such as getTitle() give
     * null unless set later; a real marker keeps every option it was created with.
     */
    private static zzt addMarker(MarkerOptions o) {
        Map<String, Object> p = new HashMap<>();
        p.put("Position", o.getPosition());
        p.put("Rotation", o.getRotation());
        zzt marker = proxy(zzt.class, p, (s, m, a) -> {
            if (!m.equals("remove") || !markers.contains(s)) return NO;
            markers.remove(s);
            return null;
        });
        markers.add(marker);
        return marker;
    }

    /** A delegate that runs `call`, else keeps setX(v) for getX()/isX(), else answers 0/false/null. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> props, Call call) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            String m = method.getName();
            Object[] a = args == null ? new Object[0] : args;
            Object r = call.on(self, m, a);
            if (r != NO) return r;
            if (m.equals("equals")) return self == a[0];
            if (m.equals("hashCode")) return System.identityHashCode(self);
            if (m.startsWith("set") && a.length == 1) { props.put(m.substring(3), a[0]); return null; }
            String key = m.replaceFirst("^(get|is)", "");
            if (props != null && props.containsKey(key)) return props.get(key);
            Class<?> t = method.getReturnType();
            return t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : null;
        });
    }

    private static void state() {
        if (owner != RuntimeEnvironment.getApplication()) { reset(); owner = RuntimeEnvironment.getApplication(); }
    }

    /** The map's markers in the order added; getPosition()/getRotation() read them. */
    public static List<Marker> markers() {
        state();
        List<Marker> list = new ArrayList<>();
        for (zzt z : markers) list.add(new Marker(z));
        return list;
    }

    @Resetter
    public static void reset() { markers.clear(); owner = null; }
}
