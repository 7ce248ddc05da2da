package model;

public class VehicleInfo {
	public String  plateNo = "";
	public String vehicleType = "";
	public String brand = ""; 
	public String color = "";
	public int capacity ;
}
