/*
 * Shared formatting objects, an email pattern, a money-rounding helper, and the string keys and
 * integer codes that screens use for intent extras, handler messages, activity results and request
 * codes. Everything is static. FORMAT_DECIMAL is adjusted once in a static block when the class
 * loads.
 */
package com.belroza.android.lib.helper;

import android.annotation.SuppressLint;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Application constants
 * 
 */
public class Constants {

	//////////////////////////////////////////////
	// Constantes							    //								
	//////////////////////////////////////////////
		
	public static final NumberFormat FORMAT_DECIMAL = DecimalFormat.getInstance(Locale.FRENCH);
	
	/**
	 * Public and not final, so any code can change this flag at run time for every reader.
	 */
	public static boolean SHOW_DETAILS = false;
	//Format de date utilisé
	public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("dd/MM");

	static {
		// Runs once at class load, after FORMAT_DECIMAL is assigned. It makes the formatter print
		// at least two decimals, so 5 formats as "5,00" with the French comma separator.
		FORMAT_DECIMAL.setMinimumFractionDigits(2);
	}
		
	/**
	 * The local part allows letters, digits, dot, hyphen and underscore. The domain is either a
	 * dotted name whose last part ends in at least two letters or digits, or four dot-separated
	 * groups of one to three digits inside square brackets.
	 */
	public static final String EMAIL_REGEXP = "^[A-Za-z0-9.\\-_]+@(([A-Za-z0-9\\-_]+\\.[A-Za-z0-9.\\-_]*[A-Za-z0-9]{2,})|(\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\]))$";

	/**
	 * Truncates toward zero at two decimals rather than rounding: 12.349 gives 12.34 and -12.349
	 * gives -12.34. A null argument throws NullPointerException.
	 */
	@SuppressLint("UseValueOf")
	public static Double round(BigDecimal montant) {
		return new Double(montant.setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
	}

	//////////////////////////////////////////////
	// QRCODE									//
	//////////////////////////////////////////////
	
	public static final String QRCODE_START_TAG = "http://www.qrpay.example/fr/infos/";
	
	//////////////////////////////////////////////
	// Intent extra									//
	//////////////////////////////////////////////

	public static final String INTENT_EXTRA_INVOICEID = "invoiceId";
	/**
	 * Each value is the key under which an Intent extra is stored. The sender and the receiver
	 * must use the same constant.
	 */
	public static final String INTENT_EXTRA_USERKEY = "userKey";
	public static final String INTENT_EXTRA_NEEDRELOAD = "needReload";
	public static final String INTENT_EXTRA_AMOUNT = "amount";
	public static final String INTENT_EXTRA_WEBVIEW = "webview";

	//////////////////////////////////////////////
	// Messages									//
	//////////////////////////////////////////////
	
	public static final int MESSAGE_END_OK = 1;
	/**
	 * The message codes 1 to 4 are distinct, so one handler can switch on all of them.
	 */
	public static final int MESSAGE_END_ERROR = 2;
	
	public static final int MESSAGE_AVATAR_LOADED = 3;
	
	public static final int MESSAGE_LOGOUT = 4;
	
	/**
	 * Holds the same text as INTENT_EXTRA_INVOICEID, so both constants address the same key.
	 */
	public static final String MESSAGE_EXTRA_INVOICEID = "invoiceId";
	public static final String MESSAGE_EXTRA_PAYER_USERNAME = "payerUsername";
	public static final String MESSAGE_EXTRA_PAYER_FULLNAME = "payerFullname";
	public static final String MESSAGE_EXTRA_PAYER_NEWBALANCE = "newBalance";
	public static final String MESSAGE_EXTRA_PAYER_BALANCE = "balance";
	
	//////////////////////////////////////////////
	// Activity									//
	//////////////////////////////////////////////
	
	public static final int MESSAGE_ACTIVITY_RESULT_LIB = 1;
	/**
	 * INIT is the starting value of FlashizApplication's resultActivityBack. ACCEPTED has the same
	 * value 1 as MESSAGE_ACTIVITY_RESULT_LIB.
	 */
	public static final int INIT = 0;
	public static final int MESSAGE_ACTIVITY_RESULT_ACCEPTED = 1;
	public static final int MESSAGE_ACTIVITY_RESULT_CANCEL = 2;
	
	//////////////////////////////////////////////
	// Requests									//
	//////////////////////////////////////////////
	public static final int REQUEST_SCAN_BARCODE = 1;
	/**
	 * These request codes reuse the values 1 to 3. They only need to differ from one another
	 * within a single activity's result handling.
	 */
	public static final int REQUEST_CAPTURE_IMAGE = 2;
	public static final int REQUEST_SCAN_QRCODE = 3;	
	
}
