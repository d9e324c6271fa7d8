/*
 * Shows a PIN screen for a user whose key is already stored, checks the typed PIN with the service
 * off the main thread, and sends the user on from there. onCreate builds the whole view tree in
 * code, but only when Preferences holds a user key; without one the screen stays empty and every
 * view field stays null. A complete PIN reaches endPinEdition, which flips to a progress page and
 * starts a LoginThread. The thread posts its outcome to the endLogin handler, which opens the
 * invoice screen, returns to entry with an attempt count, or calls logout.
 */
package com.belroza.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.belroza.android.lib.helper.Constants;
import com.belroza.android.lib.helper.FlashizApplication;
import com.belroza.android.lib.helper.Preferences;
import com.belroza.android.lib.helper.ResDrawable;
import com.belroza.android.lib.helper.ResString;

/**
 * Classe permettant de saisir le PIN de l'utilisateur
 */
public class LibFlashizAuthPinActivity extends Activity implements EditPINListener {

	/**
	 * Taken from the factory when the instance is built, before onCreate, and used later from
	 * LoginThread's background run.
	 */
	private BelrozaService belrozaService;
	{
		belrozaService = BelrozaServiceFactory.getBelrozaService();
	}
	private ViewFlipper viewFlipper; // bascule vers la deuxieme view (attente de connexion)
	private EditPINView editPin; // champ pour saisir le code
	
	// Declaration des View
	private LinearLayout pinlayout;
	private ImageView imgHeader;
	private LinearLayout layoutFirstLayout;
	private LinearLayout layoutFirstTextLayout;
	private TextView lbEnter;
	private TextView lbCodePin; // texte 'code PIN'
	private TextView progress;
	private LinearLayout layoutSecLayout; // layout affiche pendant la connexion
	private ImageButton btLogout;
	private LinearLayout layoutInfoUser; // layout qui contient avatar et userName/FullName
	
	
	/**
	 * Counts every result the endLogin handler receives and is reset to zero only in onCreate, so
	 * attempts add up across returns to the entry page while the activity lives.
	 */
	private int count; // compteur du nombre d'essais 
	
	
	/** 
	 * Methode permettant de passer du pixel au dp.
	 */
	private int dp(int size)
	{
		// Scales by screen density and rounds half up: at density 1.5, dp(15) is 22.5 + 0.5 =
		// 23.0, giving 23 pixels; at density 2.0, dp(48) is 96.5, cut to 96.
		float scale = getResources().getDisplayMetrics().density;
		return (int)((size*scale)+0.5F);
	}
	

	// Methode appelee à l'instanciation de l'activite
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*************************************************************************************/
	    /*** Verification qu'un userKey est bien enregistré et lancement de l'authentification du PIN ***/
		/*************************************************************************************/
		String userKey = Preferences.readUserKey(getApplicationContext());
		count = 0;
		
