/*
 * Builds a login screen entirely in code: a header image, labelled username and password blocks, a
 * login button, two message lines, and a round button that opens the web view activity. Login
 * starts from the button or from the editor action of either field. It shows a progress dialog,
 * then calls the login service on a background thread. The thread posts a result message to a
 * handler created on the main thread. That handler dismisses the dialog and either opens the PIN
 * creation activity with the returned user key or shows an error toast. The makeView hook runs
 * before any of this layout is built.
 */
package com.belroza.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.belroza.android.lib.core.ConnectResult;
import com.belroza.android.lib.core.BelrozaService;
import com.belroza.android.lib.core.BelrozaServiceFactory;
import com.belroza.android.lib.helper.Constants;
import com.belroza.android.lib.helper.FlashizApplication;
import com.belroza.android.lib.helper.Preferences;
import com.belroza.android.lib.helper.ResDrawable;
import com.belroza.android.lib.helper.ResString;

public class LibFlashizAuthPasswordActivity extends Activity {
	protected static final String TAG = LibFlashizAuthPasswordActivity.class
			.getSimpleName();
	private LinearLayout loginlayout;
	private TableLayout layoutAuth;
	private EditText edUsername;
	private EditText edPassword;
	private Button btLogin;
	private ProgressDialog progressDialog;
	private LinearLayout layoutLogin;
	private ImageView imgHeader;
	private LinearLayout layoutPassword;
	private TextView lbUsername;
	private LinearLayout layoutLbLogin;
	private LinearLayout layoutLbPassword;
	private ImageView imgPassword;
	private TextView lbPassword;
	private ImageView imgLogin;
	/**
	 * The service instance is taken from the factory when the activity object is constructed,
	 * before onCreate, and is later used by the login thread.
	 */
	private BelrozaService belrozaService = BelrozaServiceFactory.getBelrozaService();
	protected Context context;

