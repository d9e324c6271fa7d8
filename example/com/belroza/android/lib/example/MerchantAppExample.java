/*
 * Shows a host app starting the payment library for one invoice inside Robolectric. It starts the
 * stub payment server on port 80, builds a bare Activity as the merchant, and starts
 * LibFlashizHomeActivity with the invoice id and two maps of settings. Robolectric only records
 * started intents, so each screen is built by hand from its recorded intent: Home first, then the
 * screen Home started. The opened screen's view tree is then walked, each non-empty text is
 * printed, and the server is stopped at the end.
 */
package com.belroza.android.lib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroza.android.lib.LibFlashizHomeActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * The host's part: a merchant app starts the library for one invoice, here under Robolectric and
 * against the stub payment server, and this prints the screen that opens and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAppExample {

	@Test
	public void startLibrary() throws Exception {
		StubServer server = StubServer.start(80);
		Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();

		HashMap<String, String> configEnv = new HashMap<String, String>();
		configEnv.put("FlashizEnvironment", "FE_TEST");
		// The language comes from the JVM property lang, and is "en" when that property is not
		// set.
		configEnv.put("forceLang", System.getProperty("lang", "en"));
		HashMap<String, Class<?>> configActivity = new HashMap<String, Class<?>>();
		// Both result targets are plain Activity here; the library is given one class for the
		// accepted outcome and one for the cancelled outcome.
		configActivity.put("activityBackAccepted", Activity.class);
		configActivity.put("activityBackCanceled", Activity.class);

		Intent intent = new Intent(merchant, LibFlashizHomeActivity.class);
		intent.putExtra("invoiceId", "INV-DEBIT-0001");
		intent.putExtra("configEnv", configEnv);
		intent.putExtra("configActivity", configActivity);
		// Robolectric only records this start; nothing in the library runs until the intent is
		// built into an activity below.
		merchant.startActivityForResult(intent, 1);

		// Robolectric records the start; the library's screens are built from the intents
		Intent started = shadowOf(merchant).getNextStartedActivity();
		Robolectric.buildActivity(LibFlashizHomeActivity.class, started).setup();
		// Home's start of its next screen is read from the application's shadow; if Home started
		// nothing, screen is null here.
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(type, screen).setup().get();
		System.out.println("Opened " + type.getSimpleName());
		print(opened.getWindow().getDecorView());
		server.stop();
	}

	/**
	 * Walks the tree depth first and prints each TextView with text, indented by two spaces;
	 * buttons and edit fields extend TextView, so their texts print too.
	 */
	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
