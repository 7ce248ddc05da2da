/*
 * Holds one trade as received, mostly as text fields that start out empty, with goods, origin and
 * destination as nested objects created up front so that readers never meet null. getStatusName
 * turns the numeric tradeStatus into a label by handing it to OrderStatusRecord's labelling.
 */
package model;

/** A trade: a goods order taken by this driver (BM0219). */
public class OrderInfo {
	public String tradeId = "";
	public String firmName = "";
	public CodeNamePair goods = new CodeNamePair();
	public CategoryItem origin = new CategoryItem();
	public CategoryItem destination = new CategoryItem();
	public String startTrafficDate = "";
	public String endTrafficDate = "";
	public String tranPrice = "";
	public String addTime = "";
	public String allowLoss = "";
	public int tradeStatus;
	public String distance = "";
	public String weight = "";
	public String plateCode = "";
	public String tmFirmName = "";
	public String tmFirmId = "";
	public String tmFirmTel = "";
	public String note = "";
	public String settlementMode = "";
	public String loadNum = "";
	public String loadBill = "";
	public String unloadNum = "";
	public String loadTime = "";
	public String unloadTime = "";
	public String unloadBill = "";
	public String wayNum = "";
	public String factFund = "";
	public String backCause = "";
	// The freight worked out for the order lists from price, weights and loss.
	public String amount = "";
	public OrderInfo() {
	}

	public String getStatusName() {
		// A throwaway record is built for each call. Only its status is set before its label is
		// read.
		OrderStatusRecord record = new OrderStatusRecord();
		record.status = tradeStatus;
		return record.getStatusLabel();
	}
}
