/*
 * API result adding a path string to the base fields.
 */
package response;

public class PhoneWrapper extends ApiResponse {
   public String path="";
}
