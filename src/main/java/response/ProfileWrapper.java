/*
 * API result carrying a DriverProfile, created empty by its default constructor.
 */
package response;

import model.DriverProfile;

public class ProfileWrapper extends ApiResponse {
   public DriverProfile profile = new DriverProfile();
}
