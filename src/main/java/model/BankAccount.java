package model;

/** A payment channel (BM0269). Types 2 and 3 are QR codes, 4 a bank card. */
public class BankAccount {
	private static final String[] TYPE_LABELS = {"微信收款码", "支付宝收款码", "银行卡"};
	public String accountId = "";
	public int accountType = 2;
	public String accountName = "";
	public String bankName = "";
	public String branchName = "";
	public String bankNumber = "";
	public String payQrCode = "";
	// Set while a new channel is being added, before the server has given it an id.
	public boolean pendingAdd;
	public BankAccount() {
	}

	public String getTypeLabel() {
		if (accountType >= 2 && accountType - 2 < TYPE_LABELS.length)
			return TYPE_LABELS[accountType - 2];
		return "";
	}
}
