// Stand-in for AMap's 3D map model: a line on the map.
package com.amap.api.maps.model;

public class Polyline {
    public final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
