package response;

import java.util.ArrayList;
import model.VehicleInfo;

public class VehicleListWrapper extends ApiResponse {
    public ArrayList<VehicleInfo> vehicles = new ArrayList<VehicleInfo>();
    public int state=0;
}
