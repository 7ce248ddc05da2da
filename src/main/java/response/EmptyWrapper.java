/*
 * API result with only the inherited success, message and code fields.
 */
package response;

public class EmptyWrapper extends ApiResponse {
}
