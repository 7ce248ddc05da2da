/*
 * API result holding a list of OrderInfo trades and a count.
 */
package response;

import java.util.ArrayList;
import model.OrderInfo;

public class FilterListWrapper extends ApiResponse {
	public ArrayList<OrderInfo> trades = new ArrayList<OrderInfo>();
	public int count=0;
}
