/*
 * API result carrying an isOpen string besides the base fields.
 */
package response;

public class AccessKeyWrapper extends ApiResponse {
   public String isOpen="";
}
