/*
 * Base result fields (success flag, message and code) that the response wrappers extend.
 */
package response;

public class ApiResponse {
	public boolean success;
	public String message = "";
	public String code = "";
}
