/*
 * Exercises the PIN screen that Home opens once a user key is saved. pinScreen signs alice in
 * through the service with PIN 1234 and saves her key, avatar and full name in preferences. It
 * then starts Home so that Home goes to the PIN screen. The tests check three things: the saved
 * avatar and name appear and a right PIN leads to the pay screen; three wrong PINs clear the saved
 * key and avatar and return to the password screen; the lock button does the same at once.
 */
package com.belroza.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroza.android.lib.helper.Preferences;

import org.junit.Test;

public class LibFlashizAuthPinActivityTest extends StubTestBase {

	private LibFlashizAuthPinActivity pinScreen() {
		signIn("alice", "alice-pass", "1234");
		Preferences.saveFullName(context, "Alice Martin");
		home("INV-DEBIT-0001", "en");
		return next(LibFlashizAuthPinActivity.class);
	}

	@Test
	public void showsSavedUserAndRightPinOpensPayScreen() throws Exception {
		LibFlashizAuthPinActivity activity = pinScreen();
		LinearLayout user = field(activity, "layoutInfoUser");
		// The user row holds the avatar image first and the full name second.
		assertNotNull(((ImageView) user.getChildAt(0)).getDrawable());
		assertEquals("Alice Martin", ((TextView) user.getChildAt(1)).getText().toString());
		typePin(field(activity, "editPin"), "1234");
		waitFor(() -> activity.isFinishing());
		assertEquals(LibFlashizPayInvoiceActivity.class.getName(), nextStarted());
	}

	@Test
	public void wrongPinCountsToThreeThenClearsSavedData() throws Exception {
		LibFlashizAuthPinActivity activity = pinScreen();
		EditPINView editPin = field(activity, "editPin");
		typePin(editPin, "0000");
		// Each miss shows its count out of three.
		waitForToast("Invalid PIN code 1/3");
		typePin(editPin, "0000");
		waitForToast("Invalid PIN code 2/3");
		// After two misses the key is still saved; only the third miss clears it.
		assertNotNull(Preferences.readUserKey(context));
		typePin(editPin, "0000");
		waitFor(() -> activity.isFinishing());
		assertNull(Preferences.readUserKey(context));
		assertNull(Preferences.readAvatar(context));
		assertEquals(LibFlashizAuthPasswordActivity.class.getName(), nextStarted());
	}

	@Test
	public void lockButtonClearsSavedDataAtOnce() throws Exception {
		LibFlashizAuthPinActivity activity = pinScreen();
		// The asserts follow the click with no wait, so the clearing and the start of the password
		// screen happen on the click itself.
		this.<ImageButton>field(activity, "btLogout").performClick();
		assertNull(Preferences.readUserKey(context));
		assertEquals(LibFlashizAuthPasswordActivity.class.getName(), nextStarted());
		assertTrue(activity.isFinishing());
	}
}
