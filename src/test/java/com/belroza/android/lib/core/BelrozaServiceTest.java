/*
 * Calls the service client directly against the stub server, with no screens. The first test
 * follows one customer: a password login gives a key and an avatar, and a stored PIN makes
 * key-and-PIN login work. User details, invoice details, the payment and the payment check then
 * agree on the balance going from 20,00 to 7,50. The second test checks how refusals come back:
 * some calls return false or null, and others throw BelrozaConnectionException carrying the
 * server's message or the HTTP status. assertMessage runs one call and requires that exception
 * with that exact message.
 */
package com.belroza.android.lib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belroza.android.lib.StubTestBase;

import org.junit.Test;

public class BelrozaServiceTest extends StubTestBase {

	@Test
	public void logsInPaysAndChecksThePayment() {
		ConnectResult connect = service.logInWithoutKey("alice", "alice-pass");
		String key = connect.getUserKey();
		assertTrue(service.storePin(key, "1234"));
		// Logging in with key and PIN only succeeds after storePin.
		assertTrue(service.logIn(key, "1234"));

		UserInfo user = service.getUserInfos(key);
		assertEquals("Alice", user.getFirstName());
		assertEquals("Martin", user.getLastName());
		assertEquals("alice", user.getUsername());
		assertEquals(20.0, user.getBalance(), 0.001);

		InvoiceInfo invoice = service.getInvoiceInfo(key, "INV-DEBIT-0001");
		assertEquals(12.5, invoice.getAmount(), 0.001);
		assertEquals("Corner Shop", invoice.getReceiverFullname());
		assertEquals("shop@mail.example", invoice.getReceiverMail());
		assertFalse(invoice.getIsCredit());
		// Before any payment the invoice already reports 20,00 minus 12,50, which is 7,50.
		assertEquals(7.5, invoice.getNewBalanceWithoutRefill(), 0.001);

		assertEquals(7.5, service.payInvoice(key, "INV-DEBIT-0001").getNewBalance(), 0.001);
		assertEquals(7.5, service.getUserInfos(key).getBalance(), 0.001);
		// The check reports the payer and the balance after paying.
		CheckPaymentResult check = service.checkPayment(key, "INV-DEBIT-0001");
		assertEquals("alice", check.getPayerUsername());
		assertEquals("Alice Martin", check.getPayerFullname());
		assertEquals(7.5, check.getNewBalance(), 0.001);

		// by user name, then by mail
		assertArrayEquals(connect.getAvatar(), service.getAvatar("alice"));
		assertArrayEquals(connect.getAvatar(), service.getAvatar("alice@mail.example"));
	}

	@Test(timeout = 30000)
	public void nokRepliesAndHttpErrors() {
		assertMessage("Wrong username or password", () -> service.logInWithoutKey("alice", "wrong"));
		String key = service.logInWithoutKey("alice", "alice-pass").getUserKey();
		// The key is valid but no PIN is stored yet, so logIn returns false rather than throwing.
		assertFalse("no PIN stored yet", service.logIn(key, "1234"));
		// An unknown key is refused with false and no exception.
		assertFalse("unknown key", service.storePin("unknown", "1234"));
		assertMessage("Unknown user", () -> service.getAvatar("nobody"));
		// more error replies than the client keeps connections, and the next call still goes through
		for (int i = 0; i < 3; i++)
			assertMessage("HTTP result 403(Forbidden)", () -> service.getUserInfos("unknown"));
		// Checking an unpaid invoice returns null rather than throwing.
		assertNull("unpaid", service.checkPayment(key, "INV-DEBIT-0001"));
		service.payInvoice(key, "INV-DEBIT-0001");
		// Paying the same invoice a second time throws with the server's message.
		assertMessage("Invoice already paid", () -> service.payInvoice(key, "INV-DEBIT-0001"));
	}

	/**
	 * Any other exception type propagates and fails the test; a call that returns normally fails
	 * with the expected message.
	 */
	private static void assertMessage(String message, Runnable call) {
		try {
			call.run();
			fail("expected " + message);
		} catch (BelrozaConnectionException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
