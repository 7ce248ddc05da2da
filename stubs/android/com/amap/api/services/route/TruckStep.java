// Stand-in for AMap's search SDK: one step of a truck route.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class TruckStep {
    private final List<LatLonPoint> polyline;

    public TruckStep(List<LatLonPoint> polyline) {
        this.polyline = polyline;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public List<TMC> getTMCs() {
        return new ArrayList<>();
    }
}
