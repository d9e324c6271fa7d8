/*
 * A lazily created, process-wide object that holds the current session in memory. It keeps the
 * user key, display names, balance, avatar bytes and current invoice id. It also keeps error and
 * finish flags, the activity classes to return to on acceptance or cancellation, a result code and
 * a forced language. Callers reach the single instance through getInstance and then read or write
 * fields through plain getters and setters. None of these are synchronized, so every caller shares
 * one mutable state. updateWithUserInfo copies balance, full name and username from a UserInfo in
 * one step.
 */
package com.belroza.android.lib.helper;

import com.belroza.android.lib.core.UserInfo;

/**
 * Singleton holding the current user's session state.
 *
 */
public class FlashizApplication {
	
	//////////////////////////////////////////////
	// User Variables							//								
	//////////////////////////////////////////////

	private String userKey;
	private String currentUserFullname;
	private String currentUsername;
	/**
	 * Stays null until setCurrentBalance or updateWithUserInfo runs.
	 */
	private Double currentBalance;
	/**
	 * The setter and getter pass the same array reference, so later changes to the caller's array
	 * show up here.
	 */
	private byte[] currentUserAvatar;
	
	private String invoiceId;
	
	/**
	 * This Boolean and finish start as null. Unboxing them to boolean before they are set throws
	 * NullPointerException.
	 */
	private Boolean error;
	
	//return activity
	private Class<?> activityBackAccepted; //Cas Accepté
	private Class<?> activityBackCanceled; //Cas Annulé
	/**
	 * Stays at Constants.INIT (0) until setResultActivityBack stores a result code.
	 */
	private int resultActivityBack = Constants.INIT;
	private Boolean finish;
	
	// Forced language
	private String forceLang;
	
	//////////////////////////////////////////////
	// Implementation							//								
	//////////////////////////////////////////////
	
	private static volatile FlashizApplication instance = null;

    /**
     * Double-checked locking. The first check skips the lock once the instance exists. The second
     * check, inside the lock, stops two threads that both saw null from each creating an instance.
     * The volatile field makes the fully built object visible to other threads.
     */
    public final static FlashizApplication getInstance() {
      if (FlashizApplication.instance == null) {
         synchronized(FlashizApplication.class) {
           if (FlashizApplication.instance == null) {
        	   FlashizApplication.instance = new FlashizApplication();
           }
          }
       }
      return FlashizApplication.instance;
    }
	
	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getCurrentUserFullname() {
		return currentUserFullname;
	}

	public void setCurrentUserFullname(String currentUserFullname) {
		this.currentUserFullname = currentUserFullname;
	}

	public Double getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(Double currentBalance) {
		this.currentBalance = currentBalance;
	}

	public void setCurrentUserAvatar(byte[] currentUserAvatar) {
		this.currentUserAvatar = currentUserAvatar;
	}

	public byte[] getCurrentUserAvatar() {
		return currentUserAvatar;
	}
	
	public void updateWithUserInfo(UserInfo userinfo) {
		// A null userinfo throws NullPointerException here, before any field changes.
		this.currentBalance = userinfo.getBalance();
		// A null first or last name becomes the literal text "null", so "Ann" plus a null last
		// name gives "Ann null".
		this.currentUserFullname = userinfo.getFirstName() + " " + userinfo.getLastName();
		this.currentUsername = userinfo.getUsername();		
	}
	
	/**
	 * No setter exists for this field, so only updateWithUserInfo assigns it.
	 */
	public String getCurrentUsername() {
		return currentUsername;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}

	public Boolean getError() {
		return error;
	}

	public void setError(Boolean error) {
		this.error = error;
	}

	public Class<?> getActivityBackAccepted() {
		return activityBackAccepted;
	}

	public void setActivityBackAccepted(Class<?> activityBackAccepted) {
		this.activityBackAccepted = activityBackAccepted;
	}

	public Class<?> getActivityBackCanceled() {
		return activityBackCanceled;
	}

	public void setActivityBackCanceled(Class<?> activityBackCanceled) {
		this.activityBackCanceled = activityBackCanceled;
	}

	/**
	 * @return the forceLang
	 */
	public String getForceLang() {
		return forceLang;
	}

	/**
	 * @param forceLang the forceLang to set
	 */
	public void setForceLang(String forceLang) {
		this.forceLang = forceLang;
	}

	/**
	 * @return the resultActivityBack
	 */
	public int getResultActivityBack() {
		return resultActivityBack;
	}

	/**
	 * @param resultActivityBack the resultActivityBack to set
	 */
	public void setResultActivityBack(int resultActivityBack) {
		this.resultActivityBack = resultActivityBack;
	}

	public Boolean getFinish() {
		return finish;
	}

	public void setFinish(Boolean finish) {
		this.finish = finish;
	}
}
