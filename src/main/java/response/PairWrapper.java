/*
 * API result adding token and userId strings to the base fields.
 */
package response;

public class PairWrapper extends ApiResponse {
	public String  token="";
	public String  userId="";
}
