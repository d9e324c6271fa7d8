/*
 * Mutable holder for one invoice's details, filled by JSONTranslator.translateInvoiceInfo and read
 * through plain getters and setters. Every field uses a wrapper type and starts as null, so a
 * field stays null when the server's JSON lacked its key.
 */
package com.belroza.android.lib.core;

public class InvoiceInfo {	
	private String invoiceId;
	private Double amount;
	/**
	 * Set from either the "receiver" or the "user" key; when both are present the "user" value
	 * wins.
	 */
	private String receiverFullname;
	private String receiverUsername;
	private String receiverMail;
	private Boolean isCredit;
	private Boolean withRefill;
	/**
	 * Stays null when the JSON holds a null for this balance, since the translator skips that
	 * case.
	 */
	private Double newBalanceWithRefill;
	private Double newBalanceWithoutRefill;
	private Integer numberOfRefill;
	private Integer takenAmount;
	
	public Boolean getWithRefill() {
		return withRefill;
	}

	public void setWithRefill(Boolean withRefill) {
		this.withRefill = withRefill;
	}

	public Double getNewBalanceWithRefill() {
		return newBalanceWithRefill;
	}

	public void setNewBalanceWithRefill(Double newBalanceWithRefill) {
		this.newBalanceWithRefill = newBalanceWithRefill;
	}

	public Double getNewBalanceWithoutRefill() {
		return newBalanceWithoutRefill;
	}

	public void setNewBalanceWithoutRefill(Double newBalanceWithoutRefill) {
		this.newBalanceWithoutRefill = newBalanceWithoutRefill;
	}
	
	public Integer getNumberOfRefill() {
		return numberOfRefill;
	}

	public void setNumberOfRefill(Integer numberOfRefill) {
		this.numberOfRefill = numberOfRefill;
	}

	public Integer getTakenAmount() {
		return takenAmount;
	}

	public void setTakenAmount(Integer takenAmount) {
		this.takenAmount = takenAmount;
	}

	public Boolean getIsCredit() {
		return isCredit;
	}

	public void setIsCredit(Boolean isCredit) {
		this.isCredit = isCredit;
	}

	public String getReceiverUsername() {
		return receiverUsername;
	}
	
	public void setReceiverUsername(String receiverUsername) {
		this.receiverUsername = receiverUsername;
	}
	
	public String getInvoiceId() {
		return invoiceId;
	}


	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}


	public Double getAmount() {
		return amount;
	}


	public void setAmount(Double amount) {
		this.amount = amount;
	}


	public String getReceiverFullname() {
		return receiverFullname;
	}

	public void setReceiverFullname(String receiverFullname) {
		this.receiverFullname = receiverFullname;
	}
	
	public String getReceiverMail() {
		return receiverMail;
	}
	
	public void setReceiverMail(String receiverMail) {
		this.receiverMail = receiverMail;
	}
}
