/*
 * API result with unsettled, finished and cancelled counts, each starting at 0.
 */
package response;

public class PageInfoWrapper extends ApiResponse {
   public int unsettledCount=0;
   public int finishedCount=0;
   public int cancelledCount=0;
}
