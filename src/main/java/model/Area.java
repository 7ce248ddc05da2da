package model;

import java.util.ArrayList;

/** A node of the area tree (BM0252), also used as a navigation target. */
public class Area {
	public String areaId = "";
	public String areaName = "";
	public String fullName = "";
	public String parentId = "";
	public String levelNo = "";
	public double longitude;
	public double latitude;
	// The text a navigation target is shown with.
	public String displayName = "";
	public ArrayList<Area> children = new ArrayList<Area>();
	public Area() {
	}
}
