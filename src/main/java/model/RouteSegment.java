package model;

public class RouteSegment {
	public String routeId = "";
	public String fromCity = "";
	public String toCity = "";
	public int sort=0;
	public int status=1;
	public String startTime="";
	public String endTime="";
	public String remark="";
	
	public String getRouteLabel() {
		return this.fromCity+"→"+this.toCity;
	}
}
