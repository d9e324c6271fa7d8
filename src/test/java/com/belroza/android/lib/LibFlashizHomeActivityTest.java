/*
 * Checks Home, the screen a merchant app starts with an invoice id. Without a saved key Home
 * starts the password screen, whose header image must load; with a saved key it starts the PIN
 * screen. The long test walks one customer from password login through PIN creation to paying a
 * debit invoice. It then resumes Home so that Home hands the host its result. The last test shows
 * that a short invoice id starts nothing.
 */
package com.belroza.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroza.android.lib.helper.Preferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LibFlashizHomeActivityTest extends StubTestBase {

	@Test
	public void opensPasswordScreenWithoutKeyAndPinScreenWithOne() throws Exception {
		home("INV-DEBIT-0001", "en");
		LibFlashizAuthPasswordActivity password = next(LibFlashizAuthPasswordActivity.class);
		assertNotNull(((BitmapDrawable) this.<ImageView>field(password, "imgHeader").getBackground()).getBitmap());
		// This key was never issued by the server, yet the PIN screen is started, so Home only
		// checks that a key is saved.
		Preferences.saveUserKey(context, "key");
		home("INV-DEBIT-0001", "en");
		assertEquals(LibFlashizAuthPinActivity.class.getName(), nextStarted());
	}

	@Test
	public void customerLogsInCreatesPinAndPays() throws Exception {
		ActivityController<LibFlashizHomeActivity> home = home("INV-DEBIT-0001", "en");
		LibFlashizAuthPasswordActivity password = next(LibFlashizAuthPasswordActivity.class);
		this.<EditText>field(password, "edUsername").setText("alice");
		this.<EditText>field(password, "edPassword").setText("alice-pass");
		this.<Button>field(password, "btLogin").performClick();
		waitFor(() -> password.isFinishing());

		LibFlashizCreatePINActivity createPin = next(LibFlashizCreatePINActivity.class);
		typePin(field(createPin, "editPin"), "1234");
		typePin(field(createPin, "editPinConf"), "1234");
		waitFor(() -> createPin.isFinishing());

		LibFlashizPayInvoiceActivity pay = next(LibFlashizPayInvoiceActivity.class);
		TextView after = field(pay, "tvAfterBalance");
		// Waits until the background load has filled the after-balance text before confirming.
		waitFor(() -> after.getText().length() > 0);
		this.<Button>field(pay, "btConfirm").performClick();
		waitFor(() -> pay.isFinishing());
		assertEquals(Accepted.class.getName(), nextStarted());
		// 20,00 balance minus the 12,50 invoice leaves 7,50 on the server.
		assertEquals(7.5, service.getUserInfos(Preferences.readUserKey(context)).getBalance(), 0.001);

		// Pausing and resuming Home makes it pass the stored result to the host: code 1 for the
		// paid invoice, and Home finishes.
		home.pause().resume();
		assertEquals(1, shadowOf(home.get()).getResultCode());
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void shortInvoiceIdOpensNothing() {
		// An id such as "INV-SHORT" is shorter than the fourteen-character ids used elsewhere, and
		// no screen is started for it.
		home("INV-SHORT", "en");
		assertNull(nextStarted());
	}
}
