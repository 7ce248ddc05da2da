package model;

public class PartnerInfo {
	public String name = "";
	public String phone = "";
	public String address = "";
}