		// Without a stored key nothing is built; onResume checks viewFlipper for null to cover
		// this case.
		if(userKey != null)
		{
			// Its in-memory avatar and full name are used first below, with Preferences as the
			// fallback.
			FlashizApplication flashApp = FlashizApplication.getInstance();
			
			/*************************************/
			/*** PIN */
			/*************************************/
			pinlayout = new LinearLayout(this);
			pinlayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			
			pinlayout.setBackgroundColor(Color.WHITE);
			pinlayout.setOrientation(LinearLayout.VERTICAL);
		
			// Sous layout pour le header (le cadenas seulement, sans la fleche)
			RelativeLayout rl1 = new RelativeLayout(this);
			rl1.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Header
			imgHeader = new ImageView(this);
			// The header is 50dp tall across the full width; the lock button is added to the same
			// RelativeLayout after it, so it is drawn on top of the header's top-left corner.
			imgHeader.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,dp(50)));
			
			imgHeader.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getHeader()));
			rl1.addView(imgHeader);
			// Cadenas
			btLogout = new ImageButton(this);
			btLogout.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
			// A transparent background, so only the lock bitmap shows.
			btLogout.setBackgroundColor(Color.TRANSPARENT);
			btLogout.setImageBitmap(ResDrawable.getCadenas2b());
			rl1.addView(btLogout);
			pinlayout.addView(rl1);
		
			
			// Layout contenant tout sauf le header
			viewFlipper = new ViewFlipper(this);
			// Holds two pages in order: index 0 is the entry page and index 1 the progress page;
			// showNext and showPrevious move between them.
			viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// 1e layout dans le ViewGroup (empile les layout pour le basculement)
			layoutFirstLayout = new LinearLayout(this);
			layoutFirstLayout.setOrientation(LinearLayout.VERTICAL);
            layoutFirstLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // Premier layout contenant avatar et userName
            layoutInfoUser = new LinearLayout(this);
            layoutInfoUser.setOrientation(LinearLayout.VERTICAL);
            layoutInfoUser.setPadding(0, dp(10), 0, 0);
            layoutInfoUser.setGravity(Gravity.CENTER);
            layoutInfoUser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
			ImageView myAvatar = new ImageView(this);
			myAvatar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(90)));
			
			//Affichage du nom et prenom
			TextView userName = new TextView(this);
			userName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			userName.setTextColor(Color.parseColor("#3989f9"));
			// dp gives pixels, so the size is set in pixels and density applies once.
			userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14));
            
			layoutInfoUser.addView(myAvatar);
			layoutInfoUser.addView(userName);
			
			/*****************************************************************************/
			/*textView ( "Entrez votre code pin")*/
			layoutFirstLayout.addView(layoutInfoUser);
			layoutFirstTextLayout = new LinearLayout(this);
			layoutFirstTextLayout.setOrientation(LinearLayout.HORIZONTAL);
			layoutFirstTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			layoutFirstTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			lbEnter = new TextView(this);
			lbEnter.setText(ResString.getInstance().getTrad("lbEnter"));// lbEnter
			// 1ere TextView
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.setMargins(0, dp(10), 0, 0);
			lbEnter.setLayoutParams(lp1);
			lbEnter.setTextColor(Color.BLACK); // Noir
			lbEnter.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15));


			// 2eme TextView
			lbCodePin = new TextView(this);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(0, dp(10), 0, 0);
			lbCodePin.setLayoutParams(lp2);
			lbCodePin.setPadding(dp(5), 0, 0, 0);
			lbCodePin.setTextColor(Color.RED);
			lbCodePin.setText(ResString.getInstance().getTrad("lbPin"));
			lbCodePin.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15));
			
			layoutFirstTextLayout.addView(lbEnter);
			layoutFirstTextLayout.addView(lbCodePin);
			
			// The PIN field calls back this activity's endPinEdition once a PIN is complete.
			editPin = new EditPINView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, dp(80));
			lp.setMargins(dp(5), dp(10), dp(5), 0);
			editPin.setLayoutParams(lp);
			editPin.setGravity(Gravity.CENTER);

			editPin.setOrientation(LinearLayout.HORIZONTAL);
			editPin.setBackgroundColor(Color
					.parseColor("#E5f6fC"));
			editPin.setListener(this);

			layoutFirstLayout.addView(layoutFirstTextLayout);
			layoutFirstLayout.addView(editPin);
			viewFlipper.addView(layoutFirstLayout);
			
			/* Sous layout affiche pendant la connexion */
			layoutSecLayout = new LinearLayout(this);
			layoutSecLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			
			progress = new TextView(this);
			LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lpProgress.setMargins(0, dp(10), 0, 0);
			progress.setLayoutParams(lpProgress);
			progress.setGravity(Gravity.CENTER_HORIZONTAL);
			progress.setTextColor(Color.BLUE); // bleu
			progress.setText(ResString.getInstance().getTrad("lbConnectionInProgress"));
			
			layoutSecLayout.addView(progress);
			// showNext slides the progress page in from the right and pushes the entry page out to
			// the left; the same pair also plays on showPrevious.
			viewFlipper.setInAnimation(AnimationFactory.createTranslateFromRight());
			viewFlipper.setOutAnimation(AnimationFactory.createTranslateToLeft());
			viewFlipper.addView(layoutSecLayout);
			pinlayout.addView(viewFlipper);
			// With addContentView the tree is placed on the activity's content frame without a
			// prior setContentView.
			addContentView(pinlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
			// Ecouteur sur le click du cadenas => logout (deconnexion)
			btLogout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap on the lock runs the same logout as the third wrong PIN.
					logout();
				}
			});

			// The application object's in-memory avatar comes first; if it has none, the Base64
			// text saved in preferences is decoded into bytes, and in both cases BitmapFactory
			// turns those bytes into the image.
			byte[] avatar = flashApp.getCurrentUserAvatar();
			if(avatar == null)
			{
				// Lecture de l'avatar dans les preferences
				String sAvatar = Preferences.readAvatar(this);
				avatar = Base64.decode(sAvatar, Base64.DEFAULT);
			}
			myAvatar.setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
			
			// Same fallback for the displayed name: the application's value first, then the saved
			// full name.
			String fullUsername = flashApp.getCurrentUserFullname();
			if(fullUsername == null)
			{
				fullUsername = Preferences.readFullName(this);
			}
			userName.setText(fullUsername);
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		/*******************************************************************************/
		/******** GESTION DE L'AFFICHAGE APRES LE LOGOUT (reinitialisation du PIN)********/
		/*******************************************************************************/
		if (viewFlipper != null
				&& viewFlipper.getCurrentView().getId() != editPin.getId()) {
			// When the flipper's current page id differs from the PIN field's id, the field is
			// emptied and the flipper steps back to the entry page.
			editPin.clear();
			viewFlipper.showPrevious();
		}	
	}

	// Methode appelee une fois le PIN valide
	@Override
	public void endPinEdition(String pinValue) {
		// The progress page is shown first and the login then runs off the main thread; the entry
		// page comes back only when endLogin handles the result.
		LoginThread login = new LoginThread(pinValue);
		viewFlipper.showNext();
		login.start();
	}
	
	//Thread de connexion au compte Belroza lors du test du PIN
	private class LoginThread extends Thread {
		private String pinValue;
		
		public LoginThread (String pinValue) {
			this.pinValue = pinValue;
		}

		@Override
		public void run() {
			// Reads the stored key on this background thread; the PIN comes from the constructor.
			String userKey = Preferences.readUserKey(getApplicationContext());
			
			// Starts as a wrong-PIN result: a false return from logIn leaves it, true replaces it
			// with success, and any exception replaces it with MESSAGE_LOGOUT.
			Message endMessage = Message.obtain(endLogin, Constants.MESSAGE_END_ERROR);
			
			try
			{
				if (belrozaService.logIn(userKey, pinValue))
				{
					endMessage = Message.obtain(endLogin, Constants.MESSAGE_END_OK);
					
				}
			}
			catch(Exception e)
			{
				endMessage = Message.obtain(endLogin, Constants.MESSAGE_LOGOUT);				
			}
			
			// Sending through the handler moves the outcome onto the main thread, where the views
			// may be changed.
			endLogin.sendMessage(endMessage);
		}
	}

	// Handler qui gere le retour de la connexion lors du test de saisie du pin
	// CF MSG login.what => code d'erreur
	private Handler endLogin = new Handler() { 
		// The handler is made with the no-argument constructor while the activity is built on the
		// main thread, so handleMessage runs on that thread's looper.
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			// Incremented before the branch, so success and logout messages add to it too.
			count ++;
			if (msg.what == Constants.MESSAGE_END_OK) // Connexion valide
			{
				// The invoice screen gets needReload set to true, and finish removes the PIN
				// screen so Back does not return to it.
				Intent intent = new Intent(LibFlashizAuthPinActivity.this, LibFlashizPayInvoiceActivity.class);
				intent.putExtra("needReload", true);
				startActivity(intent);
				finish();
			}
			else if (msg.what == Constants.MESSAGE_END_ERROR) // Connexion invalide
			{
				// Example: wrong PINs giving counts 1 and 2 show messages ending in 1/3 and 2/3,
				// and the third wrong PIN goes straight to logout with no message.
				if (count == 3) 
				{
					logout();
				}
				else 
				{
					Toast toast = Toast.makeText(getApplicationContext(), ResString.getInstance().getTrad("errPIN")+" "+count+"/3", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 60);
					toast.show();
					// The field is cleared before flipping back, so the next try starts from an
					// empty entry page.
					editPin.clear();
					viewFlipper.showPrevious();
				}
			}
			else if (msg.what == Constants.MESSAGE_LOGOUT) // deconnection si exception
			{
				logout();
			}
		};
	};
	
	/*******************************************************************************/
	/******************* Methode permettant de réinitialiser le pin ******************/
	/*******************************************************************************/
	public void logout() {
	    // Empties the app's default shared preferences; commit writes the change at once, before
	    // the password screen is launched.
	    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        prefsEditor.clear();
        prefsEditor.commit();

		// finish takes this screen off the stack so Back from the password screen does not reopen
		// it.
		Intent restartApp = new Intent(this, LibFlashizAuthPasswordActivity.class);
		startActivity(restartApp);
		finish();
	}
	
	
}
