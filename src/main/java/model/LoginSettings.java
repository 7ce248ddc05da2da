/*
 * Two login feature flags, both on by default, stored as JSON under keys ending in Enable.
 */
package model;

import org.json.JSONObject;

public class LoginSettings {
	public boolean loginVerifyCodeEnabled=true;
	public boolean smsCaptchaEnabled=true;
	
	public LoginSettings() {
		
	}
	public LoginSettings(String txt) {
		fromJson(txt);
	}
	
	private void fromJson(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			// getBoolean throws on a missing or non-boolean key, so any flag not yet read when
			// that happens stays true.
			loginVerifyCodeEnabled = jo.getBoolean("loginVerifyCodeEnable");
			smsCaptchaEnabled=jo.getBoolean("smsCaptchaEnable");
		}catch(Exception e) {}
	}
	
	public String toJson() {
		JSONObject jo  = new JSONObject();
		try {
			jo.put("loginVerifyCodeEnable", loginVerifyCodeEnabled);
			jo.put("smsCaptchaEnable", smsCaptchaEnabled);
		}catch(Exception e) {  }
		return jo.toString();
	}
}
