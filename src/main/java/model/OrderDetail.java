package model;

public class OrderDetail {
	public String orderNo = "";
	public String orderType="";
	public String consignor="";
	public String goodsName = "";
	public String goodsUnit =""; 
	public String contact = "";
	public String remark = "";
	public CategoryItem origin = new CategoryItem();
	public CategoryItem destination = new CategoryItem();
	public CodeNamePair carrier = new CodeNamePair();
	public String createTime = "";
	public String updateTime = "";
	public String status = "";
	public String  unit  ="";
	public double weight;
	public double amount;   
	public boolean confirmed;
	public OrderDetail() {
		
	}
}
