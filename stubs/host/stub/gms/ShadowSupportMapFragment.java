// Stands in for Google Play services' map on the device (part of the device's host, absent here): a
// Robolectric shadow of SupportMapFragment whose getMapAsync posts onMapReady (main looper) with a
// GoogleMap over a plain in-memory delegate. Markers keep what they are given/set; camera updates are
// recorded; CameraUpdateFactory and BitmapDescriptorFactory get plain factories. Cleared between tests.
package stub.gms;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private static final List<Marker> markers = new ArrayList<>();
    private static Object[] camera; // last camera update's factory arguments, e.g. {LatLng, 12f} or {LatLngBounds, 160}
    private static Object owner;    // the test's Application: a new one means a new test, so state starts over

    private static void check() {
        if (owner != RuntimeEnvironment.getApplication()) { reset(); owner = RuntimeEnvironment.getApplication(); }
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        check();
        // Factories answer with a wrapper of their arguments; the map unwraps them when the camera moves.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, new HashMap<>(), (m, a) -> ObjectWrapper.wrap(a)));
        BitmapDescriptorFactory.zza(proxy(zze.class, new HashMap<>(), (m, a) -> ObjectWrapper.wrap(a)));
        GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class, new HashMap<>(), (m, a) -> {
            switch (m) {
                case "addMarker": return addMarker((MarkerOptions) a[0]);
                case "moveCamera": case "animateCamera": case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback": camera = ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) a[0]); return null;
                case "clear": markers.clear(); return null;
                default: return NONE;
            }
        }));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private static zzt addMarker(MarkerOptions o) {
        Map<String, Object> p = new HashMap<>();
        p.put("Position", o.getPosition());
        p.put("Rotation", o.getRotation());
        p.put("Title", o.getTitle());
        p.put("Visible", o.isVisible());
        p.put("Draggable", o.isDraggable());
        Marker[] self = new Marker[1];
        self[0] = new Marker(proxy(zzt.class, p, (m, a) -> m.equals("remove") ? markers.remove(self[0]) : NONE));
        markers.add(self[0]);
        return null == self[0] ? null : (zzt) ReflectMarker.delegate(self[0]);
    }
