package response;

import java.util.ArrayList;
import model.RouteSegment;

public class RouteSegmentListWrapper extends ApiResponse {
   public ArrayList<RouteSegment> segments = new ArrayList<RouteSegment>();
}
