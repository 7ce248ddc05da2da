/*
 * Order record with dates, route endpoints, goods, settlement terms and price; origin, destination
 * and goods are created up front, so a new instance has them non-null.
 */
package model;

public class OrderDetail {
	public String orderNo = "";
	public String startTrafficDate="";
	public String endTrafficDate="";
	public String appDate = "";
	public String limitTime =""; 
	public String distance = "";
	public String contactTel = "";
	public CategoryItem origin = new CategoryItem();
	public CategoryItem destination = new CategoryItem();
	public CodeNamePair goods = new CodeNamePair();
	public String settlementMode = "";
	public String allowLoss = "";
	public String note = "";
	public String wayNum ="";
	public double surplusNum;
	public double tranPrice;  
	public boolean confirmed;
	public OrderDetail() {
		
	}
}
