package model;

public class QueryFilter {
    public String plateNo="";
    public String orderStatus="";
    public String goodsType="";
    public String timeRange="不限";
    public String area="不限";
    public QueryFilter() {
    	
    }
}
