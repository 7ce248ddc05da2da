// Stand-in for AMap's route search (its route server can't be had here). calculateTruckRouteAsyn
// answers through the listener on the main looper with code 1000 and two paths computed from the
// query's two points: the direct one (great-circle metres) and one through a point set off to the
// side of the midpoint by a tenth of that distance. Each path has one step whose polyline runs
// from start to end, and a duration from its length at TRUCK_SPEED; no traffic, no tolls.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteSearch {
    /** Average truck speed, in metres per second (60 km/h). */
    public static final double TRUCK_SPEED = 60000.0 / 3600;
    private static final double EARTH_RADIUS = 6371000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTruckRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setOnTruckRouteSearchListener(OnTruckRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateTruckRouteAsyn(final TruckRouteQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onTruckRouteSearched(search(query), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    private static TruckRouteRestult search(TruckRouteQuery query) {
        LatLonPoint from = query.getFromAndTo().getFrom();
        LatLonPoint to = query.getFromAndTo().getTo();
        double direct = distance(from, to);
        // The side point: the midpoint moved across the line by a tenth of its length.
        double midLat = (from.getLatitude() + to.getLatitude()) / 2;
        double midLon = (from.getLongitude() + to.getLongitude()) / 2;
        double dLat = to.getLatitude() - from.getLatitude();
        double dLon = to.getLongitude() - from.getLongitude();
        LatLonPoint side = new LatLonPoint(midLat + dLon / 10, midLon - dLat / 10);
        List<TruckPath> paths = new ArrayList<>();
        paths.add(path(direct, Arrays.asList(from, to)));
        paths.add(path(distance(from, side) + distance(side, to), Arrays.asList(from, side, to)));
        return new TruckRouteRestult(paths);
    }

    private static TruckPath path(double metres, List<LatLonPoint> points) {
        List<TruckStep> steps = new ArrayList<>();
        steps.add(new TruckStep(new ArrayList<>(points)));
        return new TruckPath((float) metres, Math.round(metres / TRUCK_SPEED), steps);
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public interface OnTruckRouteSearchListener {
        void onTruckRouteSearched(TruckRouteRestult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }

        /** The plate changes nothing in a route computed from the two points. */
        public void setPlateProvince(String plateProvince) {
        }

        public void setPlateNumber(String plateNumber) {
        }
    }

    public static class TruckRouteQuery {
        private final FromAndTo fromAndTo;

        // The mode, the points to pass and the truck size change nothing in a route computed from
        // the two ends.
        public TruckRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints, int truckSize) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }
}
