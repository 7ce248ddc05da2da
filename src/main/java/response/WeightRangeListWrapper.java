/*
 * API result carrying a list of WeightRange entries as trackPoints.
 */
package response;

import java.util.ArrayList;
import model.WeightRange;

public class WeightRangeListWrapper extends ApiResponse {
   public ArrayList<WeightRange> trackPoints = new ArrayList<WeightRange>();

}
