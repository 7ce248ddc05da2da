/*
 * Holds the shared state for drawing a route on an AMap: the map, the two endpoints, their markers
 * and every polyline added through addPolyline. Subclasses set aMap, startPoint and endPoint
 * before calling addEndpointMarkers, which reads all three. zoomToRoute animates the camera to
 * getBounds with 100 px padding. The base getBounds throws and zoomToRoute swallows any Throwable,
 * so the camera only moves when a subclass overrides getBounds.
 */
package app.map.route;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.braberel.hcdriver.R;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay {
    protected AMap aMap;
    /**
     * Each polyline this overlay put on the map, kept so a later redraw can remove them.
     */
    protected List<Polyline> polylines = new ArrayList<Polyline>();
    protected Marker startMarker, endMarker;
    protected LatLng startPoint, endPoint;
    public RouteOverlay(Context context) {
    }

    protected LatLngBounds getBounds() {
        throw new NullPointerException();
    }

    protected void addEndpointMarkers() {
        startMarker = aMap.addMarker((new MarkerOptions()).position(startPoint)
                .icon(getStartIcon()).title("起点"));
        endMarker = aMap.addMarker((new MarkerOptions()).position(endPoint)
                .icon(getEndIcon()).title("终点"));
    }

    /**
     * 封装了往aMap添加Polyline前的判断等.
     */
    protected void addPolyline(PolylineOptions polylineOptions) {
        if (polylineOptions == null) {
            return;
        }
        // A null result from the map is not recorded, so polylines holds only lines actually
        // added.
        Polyline polyline = aMap.addPolyline(polylineOptions);
        if (polyline != null) {
            polylines.add(polyline);
        }
    }

    protected BitmapDescriptor getStartIcon() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.amap_start);
    }

    protected BitmapDescriptor getEndIcon() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.amap_end);
    }

    public void zoomToRoute() {
        // Without a start point or a map there is nothing to frame, so the call returns quietly.
        if (startPoint == null) {
            return;
        }
        if (aMap == null) {
            return;
        }
        try {

            LatLngBounds bounds = getBounds();
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Throwable e) {

        }
    }

}
