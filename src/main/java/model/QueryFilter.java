/*
 * Date range and firm name, plus car length and model that share one default label.
 */
package model;

public class QueryFilter {
    public String startDate="";
    public String endDate="";
    public String firmName="";
    public String carLength="不限";
    public String carModel="不限";
    public QueryFilter() {
    	
    }
}
