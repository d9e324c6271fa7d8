/*
 * Tests the pay screen, which is reached through Home and the PIN screen with PIN 1234 and run
 * against the stub's users and invoices. payScreen waits until the screen has either filled the
 * after-balance text or finished, because an invoice the service rejects closes the screen.
 * Amounts show with a comma and two decimals. The application object records 1 for an accepted
 * payment and 2 for a cancelled or failed one, and Home later returns that code to the host.
 * assertBackTo checks which host activity was started and that it carries the invoice id.
 */
package com.belroza.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroza.android.lib.helper.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LibFlashizPayInvoiceActivityTest extends StubTestBase {
	/**
	 * Holds the controller of the Home started by the last pinLogIn, so a test can pause and
	 * resume that Home later.
	 */
	private ActivityController<LibFlashizHomeActivity> home;

	/** Home, the PIN screen, then the pay screen once the invoice is shown or refused. */
	private LibFlashizPayInvoiceActivity payScreen(String username, String invoiceId) throws Exception {
		pinLogIn(username, invoiceId);
		LibFlashizPayInvoiceActivity pay = next(LibFlashizPayInvoiceActivity.class);
		waitFor(() -> text(pay, "tvAfterBalance").length() > 0 || pay.isFinishing());
		return pay;
	}

	private void pinLogIn(String username, String invoiceId) throws Exception {
		// Each stub user's password is the username plus "-pass", for example alice-pass; the PIN
		// is stored on the server and the key is saved.
		signIn(username, username + "-pass", "1234");
		home = home(invoiceId, "en");
		LibFlashizAuthPinActivity pin = next(LibFlashizAuthPinActivity.class);
		typePin(field(pin, "editPin"), "1234");
		waitFor(() -> pin.isFinishing());
	}

	private String text(LibFlashizPayInvoiceActivity pay, String name) throws Exception {
		return this.<TextView>field(pay, name).getText().toString();
	}

	private void assertBackTo(Class<?> target) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(target.getName(), intent.getComponent().getClassName());
		// The host receives the same invoice id that the application object holds.
		assertEquals(app.getInvoiceId(), intent.getStringExtra("invoiceId"));
	}

	@Test
	public void showsTheInvoiceAndConfirmPays() throws Exception {
		LibFlashizPayInvoiceActivity pay = payScreen("alice", "INV-DEBIT-0001");
		ImageView receiverAvatar = field(pay, "receiverAvatar");
		// The receiver's avatar arrives on its own, so it is awaited separately from the figures.
		waitFor(() -> receiverAvatar.getDrawable() != null);
		assertNotNull(this.<ImageView>field(pay, "myAvatar").getDrawable());
		assertEquals("Corner Shop", text(pay, "tvReceiver"));
		assertEquals("12,50", text(pay, "tvAmount"));
		assertEquals("20,00", text(pay, "tvCurrentBalance"));
		// Worked: current 20,00 minus amount 12,50 gives 7,50 after paying.
		assertEquals("7,50", text(pay, "tvAfterBalance"));
		this.<Button>field(pay, "btConfirm").performClick();
		waitFor(() -> pay.isFinishing());
		assertEquals(1, app.getResultActivityBack());
		assertBackTo(Accepted.class);
		waitForToast("Payment done successfully");
		// The application's balance is updated from the payment reply.
		assertEquals(7.5, app.getCurrentBalance(), 0.001);
		// Home recreated by the system still hands the host the paid result
		LibFlashizHomeActivity recreated = Robolectric.buildActivity(LibFlashizHomeActivity.class, home.getIntent()).create().get();
		assertEquals(1, shadowOf(recreated).getResultCode());
		assertTrue(recreated.isFinishing());
	}

	@Test
	public void creditAndRefillFigures() throws Exception {
		LibFlashizPayInvoiceActivity credit = payScreen("alice", "INV-CREDIT-001");
		// 27,00 after from alice's 20,00 puts this credit at 7,00.
		assertEquals("27,00", text(credit, "tvAfterBalance"));
		LibFlashizPayInvoiceActivity refill = payScreen("bob", "INV-REFILL-001");
		assertEquals("5,00", text(refill, "tvCurrentBalance"));
		assertEquals("15,00", text(refill, "tvAfterBalance"));
		// Worked: bob's 5,00 plus the 40 refill minus the 30,00 invoice gives 15,00.
		assertEquals("Re-fill of 40 € will be made", text(refill, "tvRefill"));
		assertEquals(View.VISIBLE, this.<View>field(refill, "layout_refill").getVisibility());
		this.<Button>field(refill, "btConfirm").performClick();
		waitFor(() -> refill.isFinishing());
		// Confirming with a refill leaves the application balance at the shown 15,00.
		assertEquals(15.0, app.getCurrentBalance(), 0.001);
	}

	@Test
	public void debitAboveBalanceIsRefusedOnTheScreen() throws Exception {
		LibFlashizPayInvoiceActivity pay = payScreen("alice", "INV-REFILL-001");
		// 20,00 minus the 30,00 invoice gives -10,00, and in this case the button label changes.
		assertEquals("-10,00", text(pay, "tvAfterBalance"));
		assertEquals("Charge ACC.", text(pay, "btConfirm"));
		this.<Button>field(pay, "btConfirm").performClick();
		waitForToast("Your current balance is insufficient");
		// The refusal happens on the screen alone: it stays open and the server balance is still
		// 20,00.
		assertFalse(pay.isFinishing());
		assertEquals(20.0, service.getUserInfos(Preferences.readUserKey(context)).getBalance(), 0.001);
	}

	@Test
	public void unknownBalanceShowsNoFiguresAndConfirmLeavesItToTheService() throws Exception {
		LibFlashizPayInvoiceActivity pay = payScreen("alice", "INV-DEBIT-0001");
		// With the balance unknown, message 1 on the screen's handler redraws the figures; the
		// test sends that message itself to reach this case.
		app.setCurrentBalance(null);
		this.<Handler>field(pay, "endLoadingHandler").sendEmptyMessage(1);
		// Runs the queued handler message now, so the asserts see the redrawn texts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(pay, "tvCurrentBalance"));
		assertEquals("", text(pay, "tvAfterBalance"));
		this.<Button>field(pay, "btConfirm").performClick();
		waitFor(() -> pay.isFinishing());
		// Without a known balance the screen does not refuse the payment; the service decides, and
		// the payment is recorded as accepted.
		assertEquals(1, app.getResultActivityBack());
	}

	@Test
	public void cancelRecordsCanceledAndHomeHandsItOn() throws Exception {
		LibFlashizPayInvoiceActivity pay = payScreen("alice", "INV-DEBIT-0001");
		// Cancel needs no server call, so the screen finishes on the click.
		this.<Button>field(pay, "btCancel").performClick();
		assertTrue(pay.isFinishing());
		assertBackTo(Canceled.class);
		home.pause().resume();
		// Code 2 is what Home hands the host for a cancellation.
		assertEquals(2, shadowOf(home.get()).getResultCode());
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void unknownInvoiceShowsErrorAndRecordsCanceled() throws Exception {
		// The service rejects this invoice, so the screen closes itself, which payScreen's wait
		// allows for.
		LibFlashizPayInvoiceActivity pay = payScreen("alice", "INV-NONE-00001");
		assertTrue(pay.isFinishing());
		waitForToast("This invoice is not valid");
		assertEquals(2, app.getResultActivityBack());
	}

	@Test
	public void failedUserInfosEndInTheInvoiceError() throws Exception {
		// The pay screen's intent is recorded here but the screen is not built yet.
		pinLogIn("alice", "INV-DEBIT-0001");
		// the service forgets the key as the pay screen opens
		freshStub();
		LibFlashizPayInvoiceActivity pay = next(LibFlashizPayInvoiceActivity.class);
		waitFor(() -> pay.isFinishing());
		// A failed user-info call ends with the same toast as an unknown invoice.
		waitForToast("This invoice is not valid");
		assertEquals(2, app.getResultActivityBack());
	}

	@Test
	public void refusedPaymentShowsErrorAndRecordsCanceled() throws Exception {
		LibFlashizPayInvoiceActivity pay = payScreen("alice", "INV-DEBIT-0001");
		// another customer pays it first
		service.payInvoice(service.logInWithoutKey("bob", "bob-pass").getUserKey(), "INV-DEBIT-0001");
		this.<Button>field(pay, "btConfirm").performClick();
		waitFor(() -> pay.isFinishing());
		assertEquals(2, app.getResultActivityBack());
		// The toast joins a fixed prefix and the server's message with a colon and no space.
		waitForToast("An error occurred during payment:Invoice already paid");
	}
}
