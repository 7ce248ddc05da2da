// Stand-in for AMap's 3D map model: a marker on the map.
package com.amap.api.maps.model;

public class Marker {
    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
