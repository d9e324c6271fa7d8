/*
 * Drives the username and password screen that Home opens, against the stub server. login starts
 * Home for a debit invoice and takes the password screen Home started. It fills both fields
 * through reflection and clicks the login button, and the tests then wait on the main looper for
 * the reply. A right password must start PIN creation with a key the server accepts and must keep
 * the avatar. A wrong or empty password must toast an error and clear only the password. The
 * forced language must choose both the toast and the labels.
 */
package com.belroza.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belroza.android.lib.helper.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LibFlashizAuthPasswordActivityTest extends StubTestBase {

	private LibFlashizAuthPasswordActivity login(String lang, String username, String password) throws Exception {
		home("INV-DEBIT-0001", lang);
		LibFlashizAuthPasswordActivity activity = next(LibFlashizAuthPasswordActivity.class);
		this.<EditText>field(activity, "edUsername").setText(username);
		this.<EditText>field(activity, "edPassword").setText(password);
		this.<Button>field(activity, "btLogin").performClick();
		return activity;
	}

	@Test
	public void rightPasswordOpensPinCreationWithTheKeyAndKeepsTheAvatar() throws Exception {
		LibFlashizAuthPasswordActivity activity = login("en", "alice", "alice-pass");
		// Login runs in the background, so the looper is idled until the screen finishes.
		waitFor(() -> activity.isFinishing());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LibFlashizCreatePINActivity.class.getName(), intent.getComponent().getClassName());
		// storePin succeeding proves the userKey extra is a key the server issued; the service
		// refuses keys it never gave out.
		assertTrue("a key the server issued", service.storePin(intent.getStringExtra("userKey"), "1234"));
		// The avatar is kept in two places: in memory on the application object and in the saved
		// preferences.
		assertArrayEquals(service.getAvatar("alice"), app.getCurrentUserAvatar());
		assertNotNull(Preferences.readAvatar(context));
	}

	@Test
	public void wrongOrEmptyPasswordShowsErrorAndClearsPassword() throws Exception {
		for (String password : new String[] { "wrong", "" }) {
			// Clears earlier toasts so the wait below cannot match the one left by the previous
			// pass of the loop.
			ShadowToast.reset();
			LibFlashizAuthPasswordActivity activity = login("en", "alice", password);
			waitForToast("Incorrect username or password");
			assertEquals("", this.<EditText>field(activity, "edPassword").getText().toString());
			assertEquals("alice", this.<EditText>field(activity, "edUsername").getText().toString());
			// Nothing was started after the password screen itself, so a failed login stays on
			// that screen.
			assertNull(nextStarted());
		}
	}

	@Test
	public void forcedLanguageChoosesTheTexts() throws Exception {
		// The forced language also picks the error text: "fr" gives the French toast.
		login("fr", "alice", "wrong");
		waitForToast("Identifiants incorrects");
		home("INV-DEBIT-0001", "fr");
		LibFlashizAuthPasswordActivity french = next(LibFlashizAuthPasswordActivity.class);
		assertEquals("Identifiant", this.<TextView>field(french, "lbUsername").getText().toString());
		assertEquals("Se connecter", this.<Button>field(french, "btLogin").getText().toString());
		// For "de" the asserts expect the English texts, so that language falls back to them.
		home("INV-DEBIT-0001", "de");
		LibFlashizAuthPasswordActivity other = next(LibFlashizAuthPasswordActivity.class);
		assertEquals("Username", this.<TextView>field(other, "lbUsername").getText().toString());
		assertEquals("Connect", this.<Button>field(other, "btLogin").getText().toString());
	}
}
