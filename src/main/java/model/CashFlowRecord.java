/*
 * Holds one cash-flow entry and formats its amount and direction code for display.
 */
package model;

import java.text.DecimalFormat;

public class CashFlowRecord {
	public String time="";
	public double amount;
	public String direction="";
	public String remark="";
	
	/**
	 * The pattern always gives two decimals and no grouping, so 1234.5 becomes 1234.50.
	 */
	public String formatAmount() {
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(amount);
	}
	
	public String getDirectionLabel() {
		if("A".equals(direction)) {
			return "入金";
		}else if("B".equals(direction)) {
			return "出金";
		}
		return "";
	
	}

}
