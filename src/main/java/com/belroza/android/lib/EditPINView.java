/*
 * Presents a PIN entry as a horizontal row of four masked numeric fields, each holding one
 * character. Any text change in one of the first three fields moves focus to the next field. Each
 * change to the fourth field makes the view join all four fields and pass the string to the
 * registered listener. Pressing delete in an already empty field clears the previous field and
 * focuses it. The first field takes focus and the soft keyboard is requested as soon as the view
 * is built.
 */
package com.belroza.android.lib;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class EditPINView extends LinearLayout implements TextWatcher {
	private EditText edPin1;
	private EditText edPin2;
	private EditText edPin3;
	private EditText edPin4;
	/**
	 * Optional receiver of the joined PIN; while it is null, changes to the last field are
	 * ignored.
	 */
	private EditPINListener listener;

	public EditPINView(Context context) {
		super(context);
		init(context);
	}
	
	public EditPINView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Creating the children
		edPin1 = new EditText(context);
		buildEditText(edPin1);
		edPin2 = new EditText(context);
		buildEditText(edPin2);
		edPin3 = new EditText(context);
		buildEditText(edPin3);
		edPin4 = new EditText(context);
		buildEditText(edPin4);
		
		// Setting the listeners
		edPin1.addTextChangedListener(new PINChangedListener(edPin2));
		edPin1.setOnKeyListener(new PINDeleteListener(edPin1, null));
		// Each of the first three fields forwards focus to its successor, and each field after the
		// first can step back to its predecessor on delete.
		edPin2.addTextChangedListener(new PINChangedListener(edPin3));
		edPin2.setOnKeyListener(new PINDeleteListener(edPin2, edPin1));
		edPin3.addTextChangedListener(new PINChangedListener(edPin4));
		edPin3.setOnKeyListener(new PINDeleteListener(edPin3, edPin2));
		// The last field has no successor, so it reports to the view itself, which then builds and
		// delivers the PIN.
		edPin4.addTextChangedListener(this);
		edPin4.setOnKeyListener(new PINDeleteListener(edPin4, edPin3));
		
		// Attaching the children to the view
		addView(edPin1);
		addView(edPin2);
		addView(edPin3);
		addView(edPin4);
		
		// Focus and the keyboard go to the first field so typing starts at the leftmost digit.
		edPin1.requestFocus();
		InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(edPin1, 0);
	}
	
	private void buildEditText(EditText which) {
		which.setInputType(InputType.TYPE_CLASS_NUMBER);
		which.setTransformationMethod(PasswordTransformationMethod.getInstance());
		which.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		which.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		// The width is 70 raw pixels, not density-scaled, so the boxes look smaller on denser
		// screens.
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(70, FrameLayout.LayoutParams.WRAP_CONTENT);
		which.setLayoutParams(lParams);
		// Caps each field at one character, which is what makes each digit typed trigger a move to
		// the next field.
		which.setFilters(new InputFilter[] {new LengthFilter(1) });
	}
	
	public void setListener(EditPINListener listener) {
		this.listener = listener;
	}
	
	public void clear() {
		edPin1.getText().clear();
		edPin2.getText().clear();
		edPin3.getText().clear();
		// The watcher is detached while the last field is emptied so that clearing does not report
		// a partial or empty PIN to the listener.
		edPin4.removeTextChangedListener(this);
		edPin4.getText().clear();
		edPin4.addTextChangedListener(this);
		// Clearing fields one to three fires their change watchers, which push focus forward, so
		// focus is set back to the first field last.
		edPin1.requestFocus();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public void afterTextChanged(Editable s) {
		// Fires on every change to the last field, deletions included, so the string may be
		// shorter than four digits. For example, fields holding 1, 2, 3 and 4 yield "1234", but
		// deleting the 4 again reports "123".
		String pin = edPin1.getText().toString() +
					 edPin2.getText().toString() +
					 edPin3.getText().toString() +
					 edPin4.getText().toString();

		if (listener != null) {
			listener.endPinEdition(pin);
		}
	}

	private class PINChangedListener implements TextWatcher {
		private EditText nextField;
		
		public PINChangedListener(EditText next) {
			this.nextField = next;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		/**
		 * Runs on any change, including a deletion, and always moves focus forward.
		 */
		public void afterTextChanged(Editable s) {
			nextField.requestFocus();
		}
	}
	
	private class PINDeleteListener implements OnKeyListener {
		private EditText thisField;
		private EditText prevField;
		/**
		 * Remembers at key-down whether this press removed a digit, because by key-up the field is
		 * already empty either way.
		 */
		private boolean digitDeleted;
		
		public PINDeleteListener(EditText thisField, EditText prevField) {
			this.thisField = thisField;
			this.prevField = prevField;
		}

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Key-down still reaches the field and deletes its digit first; that press then ends
			// there, and only a delete in a field that was already empty moves back on key-up.
			if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)
				digitDeleted = thisField.getText().length() > 0;
			// Consuming the key-up of delete keeps it from reaching the field. Example: field
			// three holds 5, and the first press deletes it without moving. A second press finds
			// field three empty, so field two is cleared and focused.
			if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
				if (thisField.getText().toString().length() == 0 && prevField != null && !digitDeleted) {
					prevField.setText("");
					prevField.requestFocus();
				} 
				return true;
			} else {
				return false;
			}
		}
	
	}
	
	/**
	 * Both this getter and the next return the same first field.
	 */
	public EditText getEdPin1() {
		return edPin1;
	}
	
	public EditText getFirstEditText() {
		return edPin1;
	}
}
