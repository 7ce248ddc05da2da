/*
 * API result adding a content string to the base fields.
 */
package response;

public class VersionWrapper extends ApiResponse {
    public String content="";
}
