package com.belroza.android.lib.core;

/**
 * This interface represents the Belroza service.
 *
 */
public interface BelrozaService {
	
	public void setEnv(String env) throws BelrozaConnectionException;
	
	/**
	 * Logs in with the specified user key and password.
	 * @param userKey User's key.
	 * @param password User's password.
	 * @return true if the login is successful, false otherwise.
	 */
	public boolean logIn(String userKey, String password) throws BelrozaConnectionException;	
	
	/**
	 * Log in with the username and the password of the user
	 * @param username
	 * @param password
	 * @return ConnectResult result store on object
	 * @throws BelrozaConnectionException
	 * @see ConnectResult
	 */	
	public ConnectResult logInWithoutKey(String username, String password) throws BelrozaConnectionException;
	
	/**
	 * Gets the user informations.
	 * @return An UserInfo object containing user's informations.
	 */
	public UserInfo getUserInfos(String userKey) throws BelrozaConnectionException;

	/**
	 * Gets the invoice informations.
	 * @param userKey User's key.
	 * @param invoiceId Invoice identifier.
	 * @return An InvoiceInfo object containing invoice informations.
	 */
	public InvoiceInfo getInvoiceInfo(String userKey, String invoiceId) throws BelrozaConnectionException;	
	
	/**
	 * Gets the user's avatar.
	 * @return A byte array representation of the avatar.
	 */
	public byte[] getAvatar(String userKey) throws BelrozaConnectionException;

	/**
	 * Store user's pin
	 * @param userKey
	 * @param pin
	 */
	public boolean storePin(String userKey, String pin) throws BelrozaConnectionException;
	
	/**
	 * Pays the specified invoice
	 * @return PayResult result store on object
	 * @throws BelrozaConnectionException
	 * @see PayResult
	 */	
	public PayResult payInvoice(String userKey, String invoiceId) throws BelrozaConnectionException;

	public CheckPaymentResult checkPayment(String userKey, String invoiceId) throws BelrozaConnectionException;
}
