package com.belroza.android.lib.core;

public class PayResult {
	
	/**
	 * Boxed, so an unset balance reads as null, not 0.
	 */
	private Double newBalance;

	/**
	 * @return the newBalance
	 */
	public Double getNewBalance() {
		return newBalance;
	}

	/**
	 * @param newBalance the newBalance to set
	 */
	public void setNewBalance(Double newBalance) {
		this.newBalance = newBalance;
	}

}