	/**
	 * Converts density-independent units to pixels, rounding to nearest. With density 1.5, dp(50)
	 * is 50 * 1.5 + 0.5 = 75.5, cut to 75, and dp(5) is 8.
	 */
	private int dp(int value) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (value * scale + 0.5f);
	}

	// Override this method if you need the change the view (change background)
	public void makeView() {

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called first, before the login tree exists; the tree is added afterwards without
		// replacing what the hook may have set.
		makeView();
		// A table layout used as a vertical column, holding the children added below in the order
		// they appear on screen.
		loginlayout = new TableLayout(this);
		loginlayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		loginlayout.setBackgroundColor(Color.WHITE);
		loginlayout.setGravity(Gravity.CENTER_HORIZONTAL);
		loginlayout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout rl1 = new RelativeLayout(this);
		rl1.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		imgHeader = new ImageView(this);
		imgHeader
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, dp(50)));
		imgHeader.setBackgroundDrawable(new BitmapDrawable(ResDrawable
				.getHeader()));
		rl1.addView(imgHeader);
		loginlayout.addView(rl1);

		layoutAuth = new TableLayout(this);
		LinearLayout.LayoutParams layoutAuthParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutAuth.setLayoutParams(layoutAuthParams);
		layoutAuth.setStretchAllColumns(true);
		layoutAuth.setPadding(dp(5), dp(10), dp(5), dp(0));

		layoutLbLogin = new LinearLayout(this);
		layoutLbLogin.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutLbLogin.setPadding(dp(4), dp(4), dp(4), dp(4));
		layoutLbLogin.setGravity(Gravity.CENTER);
		
		imgLogin = new ImageView(this);
		imgLogin.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		imgLogin.setImageBitmap(ResDrawable.getFlecheblack());
		imgLogin.setScaleType(ScaleType.MATRIX);
		layoutLbLogin.addView(imgLogin);
		
		lbUsername = new TextView(this);
		lbUsername.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lbUsername.setGravity(Gravity.LEFT);
		lbUsername.setPadding(dp(6), dp(0), dp(0), dp(0));
		lbUsername.setTextColor(Color.BLACK);
		// Label texts are looked up by key through the shared string table, as are all texts on
		// this screen.
		lbUsername.setText(ResString.getInstance().getTrad("lbUsername"));
		layoutLbLogin.addView(lbUsername);

		layoutLogin = new LinearLayout(this);
		LayoutParams layoutLoginParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutLogin.setLayoutParams(layoutLoginParams);
		edUsername = new EditText(this);
		edUsername.setText("");
		LinearLayout.LayoutParams edUsernameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		edUsernameParams.setMargins(dp(10), dp(0), dp(0), dp(0));
		edUsername.setLayoutParams(layoutLoginParams);
		edUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// ORs the no-suggestions flag into the email type set just above, so both take effect.
		edUsername.setInputType(edUsername.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edUsername.setMaxLines(1);

		LinearLayout layoutLoginAll = new LinearLayout(this);
		LinearLayout.LayoutParams layoutLoginAllParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutLoginAllParams.setMargins(0, 0, 0, dp(10));
		layoutLoginAll.setLayoutParams(layoutLoginAllParams);
		layoutLoginAll.setOrientation(LinearLayout.VERTICAL);
		layoutLoginAll.setBackgroundColor(Color.parseColor("#E5f6fC"));
		layoutLoginAll.addView(layoutLbLogin);
		layoutLoginAll.addView(edUsername);
		layoutLogin.addView(layoutLoginAll);
		layoutAuth.addView(layoutLogin);

		
		layoutLbPassword = new LinearLayout(this);
		layoutLbPassword.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutLbPassword.setPadding(dp(4), dp(4), dp(4), dp(4));
		layoutLbPassword.setGravity(Gravity.CENTER);

		imgPassword = new ImageView(this);
		imgPassword.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		imgPassword.setImageBitmap(ResDrawable.getFlecheblack());
		imgPassword.setScaleType(ScaleType.MATRIX);
		layoutLbPassword.addView(imgPassword);

		
		lbPassword = new TextView(this);
		lbPassword.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		lbPassword.setGravity(Gravity.LEFT);
		lbPassword.setPadding(dp(6), dp(0), dp(0), dp(0));
		lbPassword.setTextColor(Color.BLACK);
		lbPassword.setText(ResString.getInstance().getTrad("lbPassword"));
		layoutLbPassword.addView(lbPassword);
		
		layoutPassword = new LinearLayout(this);
		LayoutParams layoutPasswordParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutPasswordParams.setMargins(dp(0), dp(0), dp(0), dp(20));
		layoutPassword.setLayoutParams(layoutPasswordParams);

		edPassword = new EditText(this);
		edPassword.setText("");
		LinearLayout.LayoutParams edPasswordParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		edPasswordParams.setMargins(dp(10), dp(0), dp(0), dp(0));
		edPassword.setLayoutParams(edPasswordParams);
		// Only the no-suggestions flag is set here. The hidden characters come from the password
		// transformation below, not from the input type.
		edPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edPassword.setMaxLines(1);
		edPassword.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		
		LinearLayout layoutPasswordAll = new LinearLayout(this);
		layoutPasswordAll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layoutPasswordAll.setOrientation(LinearLayout.VERTICAL);
		layoutPasswordAll.setBackgroundColor(Color.parseColor("#E5f6fC"));
		layoutPasswordAll.addView(layoutLbPassword);
		layoutPasswordAll.addView(edPassword);
		layoutPassword.addView(layoutPasswordAll);
		layoutAuth.addView(layoutPassword);

		
		loginlayout.addView(layoutAuth);

		btLogin = new Button(this);
		btLogin.setLayoutParams(new LinearLayout.LayoutParams(dp(200),
				dp(50)));
		btLogin.setBackgroundDrawable(new BitmapDrawable(ResDrawable
				.getBlueButton()));
		btLogin.setGravity(Gravity.CENTER);
		btLogin.setText(ResString.getInstance().getTrad("lbLogin"));
		btLogin.setTextColor(Color.WHITE);

		TextView flashizMessageHomePage1 = new TextView(this);
		flashizMessageHomePage1.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		flashizMessageHomePage1.setGravity(Gravity.CENTER);
		flashizMessageHomePage1.setPadding(0, dp(10), 0, 0);
		flashizMessageHomePage1.setTextColor(Color.parseColor("#3989f9"));
		flashizMessageHomePage1.setText(ResString.getInstance().getTrad(
				"flashizMessageHomePage1"));

		TextView flashizMessageHomePage2 = new TextView(this);
		flashizMessageHomePage2.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		flashizMessageHomePage2.setPadding(0, 0, 0, dp(5));
		flashizMessageHomePage2.setGravity(Gravity.CENTER);
		flashizMessageHomePage2.setTextColor(Color.parseColor("#3989f9"));
		flashizMessageHomePage2.setText(ResString.getInstance().getTrad(
				"flashizMessageHomePage2"));

		Button btInscriptionFlashizWebSite = new Button(this);
		LinearLayout.LayoutParams btInscriptionFlashizWebSiteParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btInscriptionFlashizWebSite
				.setLayoutParams(btInscriptionFlashizWebSiteParams);
		btInscriptionFlashizWebSite.setMinHeight(dp(80));
		btInscriptionFlashizWebSite.setMaxHeight(dp(80));
		btInscriptionFlashizWebSite.setMinWidth(dp(80));
		btInscriptionFlashizWebSite.setMaxWidth(dp(80));
		btInscriptionFlashizWebSite.setGravity(Gravity.CENTER);
		btInscriptionFlashizWebSite.setBackgroundDrawable(new BitmapDrawable(
				ResDrawable.getAddBlue()));

		// The order of these calls fixes the screen order under the fields: button, both messages,
		// then the round button.
		loginlayout.addView(btLogin);
		loginlayout.addView(flashizMessageHomePage1);
		loginlayout.addView(flashizMessageHomePage2);
		loginlayout.addView(btInscriptionFlashizWebSite);

		// addContentView adds this tree beside any content already present, such as views set in
		// makeView, instead of replacing it.
		addContentView(loginlayout, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// Tapping anywhere on the background clears focus from both fields and hides the soft
		// keyboard.
		loginlayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				edUsername.clearFocus();
				edPassword.clearFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(edPassword.getWindowToken(), 0);
				mgr.hideSoftInputFromWindow(edUsername.getWindowToken(), 0);
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		
		// Enter on the username field moves to the password field; on the password field, with no
		// next field, it starts the login.
		edUsername.setOnEditorActionListener(new LoginActionHandler(edPassword, this));
		edPassword.setOnEditorActionListener(new LoginActionHandler(null, this));

		btLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doLogin();
			}
		});

		btInscriptionFlashizWebSite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						LibFlashizAuthPasswordActivity.this,
						LibFlashizWebViewActivity.class);
				startActivity(intent);
			}
		});
		
		// The username field gets focus, but the keyboard is hidden and kept hidden when the
		// window opens until the user taps a field.
		edUsername.requestFocus();
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(edUsername.getWindowToken(),
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity explicitly and still passes the key on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("HandlerLeak")
	private class LoginActionHandler implements OnEditorActionListener {
		private EditText nextField;
		private LibFlashizAuthPasswordActivity activity;

		public LoginActionHandler(EditText nextField, LibFlashizAuthPasswordActivity activity) {
			this.nextField = nextField;
			this.activity = activity;
		}

		/**
		 * Returns true when the action was handled here, which stops the field's default Enter
		 * handling.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event != null) {
				// For a real key event only the key-down of Enter acts. Key-up and other keys
				// return false, so the press is handled once.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				} else {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (nextField != null) {
							nextField.requestFocus();
						} else {
							activity.doLogin();
						}
						return true;
					} else {
						return false;
					}
				}
			} else {
				// A null event comes from a soft-keyboard editor action, which is acted on at once
				// with no key check.
				if (nextField != null) {
					nextField.requestFocus();
				} else {
					activity.doLogin();
				}
				return true;
			}
		}
	}

	private void doLogin() {
		// Network work runs off the main thread; its only way back to the UI is the message sent
		// at the end.
		Thread asyncThread = new Thread() {
			public void run() {
				String username = edUsername.getText().toString();
				String password = edPassword.getText().toString();
				// The message starts as an error and is replaced only on success, so every other
				// outcome ends in the error branch.
				Message endMessage = Message.obtain(endLoginHandler, Constants.MESSAGE_END_ERROR);
				try {
					ConnectResult result = belrozaService.logInWithoutKey(username, password); 
					// Success needs a result that carries a user key; a null result or missing key
					// leaves the error message in place.
					if (result != null && result.getUserKey() != null) {
						if(result.getAvatar() != null) {
							// enregistrement de l'avatar de l'utilisateur
							String avatar = new String( Base64.encode(result.getAvatar(), Base64.DEFAULT));
							Preferences.saveAvatar(getApplicationContext(), avatar);
							
							// On charge l'avatar de l'utilisateur courant
							FlashizApplication.getInstance().setCurrentUserAvatar(result.getAvatar());
						}
						endMessage = Message.obtain(endLoginHandler, Constants.MESSAGE_END_OK);
						Bundle extra = new Bundle();
						extra.putString("userKey", result.getUserKey());
						endMessage.setData(extra);
					}
				} catch (Exception e) { }
				endLoginHandler.sendMessage(endMessage);
			}
		};
		// The dialog is created before the thread starts, so the field is set by the time the
		// handler dismisses it.
		progressDialog = ProgressDialog
				.show(this, ResString.getInstance()
						.getTrad("waitTitle"), ResString.getInstance()
						.getTrad("waitMsgLogin"));
		asyncThread.start();

	}

	/**
	 * This Handler has no explicit looper, so it binds to the thread constructing the activity,
	 * which is the main thread. Its UI work runs there.
	 */
	private Handler endLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == Constants.MESSAGE_END_OK) {
				// Connection successful, we go to the PIN setting page
				Intent intent = new Intent(
						LibFlashizAuthPasswordActivity.this,
						LibFlashizCreatePINActivity.class);
				// The user key from the login thread's bundle is forwarded to the PIN creation
				// screen.
				intent.putExtra("userKey", msg.getData().getString("userKey"));
				startActivity(intent);
				// Finishing removes this screen, so going back from the PIN screen does not return
				// to the login form.
				finish();
			} else if (msg.what == Constants.MESSAGE_END_ERROR) {
				// Connection failed, we show the error message
				Toast toast = Toast
						.makeText(getApplicationContext(), ResString
								.getInstance().getTrad(
										"errUserPasswordIncorrect"),
								Toast.LENGTH_SHORT);
				// The toast sits centred at the bottom, raised by 60 pixels.
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
						60);
				toast.show();
				// Only the password is cleared; the username stays for another try and gets focus
				// again.
				edPassword.getText().clear();
				edUsername.requestFocus();
			}
			// The dialog is dismissed after either branch, and also for any other message code.
			progressDialog.dismiss();
		}
	};
}
