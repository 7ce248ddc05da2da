/*
 * Copies a services point's latitude and longitude into a new map-drawing LatLng.
 */
package app.map.coords;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

public class CoordinateConverter {

    public static LatLng toLatLng(LatLonPoint geoPoint) {
        return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }
}
