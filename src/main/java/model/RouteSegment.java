/*
 * A route between two cities, with area ids and status counters.
 */
package model;

public class RouteSegment {
	public String routeId = "";
	public String fromCity = "";
	public String toCity = "";
	public int waitNum=0;
	public int voiceStatus=1;
	public String beginAreaId="";
	public String endAreaId="";
	public String remark="";
	
	public String getRouteLabel() {
		// From cities A and B this gives A→B.
		return this.fromCity+"→"+this.toCity;
	}
}
