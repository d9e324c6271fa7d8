/*
 * Tests the screen where a new user types a PIN and then its confirmation. createPin builds the
 * screen straight from an intent holding a user key, and typeTwice fills the two four-box fields.
 * A matching pair stores the PIN on the server, saves the key locally and goes on to the pay
 * screen. A mismatch counts up to three and then returns to the password screen. A key the server
 * refuses leaves nothing saved and starts nothing.
 */
package com.belroza.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belroza.android.lib.helper.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LibFlashizCreatePINActivityTest extends StubTestBase {

	/** Opened as the password screen opens it, with the key of a login. */
	private LibFlashizCreatePINActivity createPin(String userKey) {
		Intent intent = new Intent(context, LibFlashizCreatePINActivity.class).putExtra("userKey", userKey);
		return Robolectric.buildActivity(LibFlashizCreatePINActivity.class, intent).setup().get();
	}

	private void typeTwice(LibFlashizCreatePINActivity activity, String pin, String confirmation) throws Exception {
		typePin(field(activity, "editPin"), pin);
		typePin(field(activity, "editPinConf"), confirmation);
	}

	@Test
	public void pinTypedTwiceIsStoredAndOpensPayScreen() throws Exception {
		// logInWithoutKey gives a fresh key with no PIN stored yet, which is what the password
		// screen passes on.
		String key = service.logInWithoutKey("alice", "alice-pass").getUserKey();
		LibFlashizCreatePINActivity activity = createPin(key);
		typeTwice(activity, "1234", "1234");
		waitFor(() -> activity.isFinishing());
		assertEquals(key, Preferences.readUserKey(context));
		// Logging in with key and PIN only works once the screen has stored the PIN on the server.
		assertTrue(service.logIn(key, "1234"));
		assertEquals(LibFlashizPayInvoiceActivity.class.getName(), nextStarted());
	}

	@Test
	public void mismatchCountsToThreeThenReturnsToPassword() throws Exception {
		LibFlashizCreatePINActivity activity = createPin(service.logInWithoutKey("alice", "alice-pass").getUserKey());
		typeTwice(activity, "1234", "4321");
		waitForToast("PIN codes do not match 1/3");
		typeTwice(activity, "1234", "4321");
		waitForToast("PIN codes do not match 2/3");
		// Two mismatches start nothing; the third one below leaves the screen.
		assertNull(nextStarted());
		typeTwice(activity, "1234", "4321");
		assertEquals(LibFlashizAuthPasswordActivity.class.getName(), nextStarted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedStoreShowsError() throws Exception {
		// "not-issued" was never given out by the server, so storing the PIN is refused.
		LibFlashizCreatePINActivity activity = createPin("not-issued");
		typeTwice(activity, "1234", "1234");
		waitForToast("Error during PIN code saving");
		assertNull(Preferences.readUserKey(context));
		assertNull(nextStarted());
	}
}
