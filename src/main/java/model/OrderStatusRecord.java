/*
 * One status step of an order, with its time, note and photo.
 */
package model;

public class OrderStatusRecord {
	public int status;
	public String operateTime = "";
	public String note = "";
	public String photo = "";
	public OrderStatusRecord() {
	}
	
	public String getStatusLabel() {
		// Codes 1 to 8 map to fixed labels; any other code, including the default 0, gives an
		// empty string.
		if(status==1) {
			return "待审核";
		}else if(status==2) {
			return "已承运";
		}else if(status==3) {
			return "已装车";
		}else if(status==4) {
			return "单据待审核";
		}else if(status==5) {
			return "单据已审核";
		}else if(status==6) {
			return "单据已驳回";
		}else if(status==7) {
			return "已结算";
		}else if(status==8) {
			return "已取消";
		}
		return "";
		
	}
}
