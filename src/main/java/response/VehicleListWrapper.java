/*
 * API result with a list of VehicleInfo messages and a count.
 */
package response;

import java.util.ArrayList;
import model.VehicleInfo;

public class VehicleListWrapper extends ApiResponse {
    public ArrayList<VehicleInfo> messages = new ArrayList<VehicleInfo>();
    public int count=0;
}
