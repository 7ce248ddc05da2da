/*
 * API result carrying a GoodsInfo object in the vehicle field.
 */
package response;

import model.GoodsInfo;

public class ReceiptWrapper extends ApiResponse {
   public GoodsInfo vehicle = new GoodsInfo();
}
