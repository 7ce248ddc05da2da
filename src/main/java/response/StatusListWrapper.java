/*
 * API result carrying a list of order status records.
 */
package response;

import java.util.ArrayList;
import model.OrderStatusRecord;

public class StatusListWrapper extends ApiResponse {
   public  ArrayList<OrderStatusRecord> statuses = new ArrayList<OrderStatusRecord>();
}
