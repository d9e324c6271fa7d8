/*
 * Lets a newly registered user choose a PIN by typing it twice, then stores it with the service.
 * onCreate builds a two-page flipper, the first page for the new PIN and the second for its
 * confirmation, with both PIN fields reporting to one endPinEdition. The first report saves the
 * value and flips forward; the second compares the two values and either launches StoreAsync or
 * resets for another try. StoreAsync stores the PIN in the background and, on success, saves the
 * user key, logs in and opens the invoice screen. The lock button and a third mismatch both lead
 * back to the password screen.
 */
package com.belroza.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belroza.android.lib.core.BelrozaService;
import com.belroza.android.lib.core.BelrozaServiceFactory;
import com.belroza.android.lib.helper.Preferences;
import com.belroza.android.lib.helper.ResDrawable;
import com.belroza.android.lib.helper.ResString;

/**
 * Classe permettant d'entrer et de confirmer le PIN lors de l'inscription à
 * Belroza
 */
public class LibFlashizCreatePINActivity extends Activity implements EditPINListener {
	private ViewFlipper viewFlipper;
	private EditPINView editPin;
	private EditPINView editPinConf;
	/**
	 * False while the first page is awaited; endPinEdition uses it to tell which of the two fields
	 * reported, since both share this listener.
	 */
	private boolean pin1set = false;
	private String pin1value;
	private String pin2value;
	private BelrozaService belrozaService;
	{
		belrozaService = BelrozaServiceFactory.getBelrozaService();
	}
	
	
	// Declaration des View
	private LinearLayout pinlayout;
	private ImageView imgHeader;
	private LinearLayout layoutFirstLayout;
	private LinearLayout layoutSecLayout;
	private LinearLayout layoutFirstTextLayout;
	private TextView lbEnter;
	private TextView lbNewPin;
	private LinearLayout layoutSecTextLayout;
	private TextView lbConfirm;
	private TextView lbNewPinConfirm;	
	/**
	 * Set only on a matching confirmation; StoreAsync reads this field, not its own argument, both
	 * for storing and for login.
	 */
	private String pinValueFinal;
	
	/**
	 * Comes from the launching intent and is saved to preferences only after the PIN has been
	 * stored.
	 */
	private String userKey;
	/**
	 * Counts confirmation attempts, matching or not, and is reset only in onCreate.
	 */
	private int count;
	
	/**
	 * Attribut correspondant au bouton permettant de rappeler la page de 
	 * redemarrage de l'application lorsque l'utilisateur appuie dessus
	 */
	private ImageButton btLogout;
	


	/** 
	 * Methode permettant de passer du pixel au dp
	 */
	private int dp(int size) {
		// Density scaling rounded half up, e.g. dp(30) at density 1.5 gives 45.5, cut to 45
		// pixels.
		float scale = getResources().getDisplayMetrics().density;
		return (int)((size*scale)+0.5F);
	}
	
