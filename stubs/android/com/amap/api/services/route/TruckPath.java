// Stand-in for AMap's search SDK: one truck route, its length in metres, its time in seconds and
// its tolls in yuan.
package com.amap.api.services.route;

import java.util.List;

public class TruckPath {
    private final float distance;
    private final long duration;
    private final List<TruckStep> steps;

    public TruckPath(float distance, long duration, List<TruckStep> steps) {
        this.distance = distance;
        this.duration = duration;
        this.steps = steps;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public float getTolls() {
        return 0;
    }

    public List<TruckStep> getSteps() {
        return steps;
    }
}
