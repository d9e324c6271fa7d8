/*
 * Full-screen web page with a header image and back button, showing the URL from the "webview"
 * extra or the server's mobile registration page. Links load in the same WebView. A link to the
 * server's /login/auth page, the back button, or the back key with no page history each open the
 * password screen and finish this activity.
 */
package com.belroza.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belroza.android.lib.core.BelrozaServiceImpl;
import com.belroza.android.lib.helper.ResDrawable;
import com.belroza.android.lib.helper.ResString;

@SuppressLint("SetJavaScriptEnabled")
public class LibFlashizWebViewActivity extends Activity {
	private String url;
	private ImageView imgBack;
	WebView webview;	
	/**
	 * Kept so the anonymous and inner classes can reach the activity for progress updates and
	 * toasts.
	 */
	final Activity activity = this;
	
	/**
	 * Converti les DP en PX
	 * @param size
	 * @return
	 */
	private int dp(int size) {
		float scale = activity.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 50 dp at density 1.5 gives
		// 75.5, cast to 75.
		return (int) ((size * scale) + 0.5f);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Création de l'interface utilisateur
		LinearLayout mainWebView = new LinearLayout(this);
		mainWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mainWebView.setOrientation(LinearLayout.VERTICAL);
		
			 
		// Header
		RelativeLayout rl1 = new RelativeLayout(this);
		rl1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		 
		ImageView imgHeader = new ImageView(this);
		imgHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dp(50)));
		imgHeader.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getHeader()));
		rl1.addView(imgHeader);
				
		//Bouton retour
		imgBack = new ImageButton(this);
		imgBack.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
		imgBack.setBackgroundColor(Color.TRANSPARENT);
		imgBack.setImageBitmap(ResDrawable.getBack());
		rl1.addView(imgBack);
		
		mainWebView.addView(rl1);
 		
 		//WebView
		webview = new WebView(this);		
	    webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    
		// Window features must be requested before any content is added, which addContentView does
		// at the end of this method.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged(WebView view, int progress) {
		    	// WebChromeClient reports 0 to 100 while the window progress bar runs 0 to 10000,
		    	// so 45 becomes 4500.
		    	activity.setProgress(progress * 100);
		    }
		});
		webview.setWebViewClient(new myWebViewClient());
		url = this.getIntent().getStringExtra("webview");
		
		// Without a "webview" extra the server's mobile registration page is loaded.
		if (url != null)			
			webview.loadUrl(url);
		else 
			webview.loadUrl(BelrozaServiceImpl.BELROZA_SERVER+"/user/mobileregister");
		
		// Bouton retour
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backAction();
			}
		});		
		
		mainWebView.addView(webview);
		
		// On applique l'interface
		addContentView(mainWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Charge l'activité AuthPassword
	 */
	private void backAction() {
		// Finishing after starting the password screen removes this page from the back stack.
		Intent restartApp = new Intent(LibFlashizWebViewActivity.this, LibFlashizAuthPasswordActivity.class);
        startActivity(restartApp);
        finish();
	}
	
	/**
	 * Gère le bouton back
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key first walks back through the page history and leaves the screen only when
	    // there is none; the method returns false for every key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	    	webview.goBack();
	    }
	    else if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	backAction();
	    }
	    return false;
	}	

	/**
	 * Verifie si la page est belroza avant de charger une url
	 *
	 */
	private class myWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//en cas de dirrection du webview que l'utilisateur ne redirige vers belroza il s'execute la fonction 
				 Log.v("URL", "Url : " + url);
				// Only an exact, case-insensitive match of the server login URL leaves the
				// WebView; any other URL loads here, and returning true in both cases stops the
				// WebView from handling the navigation itself.
				if (url.equalsIgnoreCase(BelrozaServiceImpl.BELROZA_SERVER+"/login/auth")){
					Intent restartApp = new Intent(LibFlashizWebViewActivity.this, LibFlashizAuthPasswordActivity.class);
			        startActivity(restartApp);
			        finish();	
				}
				else {
					view.loadUrl(url);
				}
				return true;
			}
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Load errors only show a translated toast; the page is neither reloaded nor closed.
			Toast.makeText(activity, ResString.getInstance().getTrad("belrozaErrorMessage"), Toast.LENGTH_LONG).show();
		}
	}		
}
