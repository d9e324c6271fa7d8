package com.belroza.android.lib.core;

/**
 * Holds what a payment check reports: the payer's new balance, username and full name, as plain
 * settable fields with no checks; the balance is a boxed Double and may be null.
 */
public class CheckPaymentResult {
	private Double newBalance;
	private String payerUsername;
	private String payerFullname;

	public Double getNewBalance() {
		return newBalance;
	}

	public void setNewBalance(Double newBalance) {
		this.newBalance = newBalance;
	}

	public String getPayerUsername() {
		return payerUsername;
	}

	public void setPayerUsername(String payerUsername) {
		this.payerUsername = payerUsername;
	}

	public String getPayerFullname() {
		return payerFullname;
	}

	public void setPayerFullname(String payerFullname) {
		this.payerFullname = payerFullname;
	}
}
