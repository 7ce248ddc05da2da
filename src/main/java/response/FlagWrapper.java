/*
 * API result adding one boolean flag, false unless set.
 */
package response;

public class FlagWrapper extends ApiResponse {
   public boolean flag;
}