	/**
	 * Methode appelee à l'instanciation de l'activite
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras, or getExtras returns null and this line throws.
		userKey = getIntent().getExtras().getString("userKey");
		count = 0;
		
		// Layout
		pinlayout = new LinearLayout(this);
		pinlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		pinlayout.setBackgroundColor(Color.WHITE);
		pinlayout.setOrientation(LinearLayout.VERTICAL);
	
		// Sous layout pour le header (uniquement le cadenas, sans la fleche)
		RelativeLayout rl1 = new RelativeLayout(this);
		rl1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	
		// Header
		imgHeader = new ImageView(this);
		imgHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,dp(50)));
		
		imgHeader.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getHeader()));
		
		rl1.addView(imgHeader);

		// Cadenas
		btLogout = new ImageButton(this);
		btLogout.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
		btLogout.setBackgroundColor(Color.TRANSPARENT);
		btLogout.setImageBitmap(ResDrawable.getCadenas2b());
		rl1.addView(btLogout);
		pinlayout.addView(rl1);
		
		// Layout contenant tout sauf le header
		viewFlipper = new ViewFlipper(this);
		LinearLayout.LayoutParams pinLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 30dp top margin separates the flipper from the 50dp header.
		pinLayout.setMargins(0, dp(30), 0, 0);
		viewFlipper.setLayoutParams(pinLayout);
		layoutFirstLayout = new LinearLayout(this);
		layoutFirstLayout.setOrientation(LinearLayout.VERTICAL);
		layoutFirstLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutFirstTextLayout = new LinearLayout(this);
		layoutFirstTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		layoutFirstTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutFirstTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		lbEnter = new TextView(this);
		lbEnter.setText(ResString.getInstance().getTrad("lbEnter"));// lbEnter
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(0, dp(10), 0, 0);
		lbEnter.setLayoutParams(lp1);
		lbEnter.setTextColor(Color.BLACK); // Noir
		lbEnter.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15));

		lbNewPin = new TextView(this);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, dp(10), 0, 0);
		lbNewPin.setLayoutParams(lp2);
		lbNewPin.setPadding(dp(5), 0, 0, 0);
		lbNewPin.setTextColor(Color.RED);
		lbNewPin.setText(ResString.getInstance().getTrad("lbNewPin"));
		lbNewPin.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15));

		layoutFirstTextLayout.addView(lbEnter);
		layoutFirstTextLayout.addView(lbNewPin);

		editPin = new EditPINView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, dp(80));
		lp.setMargins(dp(5), dp(10), dp(5), 0);
		editPin.setLayoutParams(lp);
		editPin.setGravity(Gravity.CENTER);

		editPin.setOrientation(LinearLayout.HORIZONTAL);
		editPin.setBackgroundColor(Color
				.parseColor("#E5f6fC"));

		layoutFirstLayout.addView(layoutFirstTextLayout);
		layoutFirstLayout.addView(editPin);
		// Page 0 of the flipper holds the new PIN.
		viewFlipper.addView(layoutFirstLayout);

		layoutSecLayout = new LinearLayout(this);
		layoutSecLayout.setOrientation(LinearLayout.VERTICAL);
		layoutSecLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutSecTextLayout = new LinearLayout(this);
		layoutSecTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		layoutSecTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutSecTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		
		lbConfirm = new TextView(this);

		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		lp3.setMargins(0, dp(10), 0, 0);
		lbConfirm.setLayoutParams(lp3);
		lbConfirm.setText(ResString.getInstance().getTrad("lbConfirm"));
		lbConfirm.setTextColor(Color.BLACK); // Noir
		lbConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15));

		lbNewPinConfirm = new TextView(this);
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp4.setMargins(0, dp(10), 0, 0);
		lbNewPinConfirm.setLayoutParams(lp4);
		lbNewPinConfirm.setPadding(dp(5), 0, 0, 0);
		lbNewPinConfirm.setTextColor(Color.RED);
		lbNewPinConfirm.setText(ResString.getInstance().getTrad("lbPin"));
		lbNewPinConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15));

		layoutSecTextLayout.addView(lbConfirm);
		layoutSecTextLayout.addView(lbNewPinConfirm);

		editPinConf = new EditPINView(this);
		LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, dp(80));
		lp5.setMargins(dp(5), dp(10), dp(3), 0);
		editPinConf.setLayoutParams(lp5);
		editPinConf.setGravity(Gravity.CENTER);
		editPinConf.setOrientation(LinearLayout.HORIZONTAL); // Horizontal
		editPinConf.setBackgroundColor(Color
				.parseColor("#E5f6fC"));

		layoutSecLayout.addView(layoutSecTextLayout);
		layoutSecLayout.addView(editPinConf);
		// Page 1 holds the confirmation field and is reached by showNext after the first PIN.
		viewFlipper.addView(layoutSecLayout);

		pinlayout.addView(viewFlipper);
		addContentView(pinlayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// Ecouteur sur le click du cadenas => logout
		btLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		
		// Both fields report to this activity; the flipper animations are set after both pages
		// have been added.
		editPin.setListener(this);
		editPinConf.setListener(this);
		viewFlipper.setInAnimation(AnimationFactory.createTranslateFromRight());
		viewFlipper.setOutAnimation(AnimationFactory.createTranslateToLeft());
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back finishes this screen, and the key event still goes to the superclass, whose result
        // is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, msg);
    }

	@Override
	public void endPinEdition(String pinValue) {
		// First report: the value is kept, the flag is set and the confirmation page slides in.
		if (!pin1set) {
			pin1value = pinValue;
			pin1set = true;
			viewFlipper.showNext();
		} else {
			count ++;
			pin2value = pinValue;
			// Example: 1234 then 1234 stores the PIN; 1234 then 4321 resets and shows a message
			// ending in n/3, until the third mismatch calls logout.
			if (pin1value.equals(pin2value)) {
               pinValueFinal = pinValue;

               new StoreAsync().execute(pinValue);
            } 
			else 
			{
				if (count == 3) 
				{
					logout();
				} 
				else 
				{
                    // Resetting the flag as well as both values makes the next report count as a
                    // new first entry.
                    pin1value = null;
                    pin2value = null;
                    pin1set = false; //Rafraichissement
                    Toast toast = Toast.makeText(getApplicationContext(), ResString.getInstance().getTrad("errPINNotMatch")+" "+count+"/3", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 60);
                    toast.show();                  
                    editPin.clear();
                    editPinConf.clear();
                    // Returns to page 0 with both fields emptied.
                    viewFlipper.showPrevious();
				}
			}
		}
    }
    
    //Thread de stockage du PIN en asynchrone
    private class StoreAsync extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... pinValue) {
            // Runs off the main thread; the varargs argument is ignored in favour of pinValueFinal
            // and the key from the intent.
            return belrozaService.storePin(userKey, pinValueFinal);
        }

        @Override
        protected void onPostExecute(Boolean storePinSuccess) {
            // onPostExecute runs on the main thread, so views can be changed and activities
            // started here.
            if (storePinSuccess)
            {
                // The key is saved only at this point, so an abandoned or failed PIN creation
                // leaves no key stored by this screen.
                Preferences.saveUserKey(getApplicationContext(), userKey); 
                
                //Login
                belrozaService.logIn(userKey, pinValueFinal);
                // The login result is not checked; the invoice screen opens with needReload set in
                // either case.
                Intent intent = new Intent(LibFlashizCreatePINActivity.this, LibFlashizPayInvoiceActivity.class);
				intent.putExtra("needReload", true);
				startActivity(intent);
                finish();
            }
            else
            {
                // A failed store resets to the first page as a mismatch does; count is not changed
                // here, so the attempt that reached storing stays counted.
                pin1value = null;
	            pin2value = null;
	            pin1set = false; //Rafraichissement
	            Toast toast = Toast.makeText(getApplicationContext(), ResString.getInstance().getTrad("errSetPIN"), Toast.LENGTH_SHORT);
	            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 60);
	            toast.show();
	            editPin.clear();
	            editPinConf.clear();
	            viewFlipper.showPrevious();
            }
        }
    }

	/*******************************************************************************/
	/******************* Methode permettant de réinitialiser le pin ******************/
	/*******************************************************************************/
	public void logout() {
		// Unlike the PIN check screen, this logout leaves shared preferences as they are; it only
		// opens the password screen and finishes this one.
		Intent restartApp = new Intent(this, LibFlashizAuthPasswordActivity.class);
		startActivity(restartApp);
		finish();
	}
}
