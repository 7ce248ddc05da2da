/*
 * API result carrying a DriverProfile in the user field.
 */
package response;

import model.DriverProfile;

public class UserWrapper extends ApiResponse {
   public DriverProfile user = new DriverProfile();
}
