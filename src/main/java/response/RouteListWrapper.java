package response;

import java.util.ArrayList;
import model.DriverInfo;

public class RouteListWrapper extends ApiResponse {
	public ArrayList<DriverInfo> routes =new ArrayList<DriverInfo>();
	public int pageIndex=0;
}
