package com.belroza.android.lib.core;

/**
 * Carries a user's first name, last name, username and balance as plain getters and setters;
 * balance is a boxed Double, so it can be null, and unboxing a null one throws.
 */
public class UserInfo {
	private String firstName;
	private String lastName;
	private String username;
	private Double balance;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}
}
