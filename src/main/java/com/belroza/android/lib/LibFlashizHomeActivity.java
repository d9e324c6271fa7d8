/*
 * Entry screen of the payment library: it reads configuration and an invoice identifier from the
 * launching intent, stores them in the shared FlashizApplication singleton and the service, then
 * opens the password or PIN screen. The result code kept in FlashizApplication drives the exit.
 * onCreate sets it to INIT, the first onResume swaps INIT for the cancel code, and any later
 * resume or a set finish flag goes through backLib, which returns that code and the invoice
 * identifier to the caller and finishes.
 */
package com.belroza.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import com.belroza.android.lib.core.BelrozaService;
import com.belroza.android.lib.core.BelrozaServiceFactory;
import com.belroza.android.lib.helper.Constants;
import com.belroza.android.lib.helper.FlashizApplication;
import com.belroza.android.lib.helper.Preferences;

import java.util.HashMap;
import java.util.Locale;

public class LibFlashizHomeActivity extends Activity {	
	private FlashizApplication flashizApplication = FlashizApplication.getInstance();
	private BelrozaService belrozaService = BelrozaServiceFactory.getBelrozaService();
	private Intent intent;

	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// getFinish may return null, so the flag counts only when it is non-null and true; then
    	// the activity returns its result at once instead of starting a new flow.
    	if (flashizApplication.getFinish() != null && flashizApplication.getFinish())
    		backLib();
    	else {	
    		// INIT marks a fresh start so the first onResume can tell it apart from a return from
    		// the auth screens.
    		flashizApplication.setResultActivityBack(Constants.INIT);

    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	            // permitAll removes the thread-policy checks, so disk or network calls made later
	            // on the main thread raise no StrictMode violation.
	            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	            StrictMode.setThreadPolicy(policy);
    		}
    		
            // Récupération de l'intent
            Intent intentActivity = getIntent();
            
            // Values from an earlier launch are cleared so options missing from this intent do not
            // carry over.
            flashizApplication.setActivityBackAccepted(null);
    		flashizApplication.setActivityBackCanceled(null); 
    		flashizApplication.setForceLang(null);
    		flashizApplication.setInvoiceId(null);

        	// Chargement de la configuration
        	HashMap<String, Class<?>> configActivity;
        	// Both extras, when present, must be HashMaps; any other Serializable type fails this
        	// cast with ClassCastException.
        	configActivity = (HashMap<String, Class<?>>)intentActivity.getSerializableExtra("configActivity");
        	
        	HashMap<String, String> configEnv;
        	configEnv = (HashMap<String, String>)intentActivity.getSerializableExtra("configEnv");
        	
        	// Initialisation au démarage du package
    		if (configActivity != null && configActivity.get("activityBackAccepted") != null)
    			flashizApplication.setActivityBackAccepted(configActivity.get("activityBackAccepted"));
    		if (configActivity != null && configActivity.get("activityBackCanceled") != null)
    			flashizApplication.setActivityBackCanceled(configActivity.get("activityBackCanceled"));  
    		// Without a forceLang entry the device language is used, for example "fr" on a French
    		// locale.
    		if (configEnv != null && configEnv.get("forceLang") != null)
    			flashizApplication.setForceLang(configEnv.get("forceLang"));
    		else
    			flashizApplication.setForceLang(Locale.getDefault().getLanguage());
    		if (configEnv != null && configEnv.get("FlashizEnvironment") != null)
    			belrozaService.setEnv(configEnv.get("FlashizEnvironment"));
    		else
    			belrozaService.setEnv("FE_PRODUCTION");
    		
    		
        	String invoiceId = intentActivity.getStringExtra("invoiceId"); 		
    		
    		// Only identifiers of 12 characters or more start the flow; a shorter or missing one
    		// launches nothing and leaves this screen open.
    		if (invoiceId != null && invoiceId.length() >= 12) {
    		    intent = null;
    		    
    		    flashizApplication.setInvoiceId(invoiceId);
    			// Verification si l'utilisateur a deja renseigné le pin
    			if (Preferences.readUserKey(getApplicationContext()) == null) {
    				intent = new Intent(this, LibFlashizAuthPasswordActivity.class);
    			}
    			else {
    				intent = new Intent(this, LibFlashizAuthPinActivity.class);
    			}    			
    			startActivity(intent);
    		}
    	}
    }
	
	/**
	 * Dans le cas ou l'utilisateur arrive à la page d'accueil en venant d'une autre activité.
	 * Permet de sortir de la librairie correctement
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The first resume after onCreate finds INIT and switches it to the cancel code, so any
		// later resume exits through backLib.
		if (flashizApplication.getResultActivityBack() == Constants.INIT) {
			flashizApplication.setResultActivityBack(Constants.MESSAGE_ACTIVITY_RESULT_CANCEL);
		    flashizApplication.setFinish(false);	
		}
		else
			backLib();
	}
	
	
	/**
	 * Quitte la librairie
	 */
	private void backLib() {
		Intent data = new Intent(this, LibFlashizHomeActivity.class);
		
	    Bundle extras = new Bundle();
	    extras.putString("invoiceId", flashizApplication.getInvoiceId());
	    data.putExtras(extras);
	    setResult(flashizApplication.getResultActivityBack(), data);
	    // Resetting the shared state after setResult lets the next launch start without a stale
	    // result or finish flag.
	    flashizApplication.setResultActivityBack(Constants.MESSAGE_ACTIVITY_RESULT_CANCEL);
	    flashizApplication.setFinish(false);
	    finish();
	}	
}
