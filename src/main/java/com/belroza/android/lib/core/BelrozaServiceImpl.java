/*
 * Wraps a remote account service's HTTP endpoints in one shared client object. Each public
 * operation builds a GET query or a form POST against the current base URL, sends it through
 * executeRequest, and turns the JSON body into a result object with JSONTranslator. One HttpClient
 * and one cookie-holding context serve every call, so cookies set by a login response go out with
 * later requests made through the same instance. Most responses pass through jsonResponseOrError,
 * which accepts only a "result" of "success" and turns other replies into
 * BelrozaConnectionException or, on request, null. setEnv rewrites the static base URL, which is
 * read each time a request is built.
 */
package com.belroza.android.lib.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelrozaServiceImpl implements BelrozaService {
	
	/**
	 * Public and static, so it is shared by every instance and caller; a change affects only
	 * requests built afterwards, not request objects already created.
	 */
	public static String BELROZA_SERVER = "https://service.example/account"; 
	
	private static final String BELROZA_URL_LOGIN = "/login/auth/connect";
	private static final String BELROZA_URL_GETINVOICE = "/mobile/getinvoice";
	private static final String BELROZA_URL_GETUSERINFOS = "/mobile/getuserinfos";
	private static final String BELROZA_URL_STOREPIN = "/login/auth/storepin";
	private static final String BELROZA_URL_PAYINVOICE = "/mobile/payinvoice";
	private static final String BELROZA_URL_CHECKPAYMENT = "/mobile/checkpayment";
	private static final String BELROZA_URL_GETAVATAR = "/mobile/getavatarwithusername";
	private static final String BELROZA_URL_GETAVATAR_WITH_MAIL = "/mobile/getavatarwithuser";
	
	private static BelrozaServiceImpl instance = null;
	
	/**
	 * Formats with '.' as decimal separator whatever the device locale, and always with at least
	 * two fraction digits, so 3.5 becomes "3.50".
	 */
	private NumberFormat outputNumberFormat = DecimalFormat.getInstance();
	
	private BasicHttpContext localContext;
	private HttpClient client;

	private BelrozaServiceImpl() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
				new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager lets several threads run requests at once through the single
		// shared client.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		client = new DefaultHttpClient(cm, params);
		
		// Keep cookies between requests
		BasicCookieStore store = new BasicCookieStore();
		localContext = new BasicHttpContext();
		// This context is passed to every execute call in executeRequest, which is what carries
		// cookies from one request to the next.
		localContext.setAttribute(ClientContext.COOKIE_STORE, store);
		
		DecimalFormatSymbols sep     =   new DecimalFormatSymbols();
		sep.setDecimalSeparator('.');
		((DecimalFormat)outputNumberFormat).setDecimalFormatSymbols(sep);
		outputNumberFormat.setMinimumFractionDigits(2);
	}
	
	
	
	/**
	 * Synchronized so two threads cannot both see null and build two clients with separate cookie
	 * stores.
	 */
	public static synchronized BelrozaServiceImpl getInstance()  {
		if (instance == null) {
			instance = new BelrozaServiceImpl();
		}	
		
		return instance;
	}



	@Override
	public void setEnv(String env) {
		// "FE_TEST" selects the plain-http staging URL; "FE_PRODUCTION", any other value and null
		// all select the production URL.
		if (env != null && env.equals("FE_TEST")) {
			BELROZA_SERVER = "http://staging.example/service";
		} else if (env != null && env.equals("FE_PRODUCTION")) {
			BELROZA_SERVER = "https://service.example/account";
		} else {
			BELROZA_SERVER = "https://service.example/account";
		}	
	}



	@Override
	public boolean logIn(String userKey, String pinCode) throws BelrozaConnectionException {
	    // Create the POST request
	    HttpPost loginRequest = new HttpPost(BELROZA_SERVER + BELROZA_URL_LOGIN);
	    
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    nameValuePairs.add(new BasicNameValuePair("userkey", userKey));
	    nameValuePairs.add(new BasicNameValuePair("pin", pinCode));
	    
	    try {
			loginRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// Transport failures and non-200 statuses propagate as exceptions; only a body that
		// jsonResponseOrError rejects, such as "result":"NOK", makes this method return false.
		String response = executeRequest(client, loginRequest);
		
		try {
			jsonResponseOrError(response);
			return true;
		} catch (Exception e) {
			return false;
		}

	}
	
	private HttpGet createGetRequest(String service, Map<String, String> params) throws BelrozaConnectionException {
		StringBuffer url = new StringBuffer(BELROZA_SERVER);
		url.append(service);
		if (params != null && params.size() > 0) {
			for (String pName : params.keySet()) {
				// The first parameter gets "?" and later ones "&", e.g. {userkey:"a b"} gives
				// "/mobile/getuserinfos?userkey=a+b"; parameter order follows HashMap iteration,
				// so it is not fixed.
				if(url.indexOf("?")>0) {
					url.append("&");
				} else {
					url.append("?");
				}
				url.append(pName);
				url.append("=");
				try {
					// Only values are UTF-8 URL-encoded; names are appended as they are.
					url.append(URLEncoder.encode(params.get(pName), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new BelrozaConnectionException("Local plateform doesn't support UTF-8 encoding");
				}
			}
		}
		return new HttpGet(url.toString());
	}

	@Override
	public InvoiceInfo getInvoiceInfo(String userKey, String invoiceId) throws BelrozaConnectionException {
		InvoiceInfo result = null;

		Map<String, String> params = new HashMap<String, String>();
		params.put("userkey", userKey);
		params.put("invoiceId", invoiceId);

		HttpGet getInvoice = createGetRequest(BELROZA_URL_GETINVOICE, params);

		String response = executeRequest(client, getInvoice);

		try {
			// With the one-argument form a "NOK" reply throws BelrozaConnectionException, which is
			// not caught here and reaches the caller with the server's Type text.
			JSONObject jsonResponse = jsonResponseOrError(response);

			result = JSONTranslator.translateInvoiceInfo(jsonResponse);
		} catch (JSONException e) {
			throw new BelrozaConnectionException("Invalid Belroza response");
		}
	
		return result;
	}

	private String executeRequest(HttpClient client, HttpUriRequest request) throws BelrozaConnectionException {
		String result = null;
		
		try {
			HttpResponse response = client.execute(request, localContext);
			
			// Only status 200 counts as success; every other status becomes an exception built
			// from the status code and reason phrase.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();

				// Bytes are decoded with the platform default charset, and lines are joined
				// without their line breaks, so a body "{\n}" is returned as "{}".
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				StringBuffer buffer = new StringBuffer();

				String tmp = null;
				while ((tmp = reader.readLine()) != null) {
					buffer.append(tmp);
				}

				reader.close();
				result = buffer.toString();
			} else {
				// The body is read off so that the connection goes back to the pool.
				EntityUtils.consume(response.getEntity());
				throw new BelrozaConnectionException("HTTP result " +  response.getStatusLine().getStatusCode() + 
						"(" + response.getStatusLine().getReasonPhrase() + ")");
			}
		} catch (ClientProtocolException e) {
			// Both failure kinds are rethrown as BelrozaConnectionException, so callers handle a
			// single exception type for transport problems.
			throw new BelrozaConnectionException("Protocol exception : " + e.getMessage());
		} catch (IOException e) {
			throw new BelrozaConnectionException("Error on connection : " + e.getMessage());
		}

		return result;
	}



	@Override
	public UserInfo getUserInfos(String userKey) throws BelrozaConnectionException {
		UserInfo result = null;

		// Define GET url
		Map<String, String> params = new HashMap<String, String>();
		params.put("userkey", userKey);

		HttpGet getAccount = createGetRequest(BELROZA_URL_GETUSERINFOS, params);

		// Execute request
		String response = executeRequest(client, getAccount);

		// Read response
		if (response != null && response.length() > 0) {
			try {
				// Unlike the other operations, this body is parsed directly and no
				// "result":"success" field is required.
				JSONObject jsonResponse = new JSONObject(response);

				result = JSONTranslator.translateUserInfo(jsonResponse);
			} catch (JSONException e) {
				throw new BelrozaConnectionException("Invalid Belroza response : " + e.getMessage());
			}
		} else {
			throw new BelrozaConnectionException("No response from Belroza");
		}

		return result;
	}



	@Override
	public ConnectResult logInWithoutKey(String username, String password) throws BelrozaConnectionException {
		ConnectResult connectResult = null;
		
	    // Create the POST request
	    HttpPost httppost = new HttpPost(BELROZA_SERVER + BELROZA_URL_LOGIN);
	    
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    nameValuePairs.add(new BasicNameValuePair("username", username));
	    nameValuePairs.add(new BasicNameValuePair("pwd", password));
	    nameValuePairs.add(new BasicNameValuePair("keyrequest", "1"));
	    
	    try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String result = executeRequest(client, httppost);
		
		try {
			// Passing true makes a "NOK" reply throw with the server's Type text instead of
			// yielding null.
			JSONObject jsonResponse = jsonResponseOrError(result, true);
			connectResult = JSONTranslator.translateConnectResult(jsonResponse);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BelrozaConnectionException("Invalid Belroza response");
		}
			
	    return connectResult;
	}



	@Override
	public boolean storePin(String userKey, String pin) throws BelrozaConnectionException {
		// Define GET url
		Map<String, String> params = new HashMap<String, String>();
		params.put("userkey", userKey);
		params.put("pin", pin);
		params.put("token", "");

		HttpGet storePin = createGetRequest(BELROZA_URL_STOREPIN, params);

		// Execute request
		String response = executeRequest(client, storePin);

		try {
			jsonResponseOrError(response);
			return true;
		} catch (Exception e) {
			return false;
		}
	}



	@Override
	public PayResult payInvoice(String userKey, String invoiceId) throws BelrozaConnectionException {
		PayResult result = null;

		// Define GET url
		Map<String, String> params = new HashMap<String, String>();
		params.put("userkey", userKey);
		params.put("invoiceId", invoiceId);

		HttpGet payInvoice = createGetRequest(BELROZA_URL_PAYINVOICE, params);

		// Execute request
		String response = executeRequest(client, payInvoice);
		
		// Called outside the try, so a malformed envelope or a "NOK" reply propagates as
		// BelrozaConnectionException; the catch below only covers failures while translating the
		// result.
		JSONObject jsonResponse = jsonResponseOrError(response);
		
		try {
			result = JSONTranslator.translatePayResult(jsonResponse);
		} catch (JSONException e) {
			throw new BelrozaConnectionException("Invalid Belroza response");
		}
		
		return result;
	}



	@Override
	public byte[] getAvatar(String username) throws BelrozaConnectionException {
		byte[] result = null; 
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		
		HttpGet getAvatar = createGetRequest(BELROZA_URL_GETAVATAR, params);
		
		// Execute request
		String response = executeRequest(client, getAvatar);
			
		try {
			
			JSONObject jsonResponse = new JSONObject(response);
			
			// No avatar for this user name: retry treating it as a mail address
			if(jsonResponse.equals(null) || !jsonResponse.has("avatar") ) {
				Map<String, String> paramsMail = new HashMap<String, String>();
				paramsMail.put("mail", username);
				getAvatar = createGetRequest(BELROZA_URL_GETAVATAR_WITH_MAIL, paramsMail);
				
				response = executeRequest(client, getAvatar);
				jsonResponse = jsonResponseOrError(response);
			} 
			
			// The avatar arrives as an array of ints; casting each to byte keeps its low 8 bits,
			// so 255 becomes -1 and 200 becomes -56, and an empty array gives an empty byte array.
			JSONArray avatarArray =jsonResponse.getJSONArray("avatar"); 
			result = new byte[avatarArray.length()];
			for (int i=0; i< avatarArray.length(); i++) {
				result[i] = (byte) avatarArray.getInt(i);
			}

		} catch (JSONException e) {
			throw new BelrozaConnectionException("Invalid Belroza response");
		}
		return result;
	}
	
	/**
	 * Shortcut that always throws on "NOK".
	 */
	private JSONObject jsonResponseOrError(String response) {
		return jsonResponseOrError(response, true);
	}
	
	/**
	 * Outcomes: null or empty body, unparsable JSON, a missing "result" or a value other than
	 * "success"/"NOK" all throw; "success" returns the parsed object; "NOK" throws with the "Type"
	 * text when failedOnError is true, otherwise returns null.
	 */
	private JSONObject jsonResponseOrError(String response, boolean failedOnError) {
		if (response != null && response.length() > 0) {
			try {
				JSONObject jsonResponse = new JSONObject(response);

				if (!jsonResponse.has("result")) {
					throw new BelrozaConnectionException("Invalid Belroza response"); 
				}

				String result = jsonResponse.getString("result");
				if ("success".equals(result)) {
					return jsonResponse;
				} else if ("NOK".equals(result)) {
					// With failedOnError false, null lets a caller treat a "NOK" reply as "no
					// data" instead of a failure.
					if (failedOnError) {
						String text = "Invalid Belroza response";
						if (jsonResponse.has("Type")) {
							text = jsonResponse.getString("Type");
						}
						throw new BelrozaConnectionException(text);
					} else {
						return null;
					}
				} else {
					throw new BelrozaConnectionException("Invalid Belroza response");
				}
			} catch (JSONException e) {
				throw new BelrozaConnectionException("Invalid Belroza response");
			}

		} else {
			throw new BelrozaConnectionException("No response from Belroza");
		}
	}



	@Override
	public CheckPaymentResult checkPayment(String userKey, String invoiceId) throws BelrozaConnectionException {
		CheckPaymentResult result = null;

		// Define GET url
		Map<String, String> params = new HashMap<String, String>();
		params.put("userkey", userKey);
		params.put("invoiceId", invoiceId);

		HttpGet checkPayment = createGetRequest(BELROZA_URL_CHECKPAYMENT, params);

		// Execute request
		String response = executeRequest(client, checkPayment);

		try {
			// false makes a "NOK" reply produce a null result instead of an exception, so callers
			// of checkPayment must expect null.
			JSONObject jsonResponse = jsonResponseOrError(response, false);

			if (jsonResponse != null) {
				result = JSONTranslator.translateCheckPaymentResult(jsonResponse);
			}
		} catch (JSONException e) {
			throw new BelrozaConnectionException("Invalid Belroza response");
		}
		return result;
	}

}
