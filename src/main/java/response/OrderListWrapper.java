/*
 * API result with a list of order details and a total.
 */
package response;

import java.util.ArrayList;
import model.OrderDetail;

public class OrderListWrapper extends ApiResponse {
   public ArrayList<OrderDetail> orders = new ArrayList<OrderDetail>();
   public int total;
}
