/*
 * API result adding a fileToken string to the base fields.
 */
package response;

public class DetailWrapper extends ApiResponse {
   public String fileToken="";
}
