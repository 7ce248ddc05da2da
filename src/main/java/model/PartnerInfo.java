/*
 * Usable, frozen and total money amounts, kept as text.
 */
package model;

public class PartnerInfo {
	public String usableMoney = "";
	public String frozenMoney = "";
	public String totalMoney = "";
}
