/*
 * API result adding an accountId string to the base fields.
 */
package response;

public class TextWrapper extends ApiResponse {
	public String accountId="";
}
