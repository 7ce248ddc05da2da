/*
 * Holds a driver's account, identity, company and vehicle data. Only account, token and password
 * go into the JSON string that toJson builds and the String constructor reads back.
 */
package model;

import app.util.Base64;
import org.json.JSONObject;

public class DriverProfile {
	public  String driverId="";
	public  String nickname="";
	public  String account="";
	public String phone = "";
	public String password = "";
	public String captchaToken ="";
	public String verifyCode = "";
	public String smsCode = "";
	public String token = "";
	public  int companyDriverStatus=0;
	public  int individualDriverStatus=0;
	public  String companyId ="";
	public  String companyName ="";
	public  String photo ="";
	public  String plateCode="";
	public  String loadTon="";
	public  String idCardNo ="";
	public  int  gender = 0;
	public  int shipperStatus = 0;
	public  int carStatus=0;
	public  String idCardPhoto ="";
	public  String idCardPhoto2 ="";
	public  String qualificationNum ="";
	public  String qualificationPhoto ="";
	public  String drvPhoto ="";
	public  GoodsInfo vehicle = new GoodsInfo();
	
	public DriverProfile() {
		
	}
	
	public DriverProfile(String json) {
		fromJson(json);
	}
	private void fromJson(String json) {
		try {
			// Parse failures are swallowed, so fields read before the error keep their values and
			// the rest stay at their defaults.
			JSONObject jo = new JSONObject(json);
			account = jo.getString("account");
			token=jo.getString("token");
			// The password is optional; it is stored encoded with the Base64 helper and decoded
			// back as UTF-8 text.
			if(jo.has("password")){
			    password=new String(Base64.decode(jo.getString("password")),"UTF-8");
			}
		}catch(Exception e ) {
			
		}
	}
	public String getGenderLabel() {
		// Only 1 and 0 have labels; gender defaults to 0, so a new profile gets the 0 label.
		if(gender==1) {
			return "男";
		}else if (gender==0) {
			return "女";
		} else {
			return "";
		}
	}
	
	public String toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("account", this.account);
			jo.put("token", this.token);
            // An empty password is left out, and fromJson then leaves password empty.
            if(this.password.length()>0){
				jo.put("password", Base64.encode(this.password.getBytes("UTF-8")));
            }
		}catch(Exception e ) {
			
		}
		return jo.toString();
	}
}
