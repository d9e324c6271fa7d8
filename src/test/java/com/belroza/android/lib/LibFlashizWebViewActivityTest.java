/*
 * Tests the web screen opened by the last button on the password screen, which loads the service's
 * mobile registration page. registerPage goes from Home to the password screen, clicks that button
 * and builds the web screen that was started. The tests check the loaded address and that an
 * unrelated key keeps the page open while the back image returns to the password screen. They also
 * check that ordinary links load in place, that a load error shows a connection message, and that
 * a link to the login path returns to the password screen.
 */
package com.belroza.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

public class LibFlashizWebViewActivityTest extends StubTestBase {
	/**
	 * Base address of the FE_TEST environment; the hosts file maps staging.example to the local
	 * stub server.
	 */
	private static final String BASE = "http://staging.example/service";

	private LibFlashizWebViewActivity registerPage() throws Exception {
		home("INV-DEBIT-0001", "en");
		LibFlashizAuthPasswordActivity password = next(LibFlashizAuthPasswordActivity.class);
		// the round button, last on the login layout
		LinearLayout layout = field(password, "loginlayout");
		// The register button is taken by position, as the last child of the login layout.
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		return next(LibFlashizWebViewActivity.class);
	}

	@Test
	public void loadsTheRegisterPageAndBackReturnsToPassword() throws Exception {
		LibFlashizWebViewActivity activity = registerPage();
		assertEquals(BASE + "/user/mobileregister", shadowOf(activity.webview).getLastLoadedUrl());
		// another key leaves the page open
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(activity.isFinishing());
		assertNull(nextStarted());
		this.<ImageView>field(activity, "imgBack").performClick();
		assertEquals(LibFlashizAuthPasswordActivity.class.getName(), nextStarted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginLinkReturnsToPasswordAndLoadErrorShowsMessage() throws Exception {
		LibFlashizWebViewActivity activity = registerPage();
		WebViewClient client = shadowOf(activity.webview).getWebViewClient();
		// An address outside the login path is loaded in the same web view.
		client.shouldOverrideUrlLoading(activity.webview, BASE + "/user/terms");
		assertEquals(BASE + "/user/terms", shadowOf(activity.webview).getLastLoadedUrl());
		// Any load error shows the connection toast while the page stays open.
		client.onReceivedError(activity.webview, WebViewClient.ERROR_CONNECT, "refused", BASE + "/user/terms");
		waitForToast("An error occurred while communicating to the FLASHiZ server. Please check your Internet connection.");
		// The login path ends the web screen and opens the password screen.
		client.shouldOverrideUrlLoading(activity.webview, BASE + "/login/auth");
		assertEquals(LibFlashizAuthPasswordActivity.class.getName(), nextStarted());
		assertTrue(activity.isFinishing());
	}
}
