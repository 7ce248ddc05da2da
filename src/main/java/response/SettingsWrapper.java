/*
 * API result carrying a ReceiptRef in the updateInfo field.
 */
package response;

import model.ReceiptRef;

public class SettingsWrapper extends ApiResponse {
   public ReceiptRef updateInfo = new ReceiptRef();
}
