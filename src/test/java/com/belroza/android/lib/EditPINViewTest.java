/*
 * Checks the four-box PIN view on a bare Robolectric activity. A digit typed into one box must
 * move focus to the next box, and filling the fourth box must hand the joined PIN to the listener.
 * The delete key is tested in two cases: in an empty box it clears the box before, and in a filled
 * box it removes only that box's own digit. The view's children are read by index as the four
 * EditText boxes.
 */
package com.belroza.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;

@RunWith(RobolectricTestRunner.class)
public class EditPINViewTest {
	private EditPINView view;
	private String pin;

	@Before
	public void showView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new EditPINView(activity);
		// The listener keeps the last PIN it was given in the pin field, which the asserts read.
		view.setListener(pin -> this.pin = pin);
		activity.setContentView(view);
	}

	private EditText digit(int i) {
		return (EditText) view.getChildAt(i);
	}

	@Test
	public void focusMovesOnAndListenerGetsThePin() {
		digit(0).setText("1");
		assertTrue(digit(1).isFocused());
		digit(1).setText("2");
		digit(2).setText("3");
		assertTrue(digit(3).isFocused());
		digit(3).setText("4");
		assertEquals("1234", pin);
	}

	@Test
	public void deleteMovesBackOnlyFromAnEmptyField() {
		digit(0).setText("1");
		// Only a key-up is sent: delete in the empty second box clears the first box and moves
		// focus back to it.
		digit(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals("", digit(0).getText().toString());
		assertTrue(digit(0).isFocused());

		// one press in the filled last field removes its digit alone
		StubTestBase.typePin(view, "1234");
		// the cursor after the digit, where typing leaves it
		digit(3).setSelection(1);
		// A full down and up press is sent. With the cursor after the digit, box 3 empties while
		// box 2 keeps its "3".
		press(digit(3), KeyEvent.KEYCODE_DEL);
		assertEquals("", digit(3).getText().toString());
		assertEquals("3", digit(2).getText().toString());
	}

	private static void press(EditText field, int keyCode) {
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
}
