package response;

import java.util.ArrayList;
import model.OrderInfo;

public class FilterListWrapper extends ApiResponse {
	public ArrayList<OrderInfo> filters = new ArrayList<OrderInfo>();
	public int sortOrder=0;
}
