/*
 * API result carrying a list of route segments named lines.
 */
package response;

import java.util.ArrayList;
import model.RouteSegment;

public class RouteSegmentListWrapper extends ApiResponse {
   public ArrayList<RouteSegment> lines = new ArrayList<RouteSegment>();
}
