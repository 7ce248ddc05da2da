/*
 * API result adding an openId string to the base fields.
 */
package response;

public class LabelWrapper extends ApiResponse {
   public String openId="";
}
