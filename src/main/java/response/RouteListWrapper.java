/*
 * API result with a list of DriverInfo entries and a count.
 */
package response;

import java.util.ArrayList;
import model.DriverInfo;

public class RouteListWrapper extends ApiResponse {
	public ArrayList<DriverInfo> drivers =new ArrayList<DriverInfo>();
	public int count=0;
}
