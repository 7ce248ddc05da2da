/*
 * API result adding a token string to the base fields.
 */
package response;

public class RemarkWrapper extends ApiResponse {
   public String token="";
}
