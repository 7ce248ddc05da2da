/*
 * API result carrying LoginSettings, whose flags default to true.
 */
package response;

import model.LoginSettings;

public class LoginSettingsWrapper extends ApiResponse {
	public LoginSettings loginSettings = new LoginSettings();
}
