package response;

import model.GoodsInfo;

public class ReceiptWrapper extends ApiResponse {
   public GoodsInfo receipt = new GoodsInfo();
}
