package model;

/** A driver row (BM0206, BM0241, BM0242), also the real-name authentication form. */
public class DriverInfo {
	public String driverId = "";
	public String name = "";
	public String phone = "";
	public String idCard = "";
	public String photo = "";
	public String sex = "";
	public String wFirmId = "";
	public String qualificationNum = "";
	public String idCardPhoto = "";
	public String idCardPhoto2 = "";
	public String qualificationPhoto = "";
	public String drvPhoto = "";
	public DriverInfo() {
	}
}
