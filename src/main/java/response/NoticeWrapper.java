/*
 * API result adding a captchaToken string to the base fields.
 */
package response;

public class NoticeWrapper extends ApiResponse {
   public String captchaToken="";
}
