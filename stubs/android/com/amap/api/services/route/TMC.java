// Stand-in for AMap's search SDK: the traffic state of a stretch of a step. The stand-in has no
// traffic data, so no step carries any.
package com.amap.api.services.route;

public class TMC {
    private final int distance;
    private final String status;

    public TMC(int distance, String status) {
        this.distance = distance;
        this.status = status;
    }

    public int getDistance() {
        return distance;
    }

    public String getStatus() {
        return status;
    }
}
