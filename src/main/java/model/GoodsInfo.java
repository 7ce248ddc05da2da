package model;

/** A vehicle: the driver's truck in the profile, and the plate of a goods order. */
public class GoodsInfo {
	public String carId = "";
	public String plateCode = "";
	public String carModel = "";
	public String carLength = "";
	public String loadTon = "";
	public String licenseNo = "";
	public String licenseFront = "";
	public String licenseBack = "";
	public String carPhoto = "";
	public GoodsInfo() {
	}
}
