package com.belroza.android.lib.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static converters from parsed JSON responses into UserInfo, ConnectResult, InvoiceInfo,
 * CheckPaymentResult and PayResult objects. Each method copies a field only when its key is
 * present, so missing keys leave the target field at its default. A present key of the wrong type
 * makes the typed getter throw JSONException, which is passed on to the caller.
 */
public class JSONTranslator {
	public static UserInfo translateUserInfo(JSONObject jsonObject) throws JSONException {
		UserInfo userInfo = new UserInfo();
		
		if (jsonObject.has("firstName"))
			userInfo.setFirstName(jsonObject.getString("firstName"));
		if (jsonObject.has("lastName"))
			userInfo.setLastName(jsonObject.getString("lastName"));
		// The balance sits inside a nested "account" object; an account without a balance leaves
		// it unset.
		if (jsonObject.has("account") && jsonObject.getJSONObject("account").has("balance"))
			userInfo.setBalance(jsonObject.getJSONObject("account").getDouble("balance"));
		if (jsonObject.has("username"))
			userInfo.setUsername(jsonObject.getString("username"));
		
		return userInfo;
	}
	
	public static ConnectResult translateConnectResult(JSONObject jsonObject) throws JSONException {
		ConnectResult connectResult = new ConnectResult();
		
		if (jsonObject.has("LastAddedUserKey"))
			connectResult.setUserKey(jsonObject.getString("LastAddedUserKey"));	
		
		if (jsonObject.has("avatar")) {
			JSONArray avatarJsonArray = jsonObject.getJSONArray("avatar");
			
			// Each array entry is cast to a byte, so values above 127 wrap around: 200 becomes
			// -56.
			byte[] avatar = new byte[avatarJsonArray.length()];
			for (int i = 0; i < avatarJsonArray.length(); ++i)
				avatar[i] = (byte)avatarJsonArray.getInt(i);
			connectResult.setAvatar(avatar);
		}
		
		return connectResult;
	}
	
	public static InvoiceInfo translateInvoiceInfo(JSONObject jsonObject) throws JSONException {		
		InvoiceInfo invoiceInfo = new InvoiceInfo();
		
		if (jsonObject.has("amount"))
			invoiceInfo.setAmount(jsonObject.getDouble("amount"));
		if (jsonObject.has("receiver"))
			invoiceInfo.setReceiverFullname(jsonObject.getString("receiver"));
		if (jsonObject.has("username"))
			invoiceInfo.setReceiverUsername(jsonObject.getString("username"));
		// Runs after the "receiver" check, so "user" overwrites the full name when both keys are
		// present.
		if (jsonObject.has("user"))
			invoiceInfo.setReceiverFullname(jsonObject.getString("user"));
		if (jsonObject.has("isCredit"))
			invoiceInfo.setIsCredit(jsonObject.getBoolean("isCredit"));
		if (jsonObject.has("mail"))
			invoiceInfo.setReceiverMail(jsonObject.getString("mail"));
				
		if (jsonObject.has("withRefill"))
			invoiceInfo.setWithRefill(jsonObject.getBoolean("withRefill"));	
		// A JSON null reads back as the text "null" here and is skipped, leaving the balance null
		// instead of making getDouble throw.
		if (jsonObject.has("newBalanceWithRefill") && !jsonObject.getString("newBalanceWithRefill").equals("null"))
			invoiceInfo.setNewBalanceWithRefill(jsonObject.getDouble("newBalanceWithRefill"));	
		if (jsonObject.has("newBalanceWithoutRefill"))
			invoiceInfo.setNewBalanceWithoutRefill(jsonObject.getDouble("newBalanceWithoutRefill"));	
		if (jsonObject.has("numberOfRefill"))
			invoiceInfo.setNumberOfRefill(jsonObject.getInt("numberOfRefill"));	
		// getInt truncates fractional numbers, so a takenAmount of 12.7 is stored as 12.
		if (jsonObject.has("takenAmount"))
			invoiceInfo.setTakenAmount(jsonObject.getInt("takenAmount"));	
		
		return invoiceInfo;
	}
	
	public static CheckPaymentResult translateCheckPaymentResult(JSONObject jsonObject) throws JSONException {		
		CheckPaymentResult paymentCheckInfo = new CheckPaymentResult();
		
		// The server's "balance" becomes the new balance, "username" the payer username and "user"
		// the payer full name.
		if (jsonObject.has("balance"))
			paymentCheckInfo.setNewBalance(jsonObject.getDouble("balance"));
		if (jsonObject.has("username"))
			paymentCheckInfo.setPayerUsername(jsonObject.getString("username"));
		if (jsonObject.has("user"))
			paymentCheckInfo.setPayerFullname(jsonObject.getString("user"));
			
		return paymentCheckInfo;
	}
	
	public static PayResult translatePayResult(JSONObject jsonObject) throws JSONException {		
		PayResult payResult = new PayResult();
		
		// Only the new balance is read; any other keys in the response are ignored.
		if (jsonObject.has("newBalance"))
			payResult.setNewBalance(jsonObject.getDouble("newBalance"));
			
		return payResult;
	}
}
