// Stand-in for AMap's 3D map model: what a line is made of.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    public List<BitmapDescriptor> textures = new ArrayList<>();
    /**
     * Starts at 0 in this stub, unlike AMap's PolylineOptions, whose default width is 10.
     */
    public float width;
    public int color;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions setCustomTextureList(List<BitmapDescriptor> textures) {
        this.textures = textures;
        return this;
    }
}
