/*
 * API result carrying PartnerInfo balance amounts, created up front so the field is non-null.
 */
package response;

import model.PartnerInfo;

public class LoginConfigWrapper extends ApiResponse {
   public PartnerInfo balance = new PartnerInfo();
}
