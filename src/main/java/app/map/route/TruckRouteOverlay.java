/*
 * Draws a truck route from a TruckPath on an AMap: start and end markers, through-point markers,
 * and either one plain polyline or a series of traffic-coloured polylines. drawRoute is the entry
 * point. It flattens every step's points into routePoints and routeOptions, gathers every step's
 * TMC entries, clears what an earlier call drew, then adds markers and lines. drawTrafficSegments
 * cuts routePoints into pieces whose lengths match successive TMC distances, using distanceBetween
 * and interpolate to split a leg where a TMC ends. getBounds feeds the inherited zoomToRoute.
 */
package app.map.route;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.TMC;
import com.amap.api.services.route.TruckPath;
import com.amap.api.services.route.TruckStep;
import com.braberel.hcdriver.R;

import app.map.coords.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class TruckRouteOverlay extends RouteOverlay {
    private TruckPath truckPath;
    private List<LatLonPoint> throughPoints;
    private List<Marker> throughMarkers = new ArrayList<Marker>();
    private boolean showThroughMarkers = true;
    private PolylineOptions routeOptions;
    /**
     * Width of every solid route line; a width of 0 makes drawRoute return before drawing
     * anything.
     */
    private float routeWidth = 17;
    /**
     * Points of all steps in order, rebuilt on each drawRoute call and walked by
     * drawTrafficSegments.
     */
    private List<LatLng> routePoints;
    /**
     * TMC entries of all steps in step order; their distances are consumed one after another along
     * routePoints.
     */
    private List<TMC> tmcs;
    /**
     * Read only by drawRoute; when true and any TMC exists, traffic colouring replaces the single
     * route line.
     */
    private boolean colorByTraffic = true;
    /**
     * ARGB colour for the plain route line and for segments with the free-flow status.
     */
    private int routeColor = 0xFF1CB954;

    /**
     * Keeps the map, path and through-point list as given and converts start and end to LatLng;
     * start and end must be non-null, since the conversion reads their coordinates.
     */
    public TruckRouteOverlay(Context context, AMap amap, TruckPath path, LatLonPoint start, LatLonPoint end, List<LatLonPoint> throughpoints) {
     super(context);
        aMap = amap;
        truckPath = path;
        startPoint =  CoordinateConverter.toLatLng(start);
        endPoint = CoordinateConverter.toLatLng(end);
        throughPoints = throughpoints;
    }

    /**
     * Takes effect on the next drawRoute, because initRouteOptions and the traffic colouring read
     * routeColor at that time.
     */
    public void setRouteColor(int color) {
        routeColor = color;
    }


    /**
     * 根据经纬度计算两地之间的距离，单位：米
     *
     * @param lon1
     * @param lat1
     * @param lon2
     * @param lat2
     * @return {int}
     */
    public static int calculateDistance(double lon1, double lat1, double lon2,
                                        double lat2) {
        double alpha = 0.01745329251994329; // 角度转换成弧度
        lon1 *= alpha;
        lat1 *= alpha;
        lon2 *= alpha;
        lat2 *= alpha;
        // Each point becomes a unit vector on the sphere, so the vector difference below is the
        // straight chord between the two points.
        double x1 = Math.cos(lat1) * Math.cos(lon1);
        double y1 = Math.cos(lat1) * Math.sin(lon1);
        double z1 = Math.sin(lat1);
        double x2 = Math.cos(lat2) * Math.cos(lon2);
        double y2 = Math.cos(lat2) * Math.sin(lon2);
        double z2 = Math.sin(lat2);

        // A chord c on a unit sphere spans an arc of 2·asin(c/2), so asin(c/2) times the diameter
        // is the surface distance; two equator points 1° of longitude apart give c ≈ 0.017453,
        // asin(c/2) ≈ 0.0087266 and about 111194 m.
        double[] rs = { x1 - x2, y1 - y2, z1 - z2 };
        // 弦长换算成弧长，乘以地球直径
        double distance = Math.asin(Math.sqrt(rs[0] * rs[0] + rs[1] * rs[1]
                + rs[2] * rs[2]) / 2) * 12742001.5798544;
        // The cast drops the fraction, so the result is whole metres rounded down.
        return (int) distance;
    }

    /**
     * 根据经纬度计算两地之间的距离
     *
     * @param ll1
     * @param ll2
     * @return {int}
     */
    public static int distanceBetween(LatLng ll1, LatLng ll2) {

        // Reorders the LatLng fields into calculateDistance's longitude-first parameters.
        return calculateDistance(ll1.longitude, ll1.latitude, ll2.longitude,
                ll2.latitude);
    }

    /**
     * Moves from source toward target by length metres, scaling both coordinate differences by
     * length over the whole-metre distance; with source (0,0), target (0,2), about 222389 m apart,
     * and length 111194, the ratio is about 0.5 and the result is (0,1). The step is linear in
     * degrees.
     */
    public static LatLng interpolate(LatLng source, LatLng target, double length) {
        double lineLength = distanceBetween(source, target);
        double ratio = length / lineLength;
        double dLat = ratio * (target.latitude - source.latitude);
        double dLng = ratio * (target.longitude - source.longitude);
        return new LatLng(source.latitude + dLat, source.longitude + dLng);

    }

    /**
     * Draws nothing unless the map, the route points and the traffic entries are all present.
     */
    private void drawTrafficSegments(List<TMC> trafficSegments) {
        if (aMap == null) {
            return;
        }
        if (routePoints == null || routePoints.size() <= 0) {
            return;
        }
        if (trafficSegments == null || trafficSegments.size() <= 0) {
            return;
        }
        LatLng firstArrowStartPoint = routePoints.get(0);
        LatLng lastArrowEndPoint = routePoints.get(routePoints.size() - 1);

        List<LatLng> segments = new ArrayList<LatLng>();
        // Dashed links join startPoint to the first route point and the last route point to
        // endPoint, so the markers connect to the drawn route.
        addPolyline(new PolylineOptions().add(startPoint, firstArrowStartPoint)
                .setDottedLine(true));
        addPolyline(new PolylineOptions().add(lastArrowEndPoint, endPoint)
                .setDottedLine(true));

        // segement indexes the current TMC, segmentDistance holds the metres walked inside it, and
        // lastRoutePoint is where the walk last stopped, which may be a split point between two
        // route points.
        int segement = 0;
        double segmentDistance = 0;
        LatLng lastRoutePoint = firstArrowStartPoint;

        // The walk ends when either the route points or the TMC entries run out.
        for (int i = 0; i < routePoints.size() && segement < trafficSegments.size(); i++) {
            TMC trafficSegment = trafficSegments.get(segement);
            LatLng newRoutePoint = routePoints.get(i);
            int distance = distanceBetween(lastRoutePoint, newRoutePoint);
            segmentDistance += distance;

            // Overshooting the TMC distance by more than 1 m splits the leg: the split point lies
            // distance - remainLength metres from lastRoutePoint and ends this segment, and i--
            // revisits the same route point so the rest of the leg counts toward the next TMC.
            // Example: a TMC distance of 100 and a 150 m leg give remainLength 50 and a split 100
            // m along, then a 50 m leg from the split to that point.
            if (segmentDistance > trafficSegment.getDistance() + 1) {
                double remainLength = (segmentDistance - trafficSegment.getDistance());
                //在这条线上找点
                lastRoutePoint = interpolate(lastRoutePoint, newRoutePoint, distance - remainLength);
                segments.add(lastRoutePoint);
                i--;
            } else {
                segments.add(newRoutePoint);
                lastRoutePoint = newRoutePoint;
            }

            // A segment closes when its TMC distance is reached or when the last route point has
            // been consumed.
            if (segmentDistance >= trafficSegment.getDistance() || (i == routePoints.size() - 1)) {
                //如果是最后一段
                if (segement == trafficSegments.size() - 1 && i < routePoints.size() - 1) {
                    //将剩余的点全部加入最后一段
                    for (int j = i + 1; j < routePoints.size(); j++)
                        segments.add(routePoints.get(j));
                }


                // Once the last TMC closes, the loop condition stops the walk, which is why
                // leftover points were appended to that final segment above.
                segement++;
                PolylineOptions polylineOption = null;
                // Free flow uses routeColor, slow traffic yellow, congestion red and severe
                // congestion dark red; any other status text gets the blue fallback.
                if (trafficSegment.getStatus().equals("畅通")) {
                    polylineOption = new PolylineOptions().addAll(segments)
                            .width(routeWidth);
                    polylineOption.color(routeColor);
                } else if (trafficSegment.getStatus().equals("缓行")) {
                    polylineOption = new PolylineOptions().addAll(segments)
                            .width(routeWidth);
                    polylineOption.color(Color.YELLOW);
                } else if (trafficSegment.getStatus().equals("拥堵")) {
                    polylineOption = new PolylineOptions().addAll(segments)
                            .width(routeWidth);
                    polylineOption.color(Color.RED);
                } else if (trafficSegment.getStatus().equals("严重拥堵")) {
                    polylineOption = new PolylineOptions().addAll(segments)
                            .width(routeWidth);
                    polylineOption.color(Color.parseColor("#990033"));
                } else {
                    polylineOption = new PolylineOptions().addAll(segments)
                            .width(routeWidth);
                    polylineOption.color(Color.parseColor("#537edc"));
                }

                addPolyline(polylineOption);
                // The next segment starts where this one ended, so consecutive coloured lines
                // share an endpoint and leave no gap.
                segments.clear();
                segments.add(lastRoutePoint);
                segmentDistance = 0;
            }

            // On the last route point a dashed link from it to endPoint is drawn as well.
            if (i == routePoints.size() - 1)
                addPolyline(new PolylineOptions().add(newRoutePoint, endPoint)
                        .setDottedLine(true));
        }


    }

    /**
     * Null entries are skipped; each marker's visibility follows showThroughMarkers, and markers
     * are kept in throughMarkers so the next drawRoute can remove them.
     */
    private void addThroughMarkers() {
        if (throughPoints != null && throughPoints.size() > 0) {
            for (int i = 0; i < throughPoints.size(); i++) {
                LatLonPoint latlonpoint = throughPoints.get(i);
                if (latlonpoint != null) {
                    Marker throughpointMarker = aMap
                            .addMarker((new MarkerOptions())
                                    .position(
                                            new LatLng(latlonpoint.getLatitude(),
                                                    latlonpoint.getLongitude()))
                                    .visible(showThroughMarkers)
                                    .icon(getThroughIcon()).title("途经点"));
                    throughMarkers.add(throughpointMarker);
                }
            }
        }
    }

    private BitmapDescriptor getThroughIcon() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.amap_through);
    }

    /**
     * Gives drawRoute a fresh, empty options object so points from an earlier call are not carried
     * into the new line; colour and width are read now.
     */
    private void initRouteOptions() {
        routeOptions = null;
        routeOptions = new PolylineOptions();
        routeOptions.color(routeColor).width(getRouteWidth());
    }

    /**
     * routeOptions must already hold the route points, which drawRoute adds before calling this.
     */
    private void addRouteOverlay() {
        addPolyline(routeOptions);
    }

    public LatLng toLatLng(LatLonPoint geoPoint) {
        return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * Bounds cover the start, end and non-null through points only; route points lying outside
     * them are not included.
     */
    @Override
    protected LatLngBounds getBounds() {
        // Start and end are always included, so the builder never works from an empty set.
        LatLngBounds.Builder b = LatLngBounds.builder();
        b.include(new LatLng(startPoint.latitude, startPoint.longitude));
        b.include(new LatLng(endPoint.latitude, endPoint.longitude));
        if (throughPoints != null && throughPoints.size() > 0) {
            for (int i = 0; i < throughPoints.size(); i++) {
                if (throughPoints.get(i) != null)
                    b.include(new LatLng(throughPoints.get(i).getLatitude(),
                            throughPoints.get(i).getLongitude()));
            }
        }
        return b.build();

    }

    /**
     * Markers and lines from an earlier call are replaced before any line is drawn. Traffic
     * colouring is used only when enabled and when some step supplied TMC entries. Any exception is
     * printed and ends drawing at that point.
     */
    public void drawRoute() {
        // Runs before the guards, so even an early return leaves routeOptions empty, in the
        // current colour and width.
        initRouteOptions();
        try {
            if (aMap == null) {
                return;
            }
            if (routeWidth == 0 || truckPath == null) {
                return;
            }


            routePoints = new ArrayList<LatLng>();
            tmcs = new ArrayList<TMC>();
            // Each step's points go both into routeOptions for the plain line and into routePoints
            // for the traffic walk; TMC lists are joined in step order so their distances line up
            // with the flattened points.
            for (TruckStep step : truckPath.getSteps()) {
                List<LatLonPoint> latLonPoints = step.getPolyline();
                List<TMC> tmcSegments = step.getTMCs();
                tmcs.addAll(tmcSegments);
                for (LatLonPoint polylinePoint : latLonPoints) {
                    routeOptions.add(toLatLng(polylinePoint));
                    routePoints.add(toLatLng(polylinePoint));
                }

            }


            // Removing the previous markers and lines keeps repeated drawRoute calls from stacking
            // them.
            for (Marker marker : throughMarkers) marker.remove();
            throughMarkers.clear();
            for (Polyline polyline : polylines) polyline.remove();
            polylines.clear();
            if (startMarker != null) {
                startMarker.remove();
                startMarker = null;
            }
            if (endMarker != null) {
                endMarker.remove();
                endMarker = null;
            }

            // Endpoint markers are added before any line, at the startPoint and endPoint set in
            // the constructor.
            addEndpointMarkers();

            addThroughMarkers();
            // Traffic colouring replaces the single line rather than adding to it, so routeOptions
            // goes unused in that case.
            if (colorByTraffic && tmcs.size() > 0)
                drawTrafficSegments(tmcs);
            else
                addRouteOverlay();


        } catch (Throwable e) {
            // Whatever was drawn before the exception stays on the map.
            e.printStackTrace();
        }
    }

    public float getRouteWidth() {
        return routeWidth;
    }

}
